/*
 * Keeps one player's statistic values in memory, keyed by statistic id, and writes the changes to
 * three tables on save. Set and add calls mark an id as pending. Add calls also sum the added
 * amount into a separate map of deltas. save overwrites the lifetime table with current totals and
 * adds the summed deltas onto the weekly and monthly tables, then clears both pending collections.
 */
package net.drasavel.core.service.statistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.drasavel.core.api.SQL;

import org.jooq.Record;

public class StatisticPlayer {

    private static final Logger log = Logger.getLogger(StatisticPlayer.class.getName());

    private final DefaultStatisticService defaultStatisticService = DefaultStatisticService.getInstance();

    private final int playerId;
    /**
     * Stored as passed in, not copied, so setStatistic and addStatistic change the caller's map
     * directly.
     */
    private final Map<Integer, Integer> data;
    /**
     * Ids whose current total must be written to player_statistics on the next save.
     */
    private final Set<Integer> update = new HashSet<>();
    /**
     * Per id, the sum of amounts passed to addStatistic since the last save. setStatistic never
     * touches it, so a set value does not reach the weekly or monthly tables.
     */
    private final Map<Integer, Integer> tempUpdate = new HashMap<>();

    public StatisticPlayer(int playerId, Map<Integer, Integer> data) {
        this.playerId = playerId;
        this.data = data;
    }

    public int getStatistic(String name) {
        //Получаем ID статистики
        //Если id == null, значит такой статистики нет
        Integer idStatistic = defaultStatisticService.getStatisticNames().get(name.toLowerCase());
        // The name is lowercased before lookup. An unknown name and a statistic with no value both
        // return 0, and nothing is registered.
        if (idStatistic != null) {

            //Получаем значение, игрок мог ничего не делать
            Integer value = data.get(idStatistic);
            return value == null ? 0 : value;
        }
        return 0;
    }

    public void setStatistic(String name, int value) {
        Integer idStatistic = defaultStatisticService.getStatisticIdSync(name);
        // put returns the previous value, or null if none, which is only logged.
        Integer prevValue = data.put(idStatistic, value);
        update.add(idStatistic); //Добавляем автоматическое сохранение

        log.info("Меняем игроку " + playerId + " статистику " + name + ": новое значение " + value + ", старое значение " + prevValue);
    }

    public void addStatistic(String name, int value) {
        Integer idStatistic = defaultStatisticService.getStatisticIdSync(name);
        Integer prevValue = data.get(idStatistic);

        // Treats an absent value as 0, so a stored 5 plus an add of 3 gives 8.
        Integer newValue = data.compute(idStatistic, (id, stat) -> value + (stat == null ? 0: stat));

        update.add(idStatistic); //Добавляем автоматическое сохранение
        // Adds of 3 and then 2 before a save leave 5 here, which is pushed to the weekly and
        // monthly tables.
        tempUpdate.compute(idStatistic, (id, stat) -> value + (stat == null ? 0: stat));
    }

    public void save() {
        if (update.isEmpty()) return;
        // Existing ids are fetched once per table, so each pending id can choose UPDATE or INSERT
        // without its own query.
        List<Integer> statistics = SQL.getJooq().fetch("SELECT `statistic_id` FROM `player_statistics` WHERE `player_id`=?", playerId)
                .map(record -> record.get("statistic_id", int.class));

        List<Integer> statisticsWeekly = SQL.getJooq().fetch("SELECT `statistic_id` FROM `player_statistics_7d` WHERE `player_id`=?", playerId)
                .map(record -> record.get("statistic_id", int.class));

        List<Integer> statisticsMonthly = SQL.getJooq().fetch("SELECT `statistic_id` FROM `player_statistics_30d` WHERE `player_id`=?", playerId)
                .map(record -> record.get("statistic_id", int.class));

        update.forEach(statId -> {
            Integer value = data.getOrDefault(statId, 0);
            if (statistics.contains(statId)) {
                SQL.getJooq().execute("UPDATE `player_statistics` SET `value`=? WHERE `player_id`=? AND `statistic_id`=?",
                        value, playerId, statId);
            } else {
                SQL.getJooq().execute("INSERT INTO `player_statistics`(`player_id`, `statistic_id`, `value`) \n" +
                        "VALUES (?,?,?)", playerId, statId, value);
            }
        });

        tempUpdate.forEach((id, stat) -> {
            if (statisticsWeekly.contains(id)) {
                // Unlike the lifetime table, the row is incremented by the delta: a stored 10 plus
                // a delta of 5 becomes 15.
                SQL.getJooq().execute("UPDATE `player_statistics_7d` SET `value`= `value` + ? WHERE `player_id`=? AND `statistic_id`=?",
                        stat, playerId, id);
            } else {
                SQL.getJooq().execute("INSERT INTO `player_statistics_7d`(`player_id`, `statistic_id`, `value`) VALUES (?,?,?)",
                        playerId, id, stat);
            }

            if (statisticsMonthly.contains(id)) {
                SQL.getJooq().execute("UPDATE `player_statistics_30d` SET `value`= `value` + ? WHERE `player_id`=? AND `statistic_id`=?",
                        stat, playerId, id);
            } else {
                SQL.getJooq().execute("INSERT INTO `player_statistics_30d` (`player_id`, `statistic_id`, `value`) VALUES (?,?,?)",
                        playerId, id, stat);
            }
        });

        // Clearing happens only after every write, so the next save sends only changes made
        // afterwards.
        update.clear();
        tempUpdate.clear();
    }
}

/*
 * Keeps per-player statistic values in memory and maps statistic names to numeric ids taken from
 * the statistics table. A player's values are loaded from player_statistics on first access into a
 * Guava cache that holds up to 1000 players for 15 minutes after write. Whenever an entry leaves
 * the cache its save method is called, so eviction is how changes reach the database. Names are
 * lower-cased on every lookup, so ids are case-insensitive.
 */
package net.drasavel.core.service.statistics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.StatisticService;

import org.jooq.Record;
import org.jooq.Result;
import org.springframework.stereotype.Service;

@Service
public class DefaultStatisticService implements StatisticService, ReloadableService {

    /**
     * Set in reload and read by each StatisticPlayer at construction, so it stays null until the
     * Spring bean has been initialised.
     */
    private static DefaultStatisticService instance;

    /**
     * Maps a lower-cased statistic name to its id; it is concurrent because reload fills it from
     * an async task while other threads read and add to it.
     */
    private final Map<String, Integer> statisticNames = new ConcurrentHashMap<>();
    /**
     * The removal listener fires on expiry, size eviction and invalidation alike, so every entry
     * removal also saves that player's pending changes.
     */
    private final Cache<Integer, StatisticPlayer> cache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(15, TimeUnit.MINUTES)
            .removalListener((RemovalNotification<Integer, StatisticPlayer> removalNotification) -> removalNotification.getValue().save())
            .build();

    @Override
    @PostConstruct
    public void reload() {
        instance = this;
        // Loading runs off the calling thread, so lookups made before it finishes see only the
        // names already present.
        AsyncScheduler.run(() -> {
            Map<String, Integer> loaded = new HashMap<>();
            SQL.getJooq().fetch("SELECT `id`, `name` FROM `statistics`")
                    .forEach(record -> loaded.put(record.get("name", String.class).toLowerCase(), record.get("id", int.class)));
            // New and changed names are added first and stale ones removed after, so readers never
            // see an empty map; e.g. {a=1,b=2} with table rows {a=1,c=3} becomes {a,b,c} and then
            // {a,c}.
            statisticNames.putAll(loaded);
            statisticNames.keySet().retainAll(loaded.keySet());
        });
    }

    Map<String, Integer> getStatisticNames() {
        return statisticNames;
    }

    /**
     * Берёт статистику игрока из кэша, при отсутствии загружает её из базы
     * @param playerId id игрока
     * @return статистика игрока
     */
    @SneakyThrows
    public StatisticPlayer getStatisticPlayer(final int playerId) {
        // The loader runs only on a cache miss, turning the player's rows into a
        // statistic-id-to-value map; exceptions it throws pass on unchecked through SneakyThrows.
        return cache.get(playerId, () -> {
            //Получаем все статистики игрока
            Result<Record> records = SQL.getJooq().fetch("SELECT `statistic_id`, `value` FROM `player_statistics` WHERE `player_id`=?", playerId);

            //Составляем из результата HashMap Map<Integer(statisticId), Integer(value)>
            Map<Integer, Integer> data = new HashMap<>();
            records.forEach(record -> data.put(record.get("statistic_id", int.class), record.get("value", int.class)));

            return new StatisticPlayer(playerId, data);
        });
    }

    /**
     * Returns the id for a name and creates the row when the name is unknown; INSERT IGNORE leaves
     * an existing row alone, so the SELECT finds the id either way, and the id is then kept in
     * statisticNames. The queries run on the calling thread.
     */
    int getStatisticIdSync(String name) {
        Integer id = statisticNames.get(name.toLowerCase());
        if (id == null) {
            SQL.getJooq().execute("INSERT IGNORE INTO `statistics`(`name`) VALUES (?)", name.toLowerCase());
            Record record = SQL.getJooq().fetchOne("SELECT `id` FROM `statistics` WHERE `name`=? LIMIT 1", name.toLowerCase());
            statisticNames.put(name.toLowerCase(), id = record.get("id", int.class));
        }
        return id;
    }

    @Override
    public int getStatistic(int playerId, String statisticName) {
        return getStatisticPlayer(playerId).getStatistic(statisticName);
    }

    @Override
    public void addStatistic(int playerId, String statisticName, int value) {
        getStatisticPlayer(playerId).addStatistic(statisticName, value);
    }

    @Override
    public void setStatistic(int playerId, String statisticName, int value) {
        getStatisticPlayer(playerId).setStatistic(statisticName, value);
    }

    @Override
    public void removeCache(int playerId) {
        // Invalidating calls the removal listener, so the player's data is saved as it is dropped.
        cache.invalidate(playerId);
    }

    public static DefaultStatisticService getInstance() {
        return instance;
    }
}

/*
 * Every day, counts the punishments each staff member issued in the past 24 hours, per punishment
 * type, and posts a summary to the staff chat. Two queries split punishments by whether player_ip
 * is set. IP punishments get an "ip-" key prefix so that both kinds share one per-staff map
 * without overwriting each other. The worker sends a header and then one line per staff member, or
 * a single fallback message if there were no punishments.
 */
package net.drasavel.bungee.service.utils.bot.worker;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.jooq.Record;
import org.jooq.Result;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableAsync
@Component
public class BotStaffResultWorker {

    private static final Logger log = Logger.getLogger(BotStaffResultWorker.class.getName());

    @Async
    @Scheduled(cron = "0 0 18 * * ?")
    public void run() {
        AsyncScheduler.run(() -> {
            log.info("Оповещаем стафф о результатах за день");
            // Outer key is the staff member's name from the players join; inner key is the action
            // label; value is how many times that action was used.
            HashMap<String, HashMap<String, Integer>> staffStatistic = new HashMap<>();

            // IP
            Result<Record> punishmentByIp = SQL.getJooq().fetch(" SELECT ph.banned_by, p.name, count(ph.banned_by) AS count, ph.type\n" +
                    " FROM punishments_history ph\n" +
                    " JOIN players p ON (ph.banned_by = p.id) WHERE ph.time >= NOW() - INTERVAL 1 DAY\n" +
                    "   AND ph.player_ip IS NOT NULL\n" +
                    " GROUP BY ph.banned_by, ph.type");
            punishmentByIp.forEach(punishment -> {
                String staffPlayerName = punishment.get("name", String.class);
                Integer staffPunishmentCount = punishment.get("count", Integer.class);
                String staffPunishmentType = punishment.get("type", String.class);
                // The inner map is created the first time a staff name appears in either query, so
                // the second query adds to the same map.
                if (!staffStatistic.containsKey(staffPlayerName))
                    staffStatistic.put(staffPlayerName, new HashMap<>());
                // For example, type "ban" with count 2 is stored as "ip-ban" = 2.
                staffStatistic.get(staffPlayerName).put("ip-" + staffPunishmentType, staffPunishmentCount);
            });

            // Simple
            Result<Record> punishmentSimple = SQL.getJooq().fetch(" SELECT ph.banned_by, p.name, count(ph.banned_by) AS count, ph.type\n" +
                    " FROM punishments_history ph\n" +
                    " JOIN players p ON (ph.banned_by = p.id) WHERE ph.time >= NOW() - INTERVAL 1 DAY\n" +
                    " AND ph.player_ip IS NULL\n" +
                    " GROUP BY ph.banned_by, ph.type");
            punishmentSimple.forEach(punishment -> {
                String staffPlayerName = punishment.get("name", String.class);
                Integer staffPunishmentCount = punishment.get("count", Integer.class);
                String staffPunishmentType = punishment.get("type", String.class);
                if (!staffStatistic.containsKey(staffPlayerName))
                    staffStatistic.put(staffPlayerName, new HashMap<>());
                // Plain punishments keep the bare type, so "ban" and "ip-ban" stay separate
                // entries for the same staff member.
                staffStatistic.get(staffPlayerName).put(staffPunishmentType, staffPunishmentCount);
            });

            BotService bot = BotService.getInstance();

            // Empty only when both queries returned no rows.
            if (!staffStatistic.isEmpty()) {
                bot.sendMessageStaff("❗ Итоги дня:");
                staffStatistic.forEach((playerName, actions) -> {
                    // Produces lines such as " • Alex | ban: 2 | ip-ban: 1"; HashMap iteration
                    // means the order of staff members and actions is not fixed.
                    StringBuilder message = new StringBuilder(" • " + playerName);
                    for (Map.Entry<String, Integer> entry : actions.entrySet()) {
                        String actionName = entry.getKey();
                        Integer count = entry.getValue();
                        message.append(" | ").append(actionName).append(": ").append(count);
                    }
                    // Each staff member gets a separate message after the header.
                    bot.sendMessageStaff(message.toString());
                });
            } else
                bot.sendMessageStaff("❗ Итогов дня не будет, никто ничего не сделал :(");
        });
    }

}

/*
 * Spring-scheduled cleanup of player statistics tables. Every hour it deletes the statistics of
 * players under an active ban or absent for 30 days; weekly and monthly it empties the 7-day and
 * 30-day tables. Each method only hands its SQL to AsyncScheduler and logs a line.
 */
package net.drasavel.bungee.worker;

import java.util.logging.Logger;

import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableAsync
@Component
public class ClearStatisticWorker {
    private static final Logger log = Logger.getLogger(ClearStatisticWorker.class.getName());

    /**
     * Fires at second and minute zero of every hour. The LEFT JOIN keeps players with no
     * punishments, so they can still match on the last_online test. The bound parameter is the BAN
     * enum name, and only bans whose expires_on lies in the future count.
     */
    @Async
    @Scheduled(cron = "0 0 * ? * *")
    public void clearBadPlayers() {
        AsyncScheduler.run(() -> {
            log.info("Очищаю статистику заблокированных и давно не заходивших игроков");

            SQL.getJooq().execute("DELETE FROM mserver.player_statistics WHERE player_id IN (SELECT p.id FROM mserver.players p                    LEFT JOIN mserver.punishments pun ON p.id = pun.player_id                    WHERE (pun.type = ? AND pun.expires_on > now())                       OR p.last_online < now() - interval 30 DAY)",
                    PunishmentType.BAN.getEnumName());
        });
    }

    /**
     * Spring cron fields are second, minute, hour, day, month and weekday, so this fires at
     * midnight each Sunday.
     */
    @Async
    @Scheduled(cron = "0 0 0 * * 0")
    public void clearWeeklyStatistics() {
        AsyncScheduler.run(() -> {
            log.info("Очищаю 7 дневную статистику");

            SQL.getJooq().execute("DELETE FROM mserver.player_statistics_7d");
        });
    }

    /**
     * Fires at midnight on the first day of every month.
     */
    @Async
    @Scheduled(cron = "0 0 0 1 * *")
    public void clearMonthlyStatistics() {
        AsyncScheduler.run(() -> {
            log.info("Очищаю 30 дневную статистику");

            SQL.getJooq().execute("DELETE FROM mserver.player_statistics_30d");
        });
    }
}

/*
 * Keeps an in-memory list of feature command names loaded from the database, answers whether a
 * command is in it, and records each use of such a command together with the player id and the
 * backend server id. It also empties the weekly and monthly player statistics tables on Spring
 * cron schedules. All SQL work is handed to AsyncScheduler, and reload repeats the load done at
 * startup.
 */
package net.drasavel.bungee.service.statistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.service.bukkitserver.DefaultBukkitServerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
public class BungeeStatisticService implements ReloadableService {
    @Autowired
    private DefaultBukkitServerService bukkitServerService;

    /**
     * Filled asynchronously after onEnable returns, so a lookup made before the query finishes
     * sees an incomplete list; entries are stored lower-cased.
     */
    private final List<String> commandFeatures = new ArrayList<>();
    private final Map<String, Integer> statisticNames = new HashMap<>();

    @Override
    public void reload() {
        onEnable();
    }

    @PostConstruct
    public void onEnable() {
        statisticNames.clear();

        AsyncScheduler.run(() -> {
            SQL.getJooq().fetch("SELECT `command` FROM `feature_commands`")
                    .forEach(record -> commandFeatures.add(record.get("command", String.class).toLowerCase()));
        });
    }

    /**
     * Six-field Spring cron: second 0, minute 0, hour 0, any day of month, any month, day of week
     * 0, which is midnight each Sunday in the server's default time zone.
     */
    @Scheduled(cron = "0 0 0 * * 0")
    public void resetStatisticsWeekly() {
        AsyncScheduler.run(() -> SQL.getJooq().execute("DELETE FROM `player_statistics_7d`"));
    }

    /**
     * Same form, firing at midnight on day 1 of each month.
     */
    @Scheduled(cron = "0 0 0 1 * *")
    public void resetStatisticsMonthly() {
        AsyncScheduler.run(() -> SQL.getJooq().execute("DELETE FROM `player_statistics_30d`"));
    }

    /**
     * Exact, case-sensitive match against lower-cased entries, so the caller must pass the command
     * already lower-cased to get true.
     */
    public boolean isFeatureCommand(String command) {
        return commandFeatures.contains(command);
    }

    public void sendCommandStatistic(Session session, String command) {
        // The server is looked up on the calling thread. An unknown server name yields null, which
        // is written as -1 in server_type, and the map column is always the literal bungee.
        BukkitServer info = bukkitServerService.getServer(session.getPlayer().getServer().getInfo().getName());
        AsyncScheduler.run(() ->
                SQL.getSlaveJooq().execute("INSERT INTO `statistic_feature_command` (`player_id`, `command`, `server_type`, `map`) VALUES (?, ?, ?, ?)",
                        session.getId(), command, info == null ? -1 : info.getId(), "bungee")
        );
    }
}

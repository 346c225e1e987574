/*
 * Registers this proxy when Spring starts it. It makes sure a row named CURRENT_SERVER_NAME exists
 * in the bungees table and stores the resulting BungeeServer in DefaultBungeeServerService's map.
 * It then announces the name on "bungee.init" and starts a timer that publishes a JSON status
 * every ten seconds on "bungee.status". The status holds the proxy name, the current session names
 * and a timestamp.
 */
package net.drasavel.bungee.service.server.bungeeserver;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BungeeServer;
import net.drasavel.core.api.BungeeServerStatus;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.service.bungeeserver.DefaultBungeeServerService;

import org.jetbrains.annotations.NotNull;
import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BungeeBungeeServerService {

    private static final Logger log = Logger.getLogger(BungeeBungeeServerService.class.getName());

    @Autowired
    private DefaultBungeeServerService bungeeServerService;

    private final Gson gson = new Gson();
    /**
     * Built once from the Gson instance and reused on every timer tick.
     */
    private final TypeAdapter<BungeeServerStatus> statusAdapter = gson.getAdapter(BungeeServerStatus.class);

    @PostConstruct
    public void onEnable() {
        String bungeeName = ServerUtils.CURRENT_SERVER_NAME;
        BungeeServer current = initCurrentDB(bungeeName);
        bungeeServerService.getBungeeMap().put(bungeeName, current);
        publishCurrentRedis();
        startStatusSenderTimer();
        log.info("Текущая банга: " + current);
    }

    private void startStatusSenderTimer() {
        // Starts with no initial delay and repeats every 10 seconds. Each tick snapshots the names
        // of the current sessions, so two sessions "A" and "B" give the names list ["A","B"].
        AsyncScheduler.timer(() -> {
            List<String> names = Session.getSessions().stream().map(Session::getName).collect(Collectors.toList());
            BungeeServerStatus status = new BungeeServerStatus(ServerUtils.CURRENT_SERVER_NAME, names, LocalDateTime.now());
            String json = statusAdapter.toJson(status);
            Redis.getJedis().publish("bungee.status", json);
        }, 0L, 10L, TimeUnit.SECONDS);

    }

    /**
     * Finds this proxy's row by name. If it is missing, inserts the row with an empty ip and
     * selects again to read the id the database gave it.
     */
    private @NotNull BungeeServer initCurrentDB(String bungeeName) {
        Record record = SQL.getJooq().fetchOne("SELECT `id`, `name`, `ip` FROM `bungees` WHERE `name`= ?", bungeeName);
        if (record == null) {
            SQL.getJooq().execute("INSERT INTO `bungees` (`name`, `ip`) VALUES (?, ?)", bungeeName, "");
            record = SQL.getJooq().fetchOne("SELECT `id`, `name`, `ip` FROM `bungees` WHERE `name`= ?", bungeeName);
        }
        // Only the id and name go into the BungeeServer; the ip column is read but not used.
        Integer id = record.get("id", int.class);
        return new BungeeServer(id, bungeeName);
    }

    private void publishCurrentRedis() {
        Redis.getJedis().publish("bungee.init", ServerUtils.CURRENT_SERVER_NAME);
    }
}

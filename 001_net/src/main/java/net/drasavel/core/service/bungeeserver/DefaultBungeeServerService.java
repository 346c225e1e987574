/*
 * Keeps an in-memory map of bungee servers by name, read from the bungees table, and a short-lived
 * cache of their latest statuses. onInit runs after construction and subscribes to two Redis
 * channels. A "bungee.init" message carries a server name that is looked up in the table and added
 * to the map. A "bungee.status" message carries a JSON status that is stored under its bungee
 * name. onInit then calls reload, which replaces the whole map with a fresh table read, and the
 * lookup methods read only these two structures, never the database.
 */
package net.drasavel.core.service.bungeeserver;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.BungeeServer;
import net.drasavel.core.api.BungeeServerService;
import net.drasavel.core.api.BungeeServerStatus;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;

import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class DefaultBungeeServerService implements ReloadableService, BungeeServerService {

    private static final Logger log = Logger.getLogger(DefaultBungeeServerService.class.getName());

    /**
     * Starts empty, and reload swaps in a new map rather than editing this one, so the reference
     * changes on every reload.
     */
    private Map<String, BungeeServer> bungeeMap = Collections.emptyMap();
    private final Gson gson = new Gson();
    /**
     * Built once from the shared Gson and used to turn each status message into a status object.
     */
    private final TypeAdapter<BungeeServerStatus> statusAdapter = gson.getAdapter(BungeeServerStatus.class);
    /**
     * Each status is dropped 30 seconds after its last put, so a bungee that stops publishing
     * reads as having no status.
     */
    private final Cache<String, BungeeServerStatus> statusMap = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();

    @PostConstruct
    public void onInit() {
        // Подписываемся на Redis чтобы сразу знать о том, что запущен новый бунг
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // The message body is the bungee name, and a name with no matching row is ignored.
            Record record = SQL.getJooq().fetchOne("select * from bungees where name = ?", message);
            if (record != null) {
                BungeeServer instance = new BungeeServer(record.get("id", Integer.class), record.get("name", String.class));
                // Keyed by the message text, which equals the row name used as the key in
                // getAllBungeeDB.
                bungeeMap.put(message, instance);
                log.info("Банга была запущена, обновляем ее: " + instance);
            }
        }, "bungee.init");
        // Подписываемся на статусы бунгов
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            BungeeServerStatus status = statusAdapter.fromJson(message);
            // A newer status for the same name replaces the older one and restarts its 30-second
            // expiry.
            statusMap.put(status.getBungeeName(), status);
        }, "bungee.status");

        // Runs after both subscriptions are in place and fills the map from the table.
        reload();
    }

    @Override
    public void reload() {
        bungeeMap = getAllBungeeDB();
        log.info("Загруженные банги:");
        this.bungeeMap.forEach((name, bungeeType) -> log.info(String.valueOf(bungeeType)));
    }

    @Override
    public Collection<BungeeServer> getServers() {
        return this.bungeeMap.values();
    }

    @Override
    public BungeeServer getServer(String serverName) {
        // Returns null for an unknown name.
        return this.bungeeMap.get(serverName);
    }

    @Nullable
    @Override
    public BungeeServer getServer(int serverId) {
        // Scans every server and returns null when none has the id; if several share it, the one
        // found first in map order wins.
        return this.bungeeMap.values().stream()
                .filter(server -> server.getId() == serverId)
                .findFirst().orElse(null);
    }

    @Override
    public BungeeServerStatus getStatus(String bungeeName) {
        // Null once the status has expired or if none was ever received.
        return this.statusMap.getIfPresent(bungeeName);
    }

    private Map<String, BungeeServer> getAllBungeeDB() {
        final Map<String, BungeeServer> typeMap = new HashMap<>();
        // Each row becomes one server keyed by name, so a later row with a duplicate name
        // overwrites the earlier one.
        for (Record record : SQL.getJooq().fetch("SELECT * FROM bungees")) {
            final BungeeServer bungeeServer = new BungeeServer(record.get("id", Integer.class), record.get("name", String.class));
            typeMap.put(bungeeServer.getName(), bungeeServer);
        }
        return typeMap;
    }

    public Map<String, BungeeServer> getBungeeMap() {
        // The same map instance used internally, not a copy.
        return this.bungeeMap;
    }
}

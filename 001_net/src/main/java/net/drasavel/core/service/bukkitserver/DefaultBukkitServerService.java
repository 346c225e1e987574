/*
 * Keeps an in-memory registry of servers and server groups loaded from SQL, plus a 30-second cache
 * of status reports received over Redis. On Spring initialization it subscribes to two channels
 * and then performs a full load. server.init re-fetches one server row by name, and server.status
 * caches a JSON status and republishes it as an event. Hub selection is delegated to a
 * RandomHubBalancer that calls back into this same service.
 */
package net.drasavel.core.service.bukkitserver;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.Collection;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;
import net.drasavel.core.api.BukkitServerStatusEvent;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class DefaultBukkitServerService implements ReloadableService, BukkitServerService {

    private static final Logger log = Logger.getLogger(DefaultBukkitServerService.class.getName());
    /**
     * Assigned in onInit, so getInstance returns null until Spring has run initialization.
     */
    private static DefaultBukkitServerService instance;

    /**
     * The balancer receives this service and calls its getStatus to tell which hubs reported
     * recently.
     */
    private final HubBalancer hubBalancer = new RandomHubBalancer(this);
    /**
     * Both maps are TreeMaps keyed by name, so getServers and getGroups iterate in name order.
     */
    private final TreeMap<String, BukkitServer> serverMap = new TreeMap<>();
    private final TreeMap<String, BukkitServerGroup> serverGroupMap = new TreeMap<>();

    private final Gson gson = new Gson();
    private final TypeAdapter<BukkitServerStatus> statusAdapter = gson.getAdapter(BukkitServerStatus.class);

    /**
     * An entry disappears 30 seconds after its last write, so getStatus returns null for a server
     * that stopped reporting. Each new message resets the timer.
     */
    private final Cache<String, BukkitServerStatus> statusMap = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.SECONDS)
            .build();

    @PostConstruct
    public void onInit() {
        instance = this;
        // The message body is treated as a server name. The matching row replaces any entry under
        // that name, and any exception is caught and logged.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, serverName) -> {
            try {
                Record record = SQL.getJooq().fetchOne("select * from servers where name = ?", serverName);
                if (record != null) {
                    BukkitServer server = BukkitServerUtils.fromRecord(record);
                    serverMap.put(server.getName(), server);
                    log.info("Сервер был запущен, обновляем его: " + server);
                } else {
                    log.severe("Пришел запрос на обновление сервера " + serverName + ", но его нет в базе.");
                }
            } catch (Exception e) {
                log.severe("Не удалось обновить сервер - " + serverName);
                e.printStackTrace();
            }
        }, "server.init");

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // The status is cached under the name it carries before the event is published, so
            // handlers that call getStatus already see the new value.
            BukkitServerStatus status = statusAdapter.fromJson(message);
            statusMap.put(status.getServerName(), status);
            EventProviders.EVENT_PROVIDER.publish(new BukkitServerStatusEvent(status));
        }, "server.status");

        reload();
    }

    @Override
    public void reload() {
        loadServers();
    }

    /**
     * Clears and refills both maps. An exception while converting a server row propagates out
     * after serverMap was already cleared, whereas a group row with an invalid regex is logged and
     * skipped.
     */
    private void loadServers() {
        serverMap.clear();
        for (Record record : SQL.getJooq().fetch("SELECT * FROM servers")) {
            BukkitServer server = BukkitServerUtils.fromRecord(record);
            serverMap.put(server.getName(), server);
        }

        serverGroupMap.clear();
        for (Record record : SQL.getJooq().fetch("select name, server_regex from server_groups")) {
            try {
                String name = record.get("name", String.class);
                String serverRegex = record.get("server_regex", String.class);
                serverGroupMap.put(name, new BukkitServerGroup(name, Pattern.compile(serverRegex)));
            } catch (Exception e) {
                log.severe("Ошибка в цикле при обработке record: " + record);
                e.printStackTrace();
            }
        }

        log.info("Загруженные сервера:");
        getServers().forEach(server -> log.info(String.valueOf(server)));
    }

    @Override
    public Collection<BukkitServer> getServers() {
        return serverMap.values();
    }

    @Override
    public Collection<BukkitServerGroup> getGroups() {
        return serverGroupMap.values();
    }

    @Override
    @Nullable
    public BukkitServer getServer(@NotNull String serverName) {
        return serverMap.get(serverName);
    }

    @Override
    @Nullable
    public BukkitServer getServer(int serverId) {
        // Scans every server linearly; the first one with a matching id wins, and the result is
        // null if none matches.
        return serverMap.values().stream().filter(server -> server.getId() == serverId).findFirst().orElse(null);
    }

    @Override
    @Nullable
    public BukkitServerGroup getGroup(String groupName) {
        return serverGroupMap.get(groupName);
    }

    @Override
    public BukkitServer getHub() {
        return hubBalancer.getHub();
    }

    @Override
    public BukkitServerStatus getStatus(String serverName) {
        // Returns null when no status arrived in the last 30 seconds.
        return statusMap.getIfPresent(serverName);
    }

    public static DefaultBukkitServerService getInstance() {
        return instance;
    }

    /**
     * Returns the live map, so changes made by a caller alter the registry itself.
     */
    public TreeMap<String, BukkitServer> getServerMap() {
        return serverMap;
    }

}

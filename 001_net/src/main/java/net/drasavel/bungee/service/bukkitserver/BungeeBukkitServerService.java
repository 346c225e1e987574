/*
 * Keeps the proxy's server registry in step with the servers table. At startup it subscribes to
 * the Redis "server.init" channel, whose message is a server name to look up in SQL and then
 * register or update. It then processes every server that BukkitServerService knows, and repeats
 * that full pass whenever that service is reloaded. Work for any one server is serialized by its
 * id through a shared XSync. Failures are logged and sent to admins through the bot.
 */
package net.drasavel.bungee.service.bukkitserver;

import com.antkorwin.xsync.XSync;

import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.bot.BotService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServiceReloadEvent;
import net.drasavel.core.service.bukkitserver.BukkitServerUtils;
import net.drasavel.core.util.MyObject;
import net.maxim724.event.api.method.Subscribe;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.BungeeServerInfo;
import net.md_5.bungee.api.config.ServerInfo;

import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class BungeeBukkitServerService {

    private static final Logger log = Logger.getLogger(BungeeBukkitServerService.class.getName());

    @Autowired private BukkitServerService bukkitServerService;
    @Autowired private BotService botService;

    /**
     * Static lock source keyed by server id: a Redis-triggered and a reload-triggered update of
     * the same server cannot interleave, while different ids are not blocked by each other.
     */
    private static final XSync<Integer> xSync = new XSync<>();

    @PostConstruct
    public void init() {
        // The second lambda argument is the message body, used as the server name; all exceptions
        // are caught inside, so one bad message only produces a report.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, serverName) -> {
            try {
                // fetchOne returns null for no match and throws if several rows share the name;
                // that exception lands in the catch below.
                Record record = SQL.getJooq().fetchOne("select * from servers where name = ?", serverName);
                if (record != null){
                    BukkitServer server = BukkitServerUtils.fromRecord(record);
                    this.initServerBungee(server);
                    log.info("Попытка запустить сервер: " + serverName);
                } else {
                    // An unknown name is only reported; nothing is removed from the proxy.
                    this.inform("Пришел запрос на обновление сервера " + serverName + ", но его нет в базе!");
                }
            } catch (Exception e) {
                this.inform("Не удалось обновить сервер - " + serverName);
                e.printStackTrace();
            }
        }, "server.init");
        this.initAllServer();
    }

    @Subscribe
    public void on(ServiceReloadEvent event) {
        // Reloads of any other service are ignored.
        if (event.getService() instanceof BukkitServerService) {
            this.initAllServer();
        }
    }

    public void initAllServer() {
        this.bukkitServerService.getServers().forEach(server -> {
            // The try sits inside the loop, so one failing server does not stop the rest.
            try {
                this.initServerBungee(server);
            } catch (Exception e) {
                this.inform("Не удалось обновить сервер - " + server);
                e.printStackTrace();
            }
        });
    }

    /**
     * Servers are matched by name and never removed here. A missing one is added; for an existing
     * one only the socket address can change.
     */
    private void initServerBungee(BukkitServer bukkitServer) throws IllegalStateException {
        xSync.execute(bukkitServer.getId(), () -> {
            ServerInfo info = BungeeCord.getInstance().getServerInfo(bukkitServer.getName());
            if (info == null) {
                // Arguments are name, address, motd (the name again) and restricted=false.
                info = BungeeCord.getInstance().constructServerInfo(bukkitServer.getName(), bukkitServer.getAddress(), bukkitServer.getName(), false);
                log.info("Добавляем новый сервер в бангу: " + info);
                // Writes straight into the proxy's live server map.
                BungeeCord.getInstance().getServers().put(bukkitServer.getName(), info);
            } else {

                // The reflective field write below depends on this concrete class, so other
                // implementations are rejected instead of being patched.
                if (!(info instanceof BungeeServerInfo)) {
                    throw new IllegalStateException("Сервер " + bukkitServer.getName() + " не является имплементацией BungeeServerInfo - " + info);
                }

                // When the address is unchanged, nothing is done.
                if (!info.getSocketAddress().equals(bukkitServer.getAddress())) {
                    this.inform("Айпи сервера " + bukkitServer.getName() + " изменился, обновляем: " + info.getSocketAddress() + " -> " + bukkitServer.getAddress());
                    try {
                        // Players still on the old address are disconnected with a message in each
                        // session's language. Any failure here is swallowed so the address update
                        // still happens.
                        info.getPlayers().stream().map(Session::getSession).forEach(session -> PlayerUtils.disconnect(session.getPendingConnection(), Message.getTranslation("сервер_изменил_айпи", session.getLang())));
                    } catch (Exception ignored) {

                    }
                    // replace the address of the existing server info in place via reflection
                    MyObject.wrap(info).setField("socketAddress", bukkitServer.getAddress());
                }


            }
        });
    }

    /**
     * Logs the text and also sends it to admins through the bot.
     */
    private void inform(String info) {
        log.info(info);
        botService.informAdmins(info, false);
    }

    public BukkitServerService getBukkitServerService() {
        return bukkitServerService;
    }
}

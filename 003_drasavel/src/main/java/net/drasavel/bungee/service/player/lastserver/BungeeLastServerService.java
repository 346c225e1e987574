/*
 * Remembers which game server each authorized player was last on and uses it to route them at
 * their next authorization. Server switches record the server id asynchronously, skipping hub
 * servers and servers the server service does not know. At authorization, a player with no active
 * ban goes to the remembered server if they were online within the configured window and that
 * server belongs to the last_server group; otherwise they go to the hub. A banned player is either
 * placed on the 2b2t server or disconnected with the ban message. A kick within the first 15
 * seconds online clears the remembered server.
 */
package net.drasavel.bungee.service.player.lastserver;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.AsyncSessionAuthorizationEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.LastServerService;
import net.drasavel.core.api.Message;
import net.drasavel.core.service.bukkitserver.BukkitServerGroup;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BungeeLastServerService extends ConfigurableService implements Listener {

    /**
     * Window in seconds after the last online time during which the remembered server is still
     * used; set on startup and on reload, one day (86400) by default.
     */
    private int saveQuitSeconds;

    @Autowired
    private PunishmentService punishmentService;

    @Autowired
    private LastServerService lastServerService;
    @Autowired
    private BotService botService;
    @Autowired
    private BukkitServerService serverService;

    @Override
    public String getConfigName() {
        return "last-server";
    }

    @Override
    @PostConstruct
    public void afterConfigReload() {

        Config config = getConfig();

        config.setDescription("save-quit-time-seconds - по истечению этого времени игроков возвращаем в хаб");
        saveQuitSeconds = config.getOrSet("save-quit-time-seconds", (int) TimeUnit.DAYS.toSeconds(1)); // Save quit for 1 day by default

    }

    @EventHandler(priority = 32)
    public void on(ServerSwitchEvent event) {
        Session session = Session.getSession(event.getPlayer());
        // Switches made before authorization are not recorded.
        if (!session.isAuthorized()) return;

        ServerInfo serverInfo = PlayerUtils.getServerInfo(event.getPlayer());
        if (serverInfo == null) return;

        BukkitServer server = serverService.getServer(serverInfo.getName());
        // Hub servers are never stored, so a player who moves to a hub keeps the previous game
        // server as the remembered one.
        if (server == null || serverInfo.getName().startsWith("hub")) return;

        AsyncScheduler.run(() -> {
            lastServerService.setLastServer(session.getId(), server.getId());
        });
    }

    @EventHandler
    public void on(AsyncSessionAuthorizationEvent event) {
        Session session = event.getSession();
        Banned banned = new Banned(session);
        // The lobby is chosen from this result, so the ban lookup runs synchronously inside the
        // handler.
        PunishmentEntry ban = punishmentService.syncLoadBan(banned, PunishmentType.BAN);
        if (ban == null || ban.isEnd()) {
            event.setLobby(syncGetLastServer(session));
            // The bot's banned property is written only when it differs from the wanted value;
            // here it is cleared for a player with no active ban.
            if (botService != null) {
                BotPlayer botPlayer = botService.getBotPlayerById(event.getSession().getId());
                if (botPlayer != null) {
                    if (botPlayer.getProperties().get("banned", false)) {
                        botService.setProperty(botPlayer, "banned", false);
                    }
                }
            }
            return;
        }
        ServerInfo serverInfo = BungeeCord.getInstance().getServerInfo("2b2t");
        session.setMetadata("banned", ban);
        if (botService != null) {
            BotPlayer botPlayer = botService.getBotPlayerById(event.getSession().getId());
            if (botPlayer != null) {
                if (!botPlayer.getProperties().get("banned", false)) {
                    botService.setProperty(botPlayer, "banned", true);
                }
            }
        }
        // The player is disconnected when checkPunish2B2T accepts the cause, the 2b2t server is
        // not registered, or the server service reports no status for it; otherwise the banned
        // player is placed on 2b2t.
        if (PunishmentService.checkPunish2B2T(ban.getCause()) || serverInfo == null || serverService.getStatus(serverInfo.getName()) == null) {
            // Remaining ban time in seconds: an end time 3,600,000 ms after now gives 3600 for
            // displaySecond.
            String expiration = TimeUtils.displaySecond((ban.getPunishmentDuration().getTime() - System.currentTimeMillis()) / 1000, session.getLang());
            String banMessage = Message.getTranslation("вы_забанены", session.getLang(),
                    "%cause%", ban.getCause(),
                    "%time%", expiration);
            PlayerUtils.disconnect(session.getPendingConnection(), banMessage);
            return;
        }
        event.setLobby(serverInfo);
        return;
    }


    public ServerInfo syncGetLastServer(Session session) {
        // Milliseconds since the player was last online. For example, 2 hours ago gives 7,200,000
        // ms, which is 7200 seconds, below the default 86400, so the remembered server is
        // considered.
        long lastOnline = System.currentTimeMillis() - session.getPlayerData().getLastOnline();

        // Players who quit recently go back to their last server if it is in the "last_server" group, others go to the hub
        BukkitServer server = serverService.getHub();
        if (lastOnline / 1000 < saveQuitSeconds) {
            int lastServerId = lastServerService.getLastServer(session.getId());

            BukkitServer lastServer = serverService.getServer(lastServerId);
            BukkitServerGroup serverGroup = serverService.getGroup("last_server");

            // The remembered server is used only if it still exists and the last_server group
            // exists and contains it; in every other case the hub stays selected.
            if (lastServer != null && serverGroup != null && serverGroup.hasServer(lastServer.getName())) {
                server = lastServer;
            }
        }

        // The chosen server is resolved to the proxy's ServerInfo by its name.
        return BungeeCord.getInstance().getServerInfo(server.getName());
    }

    @EventHandler
    public void onKick(ServerKickEvent event) {
        Session session = Session.getSession(event.getPlayer());
        // A kick within 15 seconds of coming online drops the remembered server, so the stored
        // entry no longer points the player back at it at the next authorization.
        if (SessionService.getSecondOnline(session) < 15) {
            AsyncScheduler.run(() -> lastServerService.removeLastServer(session.getId()));
        }
    }

    /**
     * Unlike the session variant, this ignores both the time window and the last_server group. It
     * falls back to the hub only when the stored id matches no known server.
     */
    public BukkitServer syncGetLastServer(int playerId) {
        BukkitServer type = serverService.getHub();
        int lastServerId = lastServerService.getLastServer(playerId);
        BukkitServer lastServer = serverService.getServer(lastServerId);
        if (lastServer != null) {
            type = lastServer;
        }
        return type;
    }
}

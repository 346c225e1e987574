/*
 * Writes per-player activity lines through PlayerLoggerService for authorization, disconnects,
 * kicks and commands. Each handler runs at priority 64 and finds the player's Session from the
 * proxy player. Disconnects and kicks are logged only for authorized sessions, and cancelled kicks
 * and chats are skipped.
 */
package net.drasavel.bungee.service.playerlogger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.PlayerLoggerService;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.stereotype.Service;

@Service
public class BungeePlayerLoggerService implements Listener {

    private final PlayerLoggerService loggerService;

    public BungeePlayerLoggerService(PlayerLoggerService loggerService) {
        this.loggerService = loggerService;
    }

    @EventHandler(priority = 64)
    public void on(SessionPostAuthorizationEvent event) {
        loggerService.log(event.getSession().getId(), "auth in/saved session");
    }

    @EventHandler(priority = 64)
    public void on(PlayerDisconnectEvent event) {
        Session session = Session.getSession(event.getPlayer());
        if (!session.isAuthorized()) {
            return;
        }
        // The time online, in seconds, comes from SessionService for this session.
        long secondOnline = SessionService.getSecondOnline(session);
        loggerService.log(session.getId(), "quitted, was online " +secondOnline+ " secs");
    }

    @EventHandler(priority = 64)
    public void on(ServerKickEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Session session = Session.getSession(event.getPlayer());
        if (session.isAuthorized()) {
            loggerService.log(session.getId(), "kicked, reason '"+event.getKickReason()+"'");
        }
    }


    @EventHandler(priority = 64)
    public void on(ChatEvent event) {
        if (event.isCancelled()) {
            return;
        }

        // Only commands sent by players are logged; plain chat and non-player senders are ignored.
        if (!event.isCommand() || !(event.getSender() instanceof ProxiedPlayer)) {
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) event.getSender();
        Session session = Session.getSession(player);

        // BungeeUtils.getLogs supplies the text to record; when it returns null, nothing is
        // logged.
        String logs = BungeeUtils.getLogs(event);
        if (logs != null) {
            loggerService.log(session.getId(), "proceed command: " +logs);
        }
    }
}

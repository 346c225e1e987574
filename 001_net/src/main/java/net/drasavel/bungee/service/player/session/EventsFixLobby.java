/*
 * Steers a player toward a lobby server kept in the session's "lobby" metadata. On proxy join it
 * overrides the connect target, and on a server switch it reconnects the player to that lobby if
 * they landed elsewhere.
 */
package net.drasavel.bungee.service.player.session;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class EventsFixLobby implements Listener {

    /**
     * Priority 64 runs after lower-priority handlers such as the priority-32 auth redirect, so on
     * proxy join this target and the cleared cancel flag win.
     */
    @EventHandler(priority = 64)
    public void on(ServerConnectEvent event) {
        if (event.getReason().equals(ServerConnectEvent.Reason.JOIN_PROXY)) {
            Session session = Session.getSession(event.getPlayer());
            ServerInfo lobby = (ServerInfo) session.removeMetadata("lobby");
            if (lobby != null) {
                event.setCancelled(false);
                event.setTarget(lobby);
            }
        }
    }

    @EventHandler
    public void on(ServerSwitchEvent event) {
        Session session = Session.getSession(event.getPlayer());
        ServerInfo lobby = (ServerInfo) session.removeMetadata("lobby");
        Server server = event.getPlayer().getServer();
        if (lobby != null && server != null && !lobby.equals(server.getInfo())) {
            session.getPlayer().connect(lobby);
        }
    }
}

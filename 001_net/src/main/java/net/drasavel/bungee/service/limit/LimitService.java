/*
 * Stops players from joining a backend server that is already full. On each server connect it
 * looks up the target's configured online limit and current online names. It cancels the connect
 * with a translated notice once the online count reaches the limit.
 */
package net.drasavel.bungee.service.limit;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LimitService implements Listener {
    @Autowired
    private BukkitServerService bukkitServerService;

    @EventHandler(priority = EventPriority.HIGH)
    public void on(ServerConnectEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // Holders of this permission skip the limit check entirely.
        if (player.hasPermission("drasavel.libsbungee.server.limit")){
            return;
        }
        BukkitServer server = bukkitServerService.getServer(event.getTarget().getName());
        BukkitServerStatus status = bukkitServerService.getStatus(event.getTarget().getName());
        // An unknown server, missing status, or a limit of zero or less means no cap applies.
        if (server == null || status == null || server.getOnlineLimit() <= 0)
            return;

        // The check uses >=, so with a limit of 20 and 20 names already listed, the joiner who
        // would be the 21st is refused.
        if (status.getOnlineNames().size() >= server.getOnlineLimit()) {
            Session.getSession(player).sendTranslation("servers_selector_online_limit");
            event.setCancelled(true);
        }
    }
}

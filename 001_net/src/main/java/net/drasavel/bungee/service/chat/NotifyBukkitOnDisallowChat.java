/*
 * Runs at the highest byte priority, so it sees the final state after other listeners. Cancelled
 * non-command chat from an authorized player who is connected to a server is uncancelled and
 * tagged with a ☭ suffix, so the backend still receives it and can recognise it.
 */
package net.drasavel.bungee.service.chat;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class NotifyBukkitOnDisallowChat implements Listener {

    @EventHandler(priority = Byte.MAX_VALUE)
    public void on(ChatEvent event) {
        if (event.isCancelled() && !event.isCommand() && event.getSender() instanceof ProxiedPlayer) {
            Session session = Session.getSession((ProxiedPlayer) event.getSender());
            if (session.isAuthorized()) {
                Server server = session.getPlayer().getServer();
                if (server != null) {
                    event.setMessage(event.getMessage() + "{☭☭☭☭☭☭☭☭☭☭☭}");
                    event.setCancelled(false);
                }
            }
        }
    }
}

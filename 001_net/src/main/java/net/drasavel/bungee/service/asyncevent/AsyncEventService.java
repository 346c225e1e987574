/*
 * Re-fires each proxy login as an AsyncLoginEvent on a scheduler thread, and holds the login open
 * with a registered intent until those listeners have returned.
 */
package net.drasavel.bungee.service.asyncevent;

import net.drasavel.bungee.BungeeLibsPlugin;
import net.drasavel.bungee.api.AsyncLoginEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.stereotype.Service;

@Service
public class AsyncEventService implements Listener {

    @EventHandler
    public void on(LoginEvent event) {
        event.registerIntent(BungeeLibsPlugin.getInstance());
        AsyncScheduler.run(() -> {
            try {
                BungeeCord.getInstance().getPluginManager().callEvent(new AsyncLoginEvent(event));
            } finally {
                // In a finally block so the intent is completed even if a listener throws;
                // otherwise the login would stay held.
                event.completeIntent(BungeeLibsPlugin.getInstance());
            }
        });
    }

}

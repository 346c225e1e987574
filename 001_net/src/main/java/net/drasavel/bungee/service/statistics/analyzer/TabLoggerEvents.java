/*
 * Logs tab completions that players request through the proxy. The request handler saves the typed
 * text in the player's session metadata, and the response handler reads it back under the same
 * key, so both log lines show the text with its suggestions.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.event.TabCompleteResponseEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class TabLoggerEvents implements Listener {

    private static final Logger log = Logger.getLogger(TabLoggerEvents.class.getName());

    /**
     * Priority 127 is above the named priorities, so this runs after other handlers and logs their
     * final suggestions.
     */
    @EventHandler(priority = 127)
    public void onMAX(TabCompleteEvent e) {
        if (!(e.getSender() instanceof ProxiedPlayer)) {
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) e.getSender();
        Session session = Session.getSession(player);
        session.setMetadata("TabLoggerEvents.last_cursor", e.getCursor());

        // Logged only when suggestions are already present at this point.
        if(!e.getSuggestions().isEmpty()) {
            log.info("Табулиця игроком " + session.getName() + " текста '" + e.getCursor() + "', подсказки: " + e.getSuggestions());
        }
    }

    @EventHandler(priority = 127)
    public void onMAX(TabCompleteResponseEvent e) {
        if (!(e.getReceiver() instanceof ProxiedPlayer)) {
            return;
        }

        ProxiedPlayer player = (ProxiedPlayer) e.getReceiver();
        Session session = Session.getSession(player);
        // Null if no request was recorded for this session.
        String lastCursor = (String) session.getMetadata("TabLoggerEvents.last_cursor");
        log.info("Табулиця игроком " + session.getName() + " текста '" + lastCursor + "', подсказки: " + e.getSuggestions());
    }

}

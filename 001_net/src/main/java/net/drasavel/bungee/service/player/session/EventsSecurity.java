/*
 * Two guards on session events: a session whose account id already belongs to an online player is
 * disconnected, and a login whose name fails the session service's name validation is cancelled
 * with a translated reason.
 */
package net.drasavel.bungee.service.player.session;

import net.drasavel.bungee.api.AsyncSessionAuthorizationEvent;
import net.drasavel.bungee.api.AsyncSessionLoginEvent;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class EventsSecurity implements Listener {

    private final SessionService sessionService;
    private final OnlinePlayerService onlinePlayerService;

    public EventsSecurity(SessionService sessionService, OnlinePlayerService onlinePlayerService) {
        this.sessionService = sessionService;
        this.onlinePlayerService = onlinePlayerService;
    }

    @EventHandler
    public void onPreLogin(AsyncSessionAuthorizationEvent event) {
        // The duplicate check looks the player up by account id, not by name, so a second
        // connection to the same account is caught.
        OnlinePlayer player = this.onlinePlayerService.getPlayer(event.getSession().getId());
        if (player != null) {
            PlayerUtils.disconnect(event.getSession().getPendingConnection(),
                    "§cYou are already connected to this proxy.\n" +
                            "§cВы уже подключены к данному прокси.");
        }
    }

    @EventHandler
    public void on(AsyncSessionLoginEvent event) {
        //проверка на нормальный валидный ник
        if (!this.sessionService.isValidName(event.getSession().getName())) {
            // The reason is two translated lines in the session's language, with a blank line
            // between them.
            String reason = Message.getTranslation("некорректный_ник", event.getSession().getLang()) + "\n" +
                    " \n" +
                    Message.getTranslation("исправить_ник", event.getSession().getLang());
            event.setCancelled(true);
            event.setCancelReason(reason);
        }
    }
}

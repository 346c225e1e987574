/*
 * This listener reacts at highest priority to pre-login, login and backend kick events and writes
 * info-level log lines. For the two login events it registers a callback with BungeeUtils.hookDone
 * and checks inside that callback whether the event was cancelled, logging name, IP and cancel
 * reason. Kicks from a backend server are logged immediately with the player, the server and the
 * reason.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import java.util.logging.Logger;

import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Пишет в лог, кого не пустили на этапе входа и кого кикнули с серверов, и почему.
 */
public class LoginKickLoggerEvents implements Listener {
	private static final Logger log = Logger.getLogger(LoginKickLoggerEvents.class.getName());

	@EventHandler(priority = EventPriority.HIGHEST)
	public void on(PreLoginEvent event) {
		// Cancellation is read inside the callback; only cancelled logins produce a line.
		BungeeUtils.hookDone(event, (done, throwable) -> {
			if (event.isCancelled()) {
				log.info("Игроку " + event.getConnection().getName() + " (" + PlayerUtils.getIp(event.getConnection()) + ") отказано во входе (PreLogin): " + event.getCancelReason());
			}
		});
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void on(LoginEvent event) {
		// This mirrors the pre-login handler, with "Login" as the stage label.
		BungeeUtils.hookDone(event, (done, throwable) -> {
			if (event.isCancelled()) {
				log.info("Игроку " + event.getConnection().getName() + " (" + PlayerUtils.getIp(event.getConnection()) + ") отказано во входе (Login): " + event.getCancelReason());
			}
		});
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void on(ServerKickEvent event) {
		// With HIGHEST priority this listener runs after lower-priority listeners, so the logged
		// reason includes their changes.
		log.info("Игрок " + event.getPlayer().getName() + " кикнут с сервера " + event.getKickedFrom().getName() + ": " + event.getKickReason());
	}
}

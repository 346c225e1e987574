/*
 * Rewrites each kick or login-refusal text into the kick.format translation, adding the player
 * name, the current time, a shortened proxy name and a server label. Three handlers feed
 * addInfoToKickReason. Session kicks use the player's language and current backend name. Refused
 * pre-login and login events use English with the labels #0 and #1.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.ServerUtils;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class AddKickPrefixEvents implements Listener {
	private static final Logger log = Logger.getLogger(AddKickPrefixEvents.class.getName());
	private static final SimpleDateFormat FORMATTED_DATE = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
	/**
	 * Keeps the first character, each digit run with at most one adjacent letter or hyphen on
	 * either side, and the last character; for example, bungee-12 yields b and -12, giving b-12.
	 */
	private static final Pattern BUNGEE_NAME_ENCODER = Pattern.compile("(^.|[a-zA-Z-]?[0-9]+[a-zA-Z-]?|.$)");

	/**
	 * Runs after handlers at HIGHEST, so the prefix wraps the final kick text.
	 */
	@EventHandler(priority = EventPriority.HIGHEST + 53)
	public void on(SessionKickPacketEvent event) {
		Session session = event.getSession();
		// #2 stays when the player or their server info is unknown.
		String serverName = "#2";
		ProxiedPlayer player = session.getPlayer();
		if (player != null) {
			ServerInfo serverInfo = PlayerUtils.getServerInfo(player);
			if (serverInfo != null) {
				serverName = serverInfo.getName();
			}
		}

		event.setKickReason(addInfoToKickReason(session.getLang(), event.getKickReason(), session.getName(), serverName));
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void on(PreLoginEvent event) {
		// Cancellation is checked inside the callback given to BungeeUtils.hookDone, not at
		// handler entry.
		BungeeUtils.hookDone(event, (done, throwable) -> {
			if (event.isCancelled()) {
				event.setCancelReason(addInfoToKickReason(Lang.EN, event.getCancelReason(), event.getConnection().getName(), "#0"));
			}
		});
	}

	@EventHandler(priority = EventPriority.HIGHEST)
	public void on(LoginEvent event) {
		BungeeUtils.hookDone(event, (done, throwable) -> {
			if (event.isCancelled()) {
				event.setCancelReason(addInfoToKickReason(Lang.EN, event.getCancelReason(), event.getConnection().getName(), "#1"));
			}
		});
	}

	public String addInfoToKickReason(Lang lang, String kickReason, String name, String serverName) {
		Matcher matcher = BUNGEE_NAME_ENCODER.matcher(ServerUtils.CURRENT_SERVER_NAME);
		StringBuilder bungeeName = new StringBuilder();
		while (matcher.find()) {
			bungeeName.append(matcher.group());
		}

		// A null reason becomes empty, so the {kick.reason} placeholder receives a string.
		if (kickReason == null) {
			kickReason = "";
		}
		return Message.getTranslation("kick.format", lang,
				"{name}", name,
				"{time}", FORMATTED_DATE.format(new Date(System.currentTimeMillis())),
				"{bungee.name}", bungeeName.toString(),
				"{server.name}", serverName,
				"{kick.reason}", kickReason);
	}
}

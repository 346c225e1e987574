/*
 * Logs each chat line and command sent by a connected player, and reports commands that the
 * statistics service recognises. The handler runs at HIGHEST + 63, which is 127, the top of the
 * byte priority range, so it sees the event after the other handlers.
 */
package net.drasavel.bungee.service.statistics.analyzer;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.statistics.BungeeStatisticService;
import net.drasavel.bungee.util.BungeeUtils;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class ChatAndCommandLoggerEvents implements Listener {
	private static final Logger log = Logger.getLogger(ChatAndCommandLoggerEvents.class.getName());
	private final BungeeStatisticService bungeeStatisticService;

	public ChatAndCommandLoggerEvents(BungeeStatisticService bungeeStatisticService) {
		this.bungeeStatisticService = bungeeStatisticService;
	}

	@EventHandler(priority = EventPriority.HIGHEST + 63)
	public void onMAX(ChatEvent event) {
		Connection sender = event.getSender();

		if (sender instanceof ProxiedPlayer) {
			ProxiedPlayer player = (ProxiedPlayer) sender;
			Server server = player.getServer();
			// Null while the player has not yet joined a backend server.
			String serverName = server == null ? null : server.getInfo().getName();
			if (event.isCommand()) {
				// The result decides the log wording below: non-null is logged as a bungee
				// command, null as a server command with the raw message.
				String logs = BungeeUtils.getLogs(event);
				// The statistics check receives the same value, which may be null.
				if (bungeeStatisticService.isFeatureCommand(logs)) {
					log.info("Команда найдена в списке статы");
					bungeeStatisticService.sendCommandStatistic(Session.getSession((ProxiedPlayer) event.getSender()), logs);
				} else {
					log.info("Команда не найдена");
				}

				if (logs != null) {
					log.info(player.getName() + " issued bungee command (" + serverName + "): " + logs);
				} else {
					log.info(player.getName() + " issued server command (" + serverName + "): " + event.getMessage());
				}
			} else {
				log.info(player.getName() + " chat message (" + serverName + "): " + event.getMessage());
			}
		}
	}
}

/*
 * Shows the sender a guild's members and the server each online member is on. The work runs on
 * AsyncScheduler: online players and display names are each fetched in one batch lookup by member
 * id. A single message is then built in member-list order.
 */
package net.drasavel.bungee.service.player.guild;

import java.util.Collection;
import java.util.Map;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;

public class GuildPlayersCommand extends BungeeCommand {

	private final Guild guild;

	public GuildPlayersCommand(String name, Guild guild) {
		super(name, "drasavel.libsbungee.command.guilds." + name);
		this.guild = guild;
	}

	@Override
	public Collection<String> tab(CommandEvent event) {
		// This command offers no tab suggestions.
		return null;
	}

	@Override
	public void execute(CommandEvent event) {
		AsyncScheduler.run(() -> {
			Map<Integer, OnlinePlayer> players = GuildService.getInstance().getOnlinePlayerService().getPlayers(this.guild.getPlayersIds());
			Map<Integer, String> names = GuildService.getInstance().getDisplayNameService().getDisplayNames(this.guild.getPlayersIds());

			StringBuilder text = new StringBuilder();
			text.append(Message.getTranslation("модеры_список", event.getSenderLang()));
			// Order follows the guild's member list, so members loaded at startup come in
			// descending level.
			for (int id : this.guild.getPlayersIds()) {
				OnlinePlayer onlinePlayer = players.get(id);
				boolean online = onlinePlayer != null;

				// A member with no display name entry is appended as the text "null" by
				// StringBuilder.
				text.append("\n§a - ").append(names.get(id));
				// Members missing from the online map get no server suffix.
				if (online) {
					String serverName = onlinePlayer.getBukkitServerName();
					text.append(Message.getTranslation("онлайне_на_сервере", event.getSenderLang(), "{server}", serverName));
				}
			}
			event.getSender().sendMessage(text.toString());
		});
	}
}

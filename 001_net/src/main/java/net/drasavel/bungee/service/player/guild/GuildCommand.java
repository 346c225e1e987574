/*
 * Management command for one guild. Each player subcommand resolves the named player through
 * event.getPlayerData and checks membership against Guild.getPlayersIds. It then hands the change
 * to Guild and reports the result in the sender's language. Tab completion offers the subcommand
 * list first, then player names, then the valid level numbers for setlevel.
 */
package net.drasavel.bungee.service.player.guild;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;

public class GuildCommand extends BungeeCommand {

	/**
	 * Offered as completions for the first argument.
	 */
	private final List<String> subCommands = Arrays.asList(
			"add",
			"remove",
			"setlevel",
			"setdowntime"
	);

	private final Guild guild;
	private final PlayerService playerService;

	public GuildCommand(String name, Guild guild, PlayerService playerService) {
		// The permission node ends with the command's own name, so a command named "guild" needs
		// drasavel.libsbungee.command.guild.guild.
		super(name, "drasavel.libsbungee.command.guild." + name);
		this.guild = guild;
		this.playerService = playerService;
	}

	@Override
	public Collection<String> tab(CommandEvent event) {
		event.getSender();
		String[] args = event.getArgs();

		if (args.length == 1) {
			return subCommands;
		} else if (args.length == 2) {
			if (args[0].equalsIgnoreCase("add")) {
				return event.defaultTabComplete();
			} else if (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("setlevel")) {
				// Member names are fetched off the calling thread and delivered later through
				// event.tabComplete, which is why this branch returns null.
				AsyncScheduler.run(() -> {
					Map<Integer, PlayerData> players = GuildService.getInstance().getPlayerService().getPlayers(this.guild.getPlayersIds());
					event.tabComplete(players.values().stream().map(PlayerData::getName).collect(Collectors.toList()));
				});
				return null;
			}
		}

		if (args.length == 3 && args[0].equalsIgnoreCase("setlevel")) {
			// Levels run from 1 to the number of groups, so two groups give "1" and "2".
			return IntStream.range(1, this.guild.getGroups().size() + 1).mapToObj(String::valueOf).collect(Collectors.toList());
		}

		return null;
	}

	@Override
	public void execute(CommandEvent event) {
		event.getSender();
		String[] args = event.getArgs();

		// With no arguments the sender gets a help text that fills in the upper-cased guild name
		// and both command names.
		if (args.length == 0) {
			event.getSender().sendMessage(Message.getTranslation("описание_команды_модер", event.getSenderLang(),
					"%guild-name%", this.guild.getName().toUpperCase(),
					"%guilds%", this.guild.getCommandGuildPlayers().getName(),
					"%guild%", this.getName()
			));
			return;
		}

		if (args[0].equalsIgnoreCase("add")) {
			event.requireSize(2);
			event.getPlayerData(args[1], playerId -> {
				// A player who is already a member is reported and not added again.
				if (this.guild.getPlayersIds().contains(playerId.getId())) {
					event.sendValueAlreadyExists(playerId.getName());
					return;
				}

				this.guild.addPlayer(playerId);
				event.getSender().sendMessage("key:модер_добавлен");
			});
		} else if (args[0].equalsIgnoreCase("remove")) {
			event.requireSize(2);
			event.getPlayerData(args[1], playerId -> {
				if (!this.guild.getPlayersIds().contains(playerId.getId())) {
					event.getSender().sendMessage(Message.getTranslation("не_модер", event.getSenderLang(),
							"%name%", playerId.getName()
					));
					return;
				}

				this.guild.removePlayer(playerId);
				event.getSender().sendMessage("key:модер_удален");
			});
		} else if (args[0].equalsIgnoreCase("setlevel")) {
			event.requireSize(3);
			event.getPlayerData(args[1], playerId -> {
				// The level is parsed first, then the membership check runs, then the range check,
				// so a non-member is reported before an out-of-range level.
				int level = event.parseInt(args[2]);
				if (!this.guild.getPlayersIds().contains(playerId.getId())) {
					event.getSender().sendMessage(Message.getTranslation("не_модер", event.getSenderLang(),
							"%name%", playerId.getName()
					));
					return;
				}

				// Only 1 to the group count is accepted; with two groups, 3 is out of range.
				event.requireRange(level, 1.0, this.guild.getGroups().size());
				guild.setLevel(playerId, level);
				event.getSender().sendMessage(Message.getTranslation("модеру_установлен_уровень", event.getSenderLang(),
						"%name%", playerId.getName(),
						"%level%", String.valueOf(level)
				));
			});
		} else {
			// Reached for any first argument that no branch above handles.
			event.sendArgumentNotFound();
		}
	}
}

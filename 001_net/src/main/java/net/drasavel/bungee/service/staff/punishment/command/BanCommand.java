/*
 * Drives a timed ban or mute. execute resolves the target through the subclass and then, on the
 * async scheduler, rejects targets that already have an active entry of this type or hold the
 * bypass node the sender lacks. After the usage-limit check in isPossible, it checks the duration
 * against an absolute cap and a per-session cap, then checks canPunish. It then records the
 * punishment, announces it through printMessage and updates the usage count with calculateLimit.
 * Tab completion walks the argument positions player, time, reason and "-s".
 */
package net.drasavel.bungee.service.staff.punishment.command;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public abstract class BanCommand extends AbstractCommand {

	/**
	 * Built with the command name already, and the constructor fills the other placeholders once;
	 * it is shown when the command runs with no arguments.
	 */
	private final Message desc = new Message("ban_description", "{name}", getName());

	BanCommand(String name, Message banName, String dataHelp, PunishmentType punishmentType,
		PunishmentService punishmentService, PermissionService permissionService,
		DisplayNameService displayNameService, PlayerService playerService) {

		// The permission node comes from the command name, so each subclass name gets its own
		// node.
		super(name, "drasavel.libs.command." + name, punishmentType, punishmentService, permissionService,
			displayNameService, playerService);

		desc.replace("{name}", getName());
		desc.replace("{ban.name}", banName);
		desc.replace("{data}", dataHelp);
	}

	@Override
	public Collection<String> tab(CommandEvent event) {
		// Completion depends on the argument being typed: 1 suggests online players across the
		// network, 2 the type's time presets, 3 a translated reason hint and 4 the silent flag;
		// any other position returns null.
		switch(event.size()) {
			case 1:
				return event.getGlobalPlayers();
			case 2:
				return getPunishmentType().getTabTimes();
			case 3:
				return Collections.singleton(Message.getTranslation("причина", event.getSenderLang()));
			case 4:
				return Collections.singletonList("-s");
		}
		return null;
	}

	@Override
	public void execute(CommandEvent event) {
		CommandSender sender = event.getSender();
		String[] args = event.getArgs();
		Session session = event.getSessionOrNull();

		if(args.length == 0) {
			sender.sendMessage(desc.translate(event.getSenderLang()));
			return;
		}
		// Target, time and at least one cause word are read below, so requireSize handles fewer
		// than three arguments before any lookup starts.
		event.requireSize(3);

		getBanned(args[0], event, banned -> AsyncScheduler.run(() -> {
			// syncLoadBan runs synchronously, which is why the whole body sits inside
			// AsyncScheduler.run.
			PunishmentEntry banData = punishmentService.syncLoadBan(banned, getPunishmentType());

			System.out.println("bandata=" + banData);

			// An existing entry of this type stops the command. Otherwise, a target with a player
			// id (not -1) that holds the bypass node can only be punished by a sender who holds it
			// too.
			if(banData != null) {
				sender.sendMessage(Message.getTranslation("у.игрока.есть.бан", event.getSenderLang(), "{ban.name}",
					getPunishmentType().getEnumName()));
				return;
			} else if(banned.getPlayerId() != -1
				&& permissionService.hasPermission(banned.getPlayerId(), "drasavel.libsbungee.command.ban.bypass")
				&& !event.getSender().hasPermission("drasavel.libsbungee.command.ban.bypass")) {

				event.getSender().sendMessage("key:нет_прав");
				return;
			}

			// isPossible reports through a callback whether this sender may still use the command;
			// the false branch sends a usage-limit message naming the command.
			punishmentService.isPossible(getName(), session, result -> {
				if(result) {
					// The parsed time is treated as milliseconds, as the later time / 1000
					// conversion for display shows; values below 1 are rejected along with the
					// upper bound.
					long time = event.parseTime(args[1]);
					// upper bound: 10 years in milliseconds
					if(time < 1 || time > 315360000000L) {
						sender.sendMessage("key:превышен_лимит_времени");
					} else if(time > punishmentService.getTimeLimit(getPunishmentType(), session)) {
						sender.sendMessage("key:превышен_лимит_времени_донат");
					} else if(banned.getPlayerId() == -1 || punishmentService.canPunish(session, banned.getPlayerId())) {
						boolean broadcast = true;
						// Only a sender whose session holds the silent node can hide the
						// broadcast; console has no session here and always broadcasts.
						if(session != null && (session.hasPermission("drasavel.libs.command.ban.silent"))) {
							broadcast = !args[args.length - 1].equalsIgnoreCase("-s");
						}

						String cause;
						String[] causeArray;
						if(broadcast) {
							// The cause is every argument from index 2: "Steve 1d grief spam -s"
							// with the silent node gives broadcast false and cause "grief spam",
							// and without the node the cause is "grief spam -s".
							causeArray = Arrays.copyOfRange(args, 2, args.length);
						} else {
							causeArray = Arrays.copyOfRange(args, 2, args.length - 1);
						}
						cause = String.join(" ", causeArray);

						// Console senders are recorded as player 0, not null.
						PlayerData bannedBy = getSenderPlayerData(event.getSender());

						punishmentService.ban(getPunishmentType(), banned, time, bannedBy, cause, broadcast);

						Message message = new Message("игрок.забанен", "{cause}", cause);

						// The info line shows the duration converted from milliseconds to seconds
						// for TimeUtils.displaySecond.
						printMessage(message, bannedBy, banned, broadcast, sender, new Message("время.бана", "{time}",
							TimeUtils.displaySecond(time / 1000, event.getSenderLang())), event);

						// The usage count is updated only after a successful punishment, so
						// rejected attempts do not use up the limit.
						punishmentService.calculateLimit(getName(), session);
					} else {
						sender.sendMessage("key:а_ты_не_охуел_дружок");
					}
				} else {
					event.getSender().sendMessage(Message.getTranslation("превышен_лимит_использования",
						event.getSenderLang(), "%cmd%", getName()));
				}
			});
		}));
	}

	public PlayerData getSenderPlayerData(CommandSender sender) {
		if(sender instanceof ProxiedPlayer) {
			return playerService.getPlayer(Session.getSession((ProxiedPlayer) sender).getId());
		}

		return playerService.getPlayer(0);
	}
}

/*
 * Shared base for the punishment and unpunishment commands. Subclasses turn the command argument
 * into a Banned target through getBanned and build the type-specific announcement through
 * getMessage, and both report by callback. printMessage fills the common placeholders of a
 * caller's message around that announcement. It then either publishes the message to the Redis
 * broadcast channel or replies only to the sender.
 */
package net.drasavel.bungee.service.staff.punishment.command;

import java.io.Serializable;
import java.util.function.Consumer;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.api.CommandSender;

import org.apache.commons.lang3.SerializationUtils;

public abstract class AbstractCommand extends BungeeCommand {

	protected final PunishmentService punishmentService;
	protected final PermissionService permissionService;
	protected final DisplayNameService displayNameService;
	/**
	 * Not final, unlike the other services, and assigned again by the UnbanCommand constructor.
	 */
	protected PlayerService playerService;
	/**
	 * Fixed per instance; it picks the wording, time presets and time limits the subclasses use.
	 */
	private final PunishmentType punishmentType;

	AbstractCommand(String name, String perm, PunishmentType punishmentType,
		PunishmentService punishmentService, PermissionService permissionService,
		DisplayNameService displayNameService, PlayerService playerService, String... aliases) {

		super(name, perm, aliases);

		this.punishmentType = punishmentType;
		this.punishmentService = punishmentService;
		this.permissionService = permissionService;
		this.displayNameService = displayNameService;
		this.playerService = playerService;
	}

	/**
	 * Implementations may call the consumer later on another thread, and printMessage does all its
	 * work inside that callback, so nothing is sent until the consumer runs.
	 */
	protected abstract void getMessage(Banned banned, CommandEvent event, Consumer<Message> consumer);

	/**
	 * The consumer receives the resolved target; BanByIpCommand passes null when a name has no
	 * stored last IP.
	 */
	protected abstract void getBanned(String data, CommandEvent event, Consumer<Banned> consumer);

	public void printMessage(Message message, PlayerData bannedBy, Banned banned, boolean broadcast,
		CommandSender sender, Message info, CommandEvent event) {

		getMessage(banned, event, region -> {
			// {silent} is empty for broadcast messages, and for private replies it is a translated
			// "visible only to you" note in the sender's language.
			message.replace("{silent}", broadcast ? "" : Message.getTranslation("видно.только.вам", event.getSenderLang()));
			// A null bannedBy is shown as a blue CONSOLE label instead of a display name lookup.
			message.replace("{who}", bannedBy == null ? "§9CONSOLE" : displayNameService.getDisplayName(bannedBy.getId()));
			message.replace("{message}", region);
			// {color} is replaced after {message}, so {color} markers brought in with the region
			// text, such as the separators from BanByIpCommand.withPlayersOnIp, can be filled with
			// white too.
			message.replace("{color}", "§f");

			if(info != null) {
				message.replace("{info}", info);
			} else {
				message.replace("{info}", "");
			}

			if(broadcast) {
				// Broadcast publishes the message translated into every language, serialized with
				// Java serialization, from a background task; the cast needs translateAll's result
				// to implement Serializable at runtime, otherwise it throws ClassCastException.
				AsyncScheduler.run(() -> Redis.getJedis().publish(PunishmentService.broadcastChannel,
					SerializationUtils.serialize((Serializable) message.translateAll())));
			} else {
				// Non-broadcast messages go only to the issuing sender, translated into their
				// language.
				sender.sendMessage(message.translate(event.getSenderLang()));
			}
		});
	}

	PunishmentType getPunishmentType() {
		return punishmentType;
	}
}

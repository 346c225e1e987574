/*
 * This bot command builds a player's punishment history and replies with a paste link. The target
 * is the sender of the first forwarded message or, failing that, a single name argument. Either
 * way the player's last IP is read from the players table, and the history covers records matching
 * the player id or that IP. checkBan, checkMute and checkKick each query punishments_history for
 * one type on a scheduler thread, append a section to one shared StringBuilder, then call the
 * next. This keeps the sections in the order bans, mutes, kicks, and the last step uploads the
 * colour-stripped text and sends the link.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.ChatComponentUtils;
import net.drasavel.core.util.PasteUtils;

import org.jooq.Record;
import org.jooq.Result;

public class HistoryCommand extends BotCommand {

	/**
	 * Requires "drasavel.libs.command.history".
	 */
	public HistoryCommand() {
		super("drasavel.libs.command.history");
		setShouldLink(true);
		setShouldChat(true);
	}

	@Override
	public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
		long peerId = message.getPeerId();
		// A forwarded message takes precedence over any arguments.
		if (!message.getForwardedMessages().isEmpty()) {
			// The forwarded author's id on this bot network is resolved to a player; null means no
			// registered player.
			BotService.getInstance().getPlayerDataByNetwork(botApi, message.getForwardedMessages().get(0).getPlayerId(), playerData -> AsyncScheduler.run(() -> {
				if (playerData == null) {
					botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", botPlayer.getLang()));
				} else {
					Record record = SQL.getJooq().fetchOne(
							"SELECT `name`, `lang`, `last_online`, `registration`, `seconds_online`, `region`, `last_ip`, `email`, `version`, `premium`, `auto_login` FROM `players` WHERE `id`=?",
							playerData.getId());
	
					// The last IP widens every later query to records made against that address.
					String ip = record.get("last_ip", String.class);
					String name = BotService.getInstance().getDisplayNameService().getDisplayName(playerData.getId());
	
					// One buffer is shared by the whole chain; each check appends its section in
					// turn.
					StringBuilder info = new StringBuilder("§7Наказания: ");
					checkBan(info, playerData, ip, name, peerId, botApi);
				}
			}));
		} else if (args.length == 1) {
			// Same steps as the forwarded branch, with the player resolved from the name through
			// BotUtils.getPlayerData.
			BotUtils.getPlayerData(args[0], playerData -> AsyncScheduler.run(() -> {
				if (playerData == null) {
					botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", botPlayer.getLang()));
				} else {
					Record record = SQL.getJooq().fetchOne(
							"SELECT `name`, `lang`, `last_online`, `registration`, `seconds_online`, `region`, `last_ip`, `email`, `version`, `premium`, `auto_login` FROM `players` WHERE `id`=?",
							playerData.getId());
	
					String ip = record.get("last_ip", String.class);
					String name = BotService.getInstance().getDisplayNameService().getDisplayName(playerData.getId());
	
					StringBuilder info = new StringBuilder("§7Наказания: ");
					checkBan(info, playerData, ip, name, peerId, botApi);
				}
			}));
		} else {
			// Any argument count other than one, without a forwarded message, gets this usage
			// text.
			botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов,\n"
					+ "правильное использование:\n" + "/history <Ник или перешлите сообщение>");
		}	
	}

	private void checkBan(StringBuilder info, PlayerData playerData, String ip, String name, long peerId, Bot botApi) {
		// The header is appended before the query is scheduled, so it precedes the rows added
		// later on the scheduler thread.
		info.append("\n  §7§c● §7Баны:");

		AsyncScheduler.run(() -> {
			// Matching by id or IP also pulls in records of other players on that IP.
			Result<Record> ban = SQL.getJooq().fetch(
					"SELECT `player_id`, `banned_by`, `cause`, `time`, `expires_on`, `player_ip` FROM `punishments_history` WHERE (player_id=? OR player_ip=?) AND `type`=\"ban\"",
					playerData.getId(), ip);
			// no bans
			if (ban.size() == 0) {
				// With no bans, the note replaces the list and the chain still continues to mutes.
				info.append("\n    §7Игрок не был в бане");
				checkMute(info, playerData, ip, name, peerId, botApi); // проверяем мут
			} else {
				// All issuer ids are resolved to display names in one call before formatting.
				Map<Integer, String> names = BotService.getInstance().getDisplayNameService().getDisplayNames(
						ban.map(recordBan -> recordBan.get("banned_by", int.class)));
				ban.forEach(recordBan -> {
					// The duration shown is expires_on minus time, in seconds: time 1000000 and
					// expires_on 4600000 (ms) give -(1000000 - 4600000) / 1000 = 3600.
					long time = recordBan.get("time", Timestamp.class).getTime();
					Date date = new Date(time);
					// A new formatter is made for each row, using the default time zone.
					SimpleDateFormat formattedDate = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
					long expires_on = recordBan.get("expires_on", Timestamp.class).getTime();
					// A non-null player_ip labels the row as an IP ban.
					info.append("\n    [").append(formattedDate.format(date)).append("] ")
							.append(recordBan.get("player_ip", String.class) == null ? "§7Бан от " : "§7IP бан от ")
							.append(names.get(recordBan.get("banned_by", int.class))).append(" §7за ")
							.append(recordBan.get("cause", String.class)).append(" §7на ")
							.append(TimeUtils.displaySecond(-(time - expires_on) / 1000L, Lang.RU));
				});
				checkMute(info, playerData, ip, name, peerId, botApi); // проверяем мут
			}
		});
	}

	private void checkMute(StringBuilder info, PlayerData playerData, String ip, String name, long peerId, Bot botApi) {
		info.append("\n  §7§c● §7Муты:");

		AsyncScheduler.run(() -> {
			Result<Record> mute = SQL.getJooq().fetch(
					"SELECT `player_id`, `banned_by`, `cause`, `time`, `expires_on`, `player_ip` FROM `punishments_history` WHERE (player_id=? OR player_ip=?) AND `type`=\"mute\"",
					playerData.getId(), ip);
			// no mutes
			if (mute.size() == 0) {
				// With no mutes, the chain still moves on to kicks.
				info.append("\n    §7Игрок не был в муте");
				checkKick(info, playerData, ip, name, peerId, botApi); // проверяем кики
			} else {
				Map<Integer, String> names = BotService.getInstance().getDisplayNameService().getDisplayNames(
						mute.map(recordBan -> recordBan.get("banned_by", int.class)));
				// Mute rows are formatted like ban rows but without the IP label.
				mute.forEach(recordMute -> {
					long time = recordMute.get("time", Timestamp.class).getTime();
					Date date = new Date(time);
					SimpleDateFormat formattedDate = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");
					long expires_on = recordMute.get("expires_on", Timestamp.class).getTime();
					info.append("\n    [").append(formattedDate.format(date)).append("] ")
							.append("§7Мут от ").append(names.get(recordMute.get("banned_by", int.class))).append(" §7за ")
							.append(recordMute.get("cause", String.class)).append(" §7на ")
							.append(TimeUtils.displaySecond(-(time - expires_on) / 1000L, Lang.RU));
				});
				checkKick(info, playerData, ip, name, peerId, botApi); // проверяем кики
			}
		});
	}

	private void checkKick(StringBuilder info, PlayerData playerData, String ip, String name, long peerId, Bot botApi) {
		info.append("\n  §7§c● §7Кики:");

		// The kick query fetches no time columns, so kick rows show only issuer and cause.
		AsyncScheduler.run(() -> {
			Result<Record> kick = SQL.getJooq().fetch(
					"SELECT `player_id`, `banned_by`, `cause`, `player_ip` FROM `punishments_history` WHERE (player_id=? OR player_ip=?) AND `type`=\"kick\"",
					playerData.getId(), ip);
			// no kicks
			if (kick.size() == 0) {
				// With no kicks, the upload and reply happen directly on this scheduler thread.
				info.append("\n    §7Игрока не кикали");
				String paste = PasteUtils.paste("DrasaVel Bot by Orwin v" + "1.9.4",
						"История наказаний игрока " + name, ChatComponentUtils.removeColors(info.toString()));
				botApi.sendMessage(peerId,
						"Держи историю наказаний игрока " + name + ": " + paste);
			} else {
				Map<Integer, String> names = BotService.getInstance().getDisplayNameService().getDisplayNames(
						kick.map(recordBan -> recordBan.get("banned_by", int.class)));
				// Each kick appends one line with issuer and cause.
				kick.forEach(recordKick -> info.append("\n    §7Кик от ")
						.append(names.get(recordKick.get("banned_by", int.class))).append(" §7за ")
						.append(recordKick.get("cause", String.class)));

				// With kicks, the upload and reply run as one more scheduled task, with colours
				// stripped from both the title and the text.
				AsyncScheduler.run(() -> {
					String paste = PasteUtils.paste("DrasaVel Bot by Orwin v" + "1.9.4",
							"История наказаний игрока " + ChatComponentUtils.removeColors(name), ChatComponentUtils.removeColors(info.toString()));
					botApi.sendMessage(peerId,
							"Держи историю наказаний игрока " + name + ": " + paste);
				});
			}
		});
	}
}

/*
 * Answers a bot chat command with a profile of one registered player, or of each player whose
 * forwarded message is attached. execute resolves each target to PlayerData through BotService
 * callbacks and passes it to who. who builds the whole reply on AsyncScheduler from name, id,
 * language, last login, playtime, country, client version, current or last server, linked VK id
 * and matching rows from the punishments table. Each resolved target gets one reply, sent to the
 * chat the command came from.
 */
package net.drasavel.bungee.service.bot.command;

import java.sql.Timestamp;
import java.util.Optional;

import net.drasavel.bungee.service.bot.BotService;
import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.ProtocolVersion;

import org.jooq.Record;
import org.jooq.Result;

public class WhoCommand extends BotCommand {

	public WhoCommand() {
		super("drasavel.bot.command.who");
		setShouldLink(true);
	}

	@Override
	public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
		long peerId = message.getPeerId();
		// Forwarded messages take priority. When any are attached, typed arguments are ignored and
		// each forwarded author is looked up by network id, so one command can produce several
		// replies.
		if (!message.getForwardedMessages().isEmpty())
			for (BotMessage fwd : message.getForwardedMessages())
				BotService.getInstance().getPlayerDataByNetwork(botApi, fwd.getPlayerId(), targetData -> who(botApi,targetData,peerId));
		else {
			// Without forwards, exactly one argument, the player name, is required; any other
			// count sends the usage text.
			if(args.length !=1)
				botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов,\nправильное использование:\n/who <Ник или перешлите сообщение>");
			else
				BotService.getInstance().getPlayerData(args[0], targetData -> who(botApi, targetData, peerId));
		}
	}

	/**
	 * Player data arrives here from the lookup callback; null means the name or network id matched
	 * no registered player.
	 */
	private void who(Bot botApi, PlayerData targetData, long peerId) {
		if (targetData == null)
			botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nТакой игрок не зарегистрирован на сервере");
		else {
			// The work runs off the calling thread because it makes several service lookups and a
			// blocking SQL query. The reply is sent from inside the task.
			AsyncScheduler.run(() -> {
				// Time strings are always formatted in Russian, whatever language the target or
				// the caller uses.
				Lang lang = Lang.RU;
				String ip = targetData.getLastIp();
				String name = BotService.getInstance().getDisplayNameService().getDisplayName(targetData.getId());

				StringBuilder info = new StringBuilder("Об игроке: ");
				info.append("\n● Ник: ").append(name);
				info.append("\n● Идентефикатор: ").append(targetData.getId());
				info.append("\n● Язык: ").append(Optional.ofNullable(targetData.getLang()).map(Enum::name).orElse("Неизвестен"));
				// Passes lastOnline minus now in seconds, so a login one hour ago gives -3600;
				// TimeUtils.displaySecond renders the signed value.
				info.append("\n● Последний вход: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - targetData.getLastOnline()) / 1000, lang));
				info.append("\n● Наиграно: ").append(TimeUtils.displayHour(targetData.getSecondsOnline(), lang));

				// getRegion must not return null here, because equals is called on its result.
				// Only RU, UA and BY are replaced by country names; any other code is appended
				// unchanged.
				String region = targetData.getRegion();
				info.append("\n● Страна: ");
				if(region.equals("RU")) region = "Россия";
				if(region.equals("UA")) region = "Украина";
				if(region.equals("BY")) region = "Беларусь";

				info.append(region);
				if(region.equals("Беларусь"))info.append("\n● Регион: Бульбочка");
				if(region.equals("Беларусь"))info.append("\n● Город: Картошка");

				info.append("\n● Версия: ").append(ProtocolVersion.getVersion(targetData.getVersion()));

				// A non-null OnlinePlayer means the target is connected, so the current servers
				// are shown. Otherwise the stored last server id is resolved, and Unknown is shown
				// when no server has that id.
				OnlinePlayer player = BotService.getInstance().getOnlinePlayerService().getPlayer(targetData.getId());
				if (player != null) {
					info.append("\n● Онлайн на: ").append(player.getBukkitServerName());
					info.append("\n● Прокси: ").append(player.getBungeeServerName());
				} else {
					int lastServerId = BotService.getInstance().getLastServerService().getLastServer(targetData.getId());
					BukkitServer server = BotService.getInstance().getBukkitServerService().getServer(lastServerId);
					info.append("\n● Последний сервер: ").append(server == null ? "Unknown" : server.getName());
				}

				// The VK line appears only when the target has a bot profile with a nonzero VK id.
				BotPlayer targetBotPlayer = BotService.getInstance().getBotPlayerById(targetData.getId());
				if (targetBotPlayer != null && targetBotPlayer.getVk() != 0)
					info.append("\n● VK: @id").append(targetBotPlayer.getVk());

				// Matches punishments by player id or by the target's last IP, so entries issued
				// against another account on the same address are listed too.
				Result<Record> fetch = SQL.getJooq().fetch("SELECT `banned_by`, `cause`, `time`, `expires_on`, `player_ip`, `type` FROM `punishments` WHERE `player_id`=? OR `player_ip`=?", targetData.getId(), ip);
				info.append("\n§c● §7Наказания: ");
				if (fetch.size() == 0) {
					info.append("-");
					botApi.sendMessage(peerId, info.toString());
				} else {
					fetch.forEach(r -> {
						info.append("\n    §7").append(r.get("type", String.class).toUpperCase()).append(": ");

						String player_ip = r.get("player_ip", String.class);
						// A null player_ip marks a punishment issued by name rather than by IP.
						info.append("\n      §7Тип: ").append(player_ip == null ? "По нику" : "По IP");

						// Both timestamp columns are read unconditionally, so each row is expected
						// to carry time and expires_on.
						long time = r.get("time", Timestamp.class).getTime();
						long expires_on = r.get("expires_on", Timestamp.class).getTime();
						info.append("\n      §7Когда наказан: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - time) / 1000, lang));
						info.append("\n      §7Сколько осталось: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - expires_on) / 1000, lang));
						// Duration is expires_on minus time. A punishment from 12:00 that expires
						// at 14:00 gives 7,200,000 ms, which is passed as 7200 seconds.
						info.append("\n      §7Наказан на: ").append(TimeUtils.displaySecond((expires_on - time) / 1000, lang));
					});
					botApi.sendMessage(peerId, info.toString());
				}
			});
		}
	}
}

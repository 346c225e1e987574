/*
 * Handles the bot's warn command: it looks up the named player, requires them to be online, and
 * publishes the warning over Redis. Two messages go out. The one on answer.admin carries the staff
 * name, the warned player and the reason; the one on answer.send carries the warned player's id,
 * the staff name and the reason, with fields joined by the ☭ character. The bot then confirms to
 * the issuer with a translated message.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.util.Arrays;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.Redis;

public class WarnCommand extends BotCommand {

	public WarnCommand() {
		super("drasavel.bot.command.warn");
		setShouldLink(true);
		setShouldChat(true);
	}

	@Override
	public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
		final long peerId = message.getPeerId();
		// At least a name and one word of reason are required.
		if(args.length < 2) {
			botApi.sendMessage(peerId, Message.getTranslation("bot.command.warn.help", botPlayer.getLang()));
			return;
		}

		BotUtils.getPlayerData(args[0], playerData -> {
			if (playerData == null) {
				botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", botPlayer
						.getLang()));
				return;
			}
			OnlinePlayer onlinePlayer = BotService.getInstance().getOnlinePlayerService().getPlayer(playerData.getId());
			// Only players who are online at this moment can be warned.
			if (onlinePlayer == null) {
				botApi.sendMessage(peerId, Message.getTranslation("bot.command.warn.not_online", botPlayer.getLang()));
				return;
			}
			// Everything after the name becomes the reason: "/warn Steve spam in chat" gives "spam
			// in chat".
			String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
			String displayWarn = BotService.getInstance().getDisplayNameService().getDisplayName(onlinePlayer.getId());
			String displayStaff = BotService.getInstance().getDisplayNameService().getDisplayName(botPlayer.getId());
			// Both publishes happen before the confirmation, so the issuer is answered only after
			// the warning has been sent out.
			Redis.getJedis().publish("answer.admin", "false☭§b§lVK " + displayStaff + "☭" + displayWarn + "☭" + reason);
			Redis.getJedis().publish("answer.send", onlinePlayer.getId() + "☭§b§lVK " + displayStaff + "☭" + reason);
			botApi.sendMessage(peerId, Message.getTranslation("bot.command.warn.warned", botPlayer.getLang(), "%staff%", "§b§lVK " + displayStaff, "%warned%", displayWarn, "%reason%", reason));
		});
	}
}

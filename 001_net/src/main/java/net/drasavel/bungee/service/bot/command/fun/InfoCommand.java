/*
 * Replies to a question with a random percentage. The arguments are joined with spaces, stripped
 * of "@" and put into the translated result message for the caller's language, together with a
 * number from 0 to 99. With no arguments the help text is sent instead.
 */
package net.drasavel.bungee.service.bot.command.fun;

import java.util.Arrays;
import java.util.Random;

import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.command.BotCommand;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.core.api.Message;

public class InfoCommand extends BotCommand {

	public InfoCommand() {
		super(null);
		setShouldLink(false);
		setShouldPm(false);
	}

	@Override
	public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
		long peerId = message.getPeerId();
		if (args.length < 1) {
			botApi.sendMessage(peerId, Message.getTranslation("bot.command.info.help", botPlayer.getLang()));
			return;
		}

		String[] argsArray = Arrays.copyOfRange(args, 0, args.length);
		String text = String.join(" ", argsArray).replaceAll("@", "");

		// nextInt(100) yields 0 through 99, so 100 is never shown.
		botApi.sendMessage(peerId, Message.getTranslation("bot.command.info.result", botPlayer.getLang(), "%given%", text, "%result%", String.valueOf(new Random().nextInt(100))));
	}
}

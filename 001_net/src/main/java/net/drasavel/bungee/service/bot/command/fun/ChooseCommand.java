/*
 * Picks one option at random from a phrase split on the separator words "или" or "or", and posts
 * it to the chat with "@" characters removed. The first token always belongs to the first option,
 * and the final option runs to the last token.
 */
package net.drasavel.bungee.service.bot.command.fun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.command.BotCommand;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.core.api.Message;

public class ChooseCommand extends BotCommand {

	public ChooseCommand() {
		super(null);
		setShouldLink(false);
		setShouldPm(false);
	}

	@Override
	public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
		long peerId = message.getPeerId();
		if (args.length < 1) {
			botApi.sendMessage(peerId, Message.getTranslation("bot.command.choose.help", botPlayer.getLang()));
			return;
		}

		String[] argsArray = Arrays.copyOfRange(args, 0, args.length);

		List<String> choose = new ArrayList<>();

		// Index of the last separator seen. Starting at -1 makes the first option begin at token
		// 0.
		int lastOrIndex = -1;
		// Scanning from 1 keeps the first token from counting as a separator. For [tea, or,
		// coffee], i=1 adds "tea" and sets lastOrIndex to 1; i=2 is the last token, so toIndex is
		// 3 and "coffee" is added. A trailing separator stays in the final option: [a, or] yields
		// only "a or".
		for (int i = 1; i < argsArray.length; i++) {
			boolean last = i == argsArray.length - 1;
			if (Objects.equals(argsArray[i], "или") || Objects.equals(argsArray[i], "or") || last) {
				int toIndex = !last ? i : i + 1;
				choose.add(String.join(" ", Arrays.copyOfRange(argsArray, lastOrIndex + 1, toIndex)));
				lastOrIndex = i;
			}
		}

		// This list is empty only for a single argument, because the loop body never runs then.
		if (choose.isEmpty()) {
			botApi.sendMessage(peerId, Message.getTranslation("bot.command.choose.help", botPlayer.getLang()));
			return;
		}

		botApi.sendMessage(peerId, Message.getTranslation("bot.command.choose.result", botPlayer.getLang(), "%result%", choose.get(new Random().nextInt(choose.size())).replaceAll("@", "")));
	}
}

/*
 * Answers any non-empty question with one entry chosen at random from a translated list; the
 * question text is only checked to exist and is never read.
 */
package net.drasavel.bungee.service.bot.command.fun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.command.BotCommand;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.core.api.Message;

public class TruthCommand extends BotCommand {

	public TruthCommand() {
		super(null);
		setShouldLink(false);
		setShouldPm(false);
	}

	@Override
	public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
		long peerId = message.getPeerId();
		if (args.length < 1) {
			botApi.sendMessage(peerId, Message.getTranslation("bot.command.truth.help", botPlayer.getLang()));
			return;
		}

		// The translation holds all answers in one string separated by "☭", and splitting it gives
		// the candidates. A string with no separator yields a single fixed answer.
		List<String> truth = new ArrayList<>(Arrays.asList(Message.getTranslation("bot.command.truth.values", botPlayer.getLang()).split("☭")));
		botApi.sendMessage(peerId, truth.get(new Random().nextInt(truth.size())));
	}
}

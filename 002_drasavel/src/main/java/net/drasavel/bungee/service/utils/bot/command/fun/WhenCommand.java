/*
 * Answers with a random future moment, formatted through TimeUtils.leftTime and placed in the
 * bot.command.when.result translation for the caller's language. With no arguments, it sends the
 * help text instead.
 */
package net.drasavel.bungee.service.utils.bot.command.fun;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.Message;

public class WhenCommand extends BotCommand {

    public WhenCommand() {
        super(null);
        setShouldLink(false);
        setShouldPm(false);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        if (args.length < 1) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.when.help", botPlayer.getLang()));
            return;
        }

        // The moment is drawn uniformly in milliseconds from now up to, but not including, 60 days
        // ahead, then cut to epoch seconds. It therefore lies at most 5,184,000 seconds in the
        // future.
        long time = ThreadLocalRandom.current().nextLong(System.currentTimeMillis(), System.currentTimeMillis() +
                TimeUnit.DAYS.toMillis(60)) / 1000;

        botApi.sendMessage(peerId, Message.getTranslation("bot.command.when.result", botPlayer.getLang(), "%result%",
                TimeUtils.leftTime(time, true, true, true, false, false)));
    }
}

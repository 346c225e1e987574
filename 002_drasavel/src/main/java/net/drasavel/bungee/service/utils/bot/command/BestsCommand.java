/*
 * Sends a list of best players taken from BotService. The text is built from the values of the
 * bests map on the first call and then reused, so changes to that map after the first call are not
 * shown.
 */
package net.drasavel.bungee.service.utils.bot.command;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;

public class BestsCommand extends BotCommand {

    // Built once on first use and reused afterwards
    private static String text;

    public BestsCommand() {
        super(null);
        setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        final long peerId = message.getPeerId();
        AsyncScheduler.run(() -> {
            // The text is built on the async thread, with each value on its own line under the
            // heading.
            if (text == null) {
                text = "Топ лучших:";
                for (String best : BotService.getInstance().getBests().values())
                    text += "\n" + best;
            }
            botApi.sendMessage(peerId, text);
        });
    }

}

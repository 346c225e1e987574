/*
 * Sends the text of a command message to every bot player through one of the connected messenger
 * bots, scheduling each send one second after the previous one. The caller gets a reply with the
 * number of players queued. When the first argument is "my", the command only previews the text
 * back to the caller and sends nothing else.
 */
package net.drasavel.bungee.service.utils.bot.command;

import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;

public class SpamCommand extends BotCommand {

    public SpamCommand() {
        super("drasavel.bot.command.spam");

        this.setShouldLink(true);
    }

    @Override
    public void execute(final BotPlayer botPlayer, final BotMessage message, final String[] args, final Bot botApi) {
        long peerId = message.getPeerId();

        // At least one word after the command is required.
        if (args.length < 1) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nНеверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/spam <текст для отправки>");

            return;
        }

        // Every occurrence of "/spam " is removed from the body, not only the leading one; the
        // rest of the text keeps its original spacing.
        String text = message.getBody().replace("/spam ", "");

        if (args[0].equalsIgnoreCase("my")) {
            botApi.sendMessage(peerId, "Будет отправлено: \n" + text);
            return;
        }

        BotService botService = BotService.getInstance();
        int timeout = 0;

        // Sends are staggered one second apart per recipient
        for (BotPlayer userToSpam : botService.getBotPlayers()) {
            AsyncScheduler.later(() -> {
                // Each player gets one message, on the first non-zero id in the order VK,
                // Telegram, Discord; a player with all three ids at zero gets nothing but still
                // takes up a one-second slot.
                if (userToSpam.getVk() != 0) {
                    botService.getVkBot().sendMessage(userToSpam.getVk(), text);
                } else if (userToSpam.getTg() != 0) {
                    botService.getTelegramBot().sendMessage(userToSpam.getTg(), text);
                } else if (userToSpam.getDs() != 0) {
                    botService.getDiscordBot().sendMessage(userToSpam.getDs(), text);
                }
            }, timeout, TimeUnit.SECONDS);

            // The n-th player in iteration order is sent at n seconds; for example, 100 players
            // finish after about 99 seconds.
            timeout++;
        }

        // This reply goes out at once, before any delayed send has run, and it counts every
        // player, including those with no id.
        botApi.sendMessage(peerId, "Spam начался, количество сообщений: " + botService.getBotPlayers().size());
    }
}

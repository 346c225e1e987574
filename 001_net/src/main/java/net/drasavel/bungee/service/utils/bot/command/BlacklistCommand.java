/*
 * Manages the bot's ignore list through the add, remove and info subcommands. The target is the
 * author of the first forwarded message or a numeric ID in the second argument. A first switch
 * handles the forwarded-message forms and info, and a second switch handles the ID form.
 * BotService holds the list itself.
 */
package net.drasavel.bungee.service.utils.bot.command;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;

import org.springframework.stereotype.Component;

//not really a blacklist, just => ignore
@Component
public class BlacklistCommand extends BotCommand {

    /**
     * BotCommand.dispatchCommand turns these flags into checks: the command runs only in a chat,
     * for a linked account that passes isAdmin.
     */
    public BlacklistCommand() {
        super("drasavel.bot.command.block");
        setShouldLink(true);
        setShouldAdmin(true);
        setShouldChat(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        // Without a subcommand neither switch can act, so the usage text is sent.
        if (args.length < 1) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                    "Неверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/blacklist <add/remove/info> <id VK или перешлите сообщение>");
            return;
        }
        // Add and remove return here only when a message was forwarded; otherwise they break out
        // to the ID form. Info always returns, and an unknown subcommand falls through to the
        // second switch.
        switch (args[0]) {
            case "add":
                if (!message.getForwardedMessages().isEmpty()) {
                    // Only the first forwarded message counts, and its long player ID is narrowed
                    // to int for the list calls.
                    if (BotService.getInstance().isBlacklisted((int)message.getForwardedMessages().get(0).getPlayerId())) {botApi.sendMessage(peerId, "⛔ Игрок уже в ЧС бота"); return;}
                    BotService.getInstance().addBlacklisted((int)message.getForwardedMessages().get(0).getPlayerId());
                    botApi.sendMessage(peerId, "✅ Добавили @id" + message.getForwardedMessages().get(0).getPlayerId() + " в ЧС бота.");
                    return;
                }
                break;
            case "remove":
                if (!message.getForwardedMessages().isEmpty()) {
                    if (!BotService.getInstance().isBlacklisted((int)message.getForwardedMessages().get(0).getPlayerId())) {botApi.sendMessage(peerId, "⛔ Этого пользователя нет в ЧС бота"); return;}
                    BotService.getInstance().removeBlacklisted((int)message.getForwardedMessages().get(0).getPlayerId());
                    botApi.sendMessage(peerId, "✅ Убрали @id" + message.getForwardedMessages().get(0).getPlayerId() + " из ЧС бота.");
                    return;
                }
                break;
            case "info":
                // Info ignores any extra arguments and prints a fixed header, then one "@id" line
                // per listed ID, e.g. "\n @id123".
                StringBuilder blacklist = new StringBuilder("🖤 drasavel Bot by Vortex v"+"1.9.4"+"\n\n");
                BotService.getInstance().getBlacklisted().forEach(id -> blacklist.append("\n @id").append(id));
                botApi.sendMessage(peerId, blacklist.toString());
                return;
        }
        // From here on the target must come from the second argument.
        if (args.length < 2) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\n" +
                    "Неверное количество аргументов,\n" +
                    "правильное использование:\n" +
                    "/blacklist <add/remove/info> <id VK или перешлите сообщение>");
            return;
        }
        // An unknown subcommand matches neither case, so nothing is sent.
        switch (args[0]) {
            case "add":
                    // Integer.valueOf throws NumberFormatException on a non-numeric ID;
                    // dispatchCommand catches it and posts the error report to the peer.
                    if (BotService.getInstance().isBlacklisted(Integer.valueOf(args[1]))) {botApi.sendMessage(peerId, "⛔ Игрок уже в ЧС бота"); return;}
                        BotService.getInstance().addBlacklisted(Integer.valueOf(args[1]));
                        botApi.sendMessage(peerId, "✅ Добавили @id"+args[1]+" в ЧС бота.");
                    // The break keeps an add from falling into the remove case.
                    break;
            case "remove":
                    if (!BotService.getInstance().isBlacklisted(Integer.valueOf(args[1]))) {botApi.sendMessage(peerId, "⛔ Этого пользователя нет в ЧС бота"); return;}
                        BotService.getInstance().removeBlacklisted(Integer.valueOf(args[1]));
                        botApi.sendMessage(peerId, "✅ Убрали @id"+args[1]+" из ЧС бота.");

        }
    }

}

/*
 * Answers a private message with player counts. With no argument it reports the network-wide total
 * from the Bukkit server service. With one argument it reports how many names that server lists,
 * and with more it sends help. VK replies carry an inline keyboard with a single help button,
 * while other bots, and the help reply everywhere, get plain text.
 */
package net.drasavel.bungee.service.utils.bot.command.pm;

import java.util.List;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardBuilder;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardButton;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardColor;
import net.drasavel.core.api.BukkitServerStatus;
import net.drasavel.core.api.Message;

public class OnlineCommand extends BotCommand {

    public OnlineCommand() {
        super(null);
        setShouldLink(true);
        setShouldPm(true);
        setShouldAdmin(false);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        if (message.isFromChat()) return;

        // Built up front and shared by every VK reply except help, which is sent as plain text
        // even on VK.
        String keyboard = KeyboardBuilder.create()
                .addNewSection()
                .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.back", botPlayer.getLang()), "помощь", KeyboardColor.SECONDARY))
                .setOneTime(false)
                .setInline(true)
                .build();

        // More than one argument is rejected; zero and one select the two modes below.
        if (args.length > 1) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.online.help", botPlayer.getLang()));
            return;
        }

        if (args.length == 0) {
            // The total comes straight from getGlobalOnline rather than from summing server
            // statuses.
            int online = BotService.getInstance().getBukkitServerService().getGlobalOnline();
            if (botApi instanceof VkBot) {
                BotService.getInstance().getVkBot().printKeyboard(peerId, Message.getTranslation("bot.command.online.all", botPlayer.getLang(), "%online%", String.valueOf(online)), keyboard);
            } else {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.online.all", botPlayer.getLang(), "%online%", String.valueOf(online)));
            }
        } else {
            String serverName = args[0];
            // Looked up by the raw argument; a null status yields the no_server error reply.
            BukkitServerStatus status = BotService.getInstance().getBukkitServerService().getStatus(serverName);

            if (status != null) {
                // The count sent is the size of this name list, so three names give %online% = 3;
                // the names themselves are never sent.
                List<String> players = status.getOnlineNames();
                if (botApi instanceof VkBot) {
                    // Uses the same translation key as the total and adds %server% as an extra
                    // placeholder.
                    BotService.getInstance().getVkBot().printKeyboard(peerId, Message.getTranslation("bot.command.online.all", botPlayer.getLang(), "%server%", status.getServerName(), "%online%", String.valueOf(players.size())), keyboard);
                } else {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.online.all", botPlayer.getLang(), "%server%", status.getServerName(), "%online%", String.valueOf(players.size())));
                }
            } else {
                if (botApi instanceof VkBot) {
                    BotService.getInstance().getVkBot().printKeyboard(peerId, Message.getTranslation("bot.error.no_server", botPlayer.getLang()), keyboard);
                } else {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_server", botPlayer.getLang()));
                }
            }
        }
    }
}

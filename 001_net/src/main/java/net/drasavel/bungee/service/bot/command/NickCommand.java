/*
 * Finds a player and replies with that player's display name. The target comes from the first
 * forwarded message if there is one, otherwise from a single argument that is either a network tag
 * or a player name. Every lookup passes its result to nick through a callback. When the reply goes
 * out through VK and the target has a linked VK id, the name is wrapped in a mention.
 */
package net.drasavel.bungee.service.bot.command;

import net.drasavel.bungee.service.bot.BotService;
import net.drasavel.bungee.service.bot.api.Bot;
import net.drasavel.bungee.service.bot.api.VkBot;
import net.drasavel.bungee.service.bot.objects.BotMessage;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;

public class NickCommand extends BotCommand {

    public NickCommand() {
        super("drasavel.bot.command.nick");
        this.setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        // A forwarded message takes precedence over any arguments; only the first forwarded
        // message is used.
        if (!message.getForwardedMessages().isEmpty()) {
            BotService.getInstance().getPlayerDataByNetwork(botApi, message.getForwardedMessages().get(0).getPlayerId(), (targetData) -> nick(targetData, botPlayer, botApi, peerId));
            return;
        }
        // Exactly one argument is accepted when nothing is forwarded; zero or two or more get the
        // usage hint.
        if (args.length != 1) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.nick.help", botPlayer.getLang()));
            return;
        }
        // A result of 0 means the argument is not a recognised tag, so it is looked up as a player
        // name; otherwise the tag is resolved to a network id.
        if (BotService.getInstance().getIdByTag(args[0]) == 0) {
            BotService.getInstance().getPlayerData(args[0], (targetData) -> nick(targetData, botPlayer, botApi, peerId));
        } else {
            BotService.getInstance().getPlayerDataByNetwork(botApi, BotService.getInstance().getIdByTag(args[0]), (targetData) -> nick(targetData, botPlayer, botApi, peerId));
        }
    }

    private void nick(PlayerData targetData, BotPlayer botPlayer, Bot botApi, long peerId) {
        // A null target means the lookup found nobody, and the sender gets the no-player error.
        if (targetData == null) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", botPlayer.getLang()));
        } else {
            String name = BotService.getInstance().getDisplayNameService().getDisplayName(targetData.getId());
            // Finds the target's own bot account; when it has none, the plain display name is
            // sent.
            BotPlayer targetBotUser = BotService.getInstance().getMainBotPlayerById(targetData.getId());
            if (targetBotUser == null) {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.nick.success", botPlayer.getLang(), "%nick%", name));
            } else {
                // The mention is built only when the reply goes through VK and the target has a
                // nonzero VK id, e.g. id 123 and name Steve give "@id123 (Steve)".
                if (botApi instanceof VkBot && targetBotUser.getVk() != 0) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.nick.success", botPlayer.getLang(), "%nick%", "@id" + targetBotUser.getVk() + " (" + name + ")"));
                } else {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.nick.success", botPlayer.getLang(), "%nick%", name));
                }
            }
        }
    }
}

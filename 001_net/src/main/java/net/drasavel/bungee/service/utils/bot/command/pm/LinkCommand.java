/*
 * Starts linking a game account to the sender's VK, Discord or Telegram identity, from a private
 * message holding exactly one player name. It first runs quick checks on the calling thread, then
 * moves to AsyncScheduler. There it looks the player up, enforces a per-identity account limit and
 * refuses if that player already has this network linked. Nothing is stored here: a six-character
 * code is published on the Redis "bot-link" channel with the player id, network tag, social id and
 * a fifteen-minute expiry. The code and the player name are then sent back to the user.
 */
package net.drasavel.bungee.service.utils.bot.command.pm;

import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.DiscordBot;
import net.drasavel.bungee.service.utils.bot.api.TelegramBot;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.Redis;

import org.apache.commons.lang3.RandomStringUtils;

public class LinkCommand extends BotCommand {

    // Link codes act as secrets, so they come from a secure source
    private static final SecureRandom CODE_RANDOM = new SecureRandom();

    /**
     * Unlike the other private commands this one does not need a linked account, and the sender
     * may have no bot profile yet.
     */
    public LinkCommand() {
        super(null);
        setShouldPm(true);
        setShouldLink(false);
        setShouldAdmin(false);
    }

    @Override
    public void execute(BotPlayer player, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();
        // The player is null when the sender has no bot profile, so the language falls back to
        // Russian.
        Lang lang = player == null ? Lang.RU : player.getLang();

        if (message.isFromChat()) {
            return;
        }

        // Exactly one argument, the target player name, is accepted; anything else gets help.
        if (args.length != 1) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.link.help", lang));
            return;
        }

        // Checked before going async: a sender who already has a pending request is refused rather
        // than given a second code.
        if (BotService.getInstance().getLinkUsingSocialId(message.getPlayerId()) != null) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.link.already_pending", lang));
            return;
        }

        // Lookups and Redis publishing run off the calling thread. A bot that is neither VK,
        // Discord nor Telegram falls through every branch and gets no reply.
        AsyncScheduler.run(() -> {
            if (botApi instanceof VkBot) {
                // On VK only, the command message is deleted first, even before the name is
                // validated.
                BotService.getInstance().getVkBot().deleteMessage((int) message.getMessageId(), 0);

                PlayerData targetData = BotService.getInstance().getPlayerService().getPlayer(args[0]);
                if (targetData == null) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", lang));
                    return;
                }

                // Counts the profiles already tied to this social id on this network. Refusal
                // starts at four, so a sender with three existing links may still request a
                // fourth.
                if (BotService.getInstance().getAllBotPlayersByNetwork(botApi, message.getPlayerId()).size() > 3) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.account_limit", lang));
                    return;
                }

                BotPlayer botPlayer = BotService.getInstance().getBotPlayerById(targetData.getId());
                // A VK id of 0 means none is set, so only a non-zero id counts as already linked.
                // A player without any bot profile can always request.
                if (botPlayer != null && botPlayer.getVk() != 0) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.link.already_linked", lang));
                } else {
                    // Produces six ASCII letters or digits; with start and end both 0, the flags
                    // alone choose the character set.
                    String code = RandomStringUtils.random(6, 0, 0, true, true, null, CODE_RANDOM);
                    // Fields are joined with the ☭ separator: newlink, player id, the vk tag,
                    // social id, code, and the expiry in epoch milliseconds. Example: now =
                    // 1,000,000 gives 1,000,000 + 900,000 = 1,900,000.
                    Redis.getJedis().publish("bot-link", "newlink☭" + targetData.getId() + "☭vk☭" + message.getPlayerId() + "☭" + code + "☭" + (System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15L)));
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.link.new_link_request", lang, "%code%", code, "%user%", targetData.getName()));
                }
            } else if (botApi instanceof DiscordBot) {
                // Discord follows the VK flow without deleting the message; it checks the Discord
                // id and tags the request ds.
                PlayerData targetData = BotService.getInstance().getPlayerService().getPlayer(args[0]);
                if (targetData == null) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", lang));
                    return;
                }

                if (BotService.getInstance().getAllBotPlayersByNetwork(botApi, message.getPlayerId()).size() > 3) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.account_limit", lang));
                    return;
                }

                BotPlayer botPlayer = BotService.getInstance().getBotPlayerById(targetData.getId());
                if (botPlayer != null && botPlayer.getDs() != 0) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.link.already_linked", lang));
                } else {
                    String code = RandomStringUtils.random(6, 0, 0, true, true, null, CODE_RANDOM);
                    Redis.getJedis().publish("bot-link", "newlink☭" + targetData.getId() + "☭ds☭" + message.getPlayerId() + "☭" + code + "☭" + (System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15L)));
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.link.new_link_request", lang, "%code%", code, "%user%", targetData.getName()));
                }
            } else if (botApi instanceof TelegramBot) {
                // Telegram follows the same flow with no deletion; the tg id decides
                // already-linked status and the request is tagged tg.
                PlayerData targetData = BotService.getInstance().getPlayerService().getPlayer(args[0]);
                if (targetData == null) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", lang));
                    return;
                }

                if (BotService.getInstance().getAllBotPlayersByNetwork(botApi, message.getPlayerId()).size() > 3) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.account_limit", lang));
                    return;
                }

                BotPlayer botPlayer = BotService.getInstance().getBotPlayerById(targetData.getId());
                if (botPlayer != null && botPlayer.getTg() != 0) {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.link.already_linked", lang));
                } else {
                    String code = RandomStringUtils.random(6, 0, 0, true, true, null, CODE_RANDOM);
                    Redis.getJedis().publish("bot-link", "newlink☭" + targetData.getId() + "☭tg☭" + message.getPlayerId() + "☭" + code + "☭" + (System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15L)));
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.link.new_link_request", lang, "%code%", code, "%user%", targetData.getName()));
                }
            }
        });
    }
}

/*
 * Handles the "botcode" command, which links the player's account to a social platform account
 * using a code. The code and session id are looked up through the shared BotService. If a link is
 * found, the player's data is loaded on the async scheduler and passed to link(). link() then
 * records the platform id and sends confirmations both in game and through that platform's bot.
 */
package net.drasavel.bungee.service.utils.bot;

import java.util.logging.Logger;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.utils.bot.objects.BotLink;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;

public class BotCodeCommand extends BungeeCommand {
    private final static Logger log = Logger.getLogger(BotCodeCommand.class.getName());
    final BotService botService = BotService.getInstance();

    public BotCodeCommand() {
        super("botcode", null);
    }

    @Override
    public void execute(CommandEvent event) {
        // With no code argument the player gets a hint and nothing is looked up.
        if (event.getArgs().length == 0) {
            event.getSession().sendTranslation("command.botcode.code_required");
            return;
        }
        // The first argument is matched together with the session id, so a code only resolves for
        // the player it was issued to.
        final BotLink botLink = botService.getLink(event.getSession().getId(), event.getArgs()[0]);
        if (botLink != null) {
            // The bot player is read on the command thread and may be null; PlayerData is loaded
            // inside the async task, so the lookup does not block the command.
            BotPlayer botPlayer = botService.getBotPlayerById(event.getSession().getId());
            AsyncScheduler.run(() -> {
                PlayerData playerData = event.getSession().getPlayerData();
                link(botLink, event.getSession(), botPlayer, playerData);
            });
        } else {
            event.getSession().sendTranslation("command.botcode.link_not_found");
        }
    }

    private void link(BotLink botLink, Session session, BotPlayer botPlayer, PlayerData playerData) {
        String platform = botLink.getSocialMedia();
        long id = botLink.getSocialId();
        log.info("Привязываем аккаунт " + session.getId() + " к " + platform + " по id = " + id);
        // A missing BotPlayer goes straight to linkNew; an existing one is checked first.
        if (botPlayer == null) {
            log.info("BotPlayer " + session.getId() + " не найден. Создаю новый.");
            botService.linkNew(botPlayer, playerData, id, platform);
        } else {
            // A non-zero id for this platform means it is already linked, so the command stops
            // before anything is written or any bot message is sent.
            if (botPlayer.getByPlatform(platform) != 0) {
                session.sendTranslation("command.botcode.already_linked");
                return;
            }
            log.info("BotPlayer " + session.getId() + " найден. Создаю новый.");
            botPlayer.setPlayerData(playerData);
            botService.linkNew(botPlayer, playerData, id, platform);
        }
        // Only the platform codes "vk", "ds" and "tg" (any case) get a success message from a bot;
        // any other platform still gets the in-game "linked" reply below.
        if (platform.equalsIgnoreCase("vk")) {
            botService.getVkBot().sendMessage(botLink.getSocialId(),
                    Message.getTranslation( "bot.command.link.success", session.getLang()));
        } else if (platform.equalsIgnoreCase("ds")) {
            botService.getDiscordBot().sendMessage(botLink.getSocialId(),
                    Message.getTranslation( "bot.command.link.success", session.getLang()));
        } else if (platform.equalsIgnoreCase("tg")) {
            botService.getTelegramBot().sendMessage(botLink.getSocialId(),
                    Message.getTranslation( "bot.command.link.success", session.getLang()));
        }
        session.sendTranslation("command.botcode.linked");
    }

}

/*
 * Handles the "botcode" command, which attaches a social account to the sender's bot record using
 * a code. The link is looked up by the sender's id and the given code, and the work then runs on
 * the AsyncScheduler. Medium "ds" means Discord, "vk" means VK, and any other value means
 * Telegram. A player with no record gets one from linkNew, with 0 for the other networks; an
 * existing record goes through linkExists and keeps its other ids.
 */
package net.drasavel.bungee.service.bot;

import java.time.temporal.ChronoUnit;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.bot.objects.BotLink;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.bungee.service.featurestatistic.FeatureStatisticService;
import net.drasavel.bungee.service.permission.BungeePermissionService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.ServerUtils;

public class BotCodeCommand extends BungeeCommand {

    /**
     * Shared singleton that holds link lookups, player records and the bot APIs used below.
     */
    final BotService botService = BotService.getInstance();

    public BotCodeCommand() {
        super("botcode", null);
    }

    @Override
    public void execute(CommandEvent event) {
        if (event.getArgs().length == 0) {
            event.getSession().sendTranslation("command.botcode.code_required");
            return;
        }
        //Получаем инфу о ссылке
        BotLink botLink = botService.getLink(event.getSession().getId(), event.getArgs()[0]);
        // A null link means no pending link matches this player and code, so nothing is scheduled.
        if (botLink != null) {
            // Read before scheduling; null means the player has no bot record yet, which selects
            // linkNew over linkExists in every branch.
            BotPlayer botPlayer = botService.getBotPlayerById(event.getSession().getId());
            AsyncScheduler.run(() -> {

                PlayerData playerData = event.getSession().getPlayerData();
                //Привязываем к дс
                if (botLink.getSocialMedia().equalsIgnoreCase("ds")) {
                    //Регистрим нового игрока и даем ему привилегию
                    if (botPlayer == null) {
                        // The id order is vk, ds, tg, matching the VK and Telegram calls below,
                        // with 0 marking a network that is not linked.
                        botService.linkNew(playerData, 0L, botLink.getSocialId(), 0L);
                        // The three-day "pro" group and the statistic apply only to a brand-new
                        // record, so an existing player linking Discord gets neither.
                        BungeePermissionService.getInstance().getPermissionService().addGroup(event.getSession().getId(), "pro",  ChronoUnit.DAYS, 3L);
                        //Статистика бесплатных донатов
                        FeatureStatisticService.getInstance().saveFeatureStatistic(event.getSession().getId(), "freedonate_take_pro", ServerUtils.CURRENT_SERVER_NAME, "discord");
                        //Если игрок уже существует, но не привязан к дс
                    } else {
                        // A nonzero id means Discord is already linked; the return leaves the
                        // lambda, so neither success message is sent.
                        if (botPlayer.getDs() != 0L) {
                            event.getSession().sendTranslation("command.botcode.already_linked");
                            return;
                        }
                        botPlayer.setPlayerData(playerData);
                        // Keeps the stored VK and Telegram ids and replaces only the Discord one.
                        botService.linkExists(botPlayer, botPlayer.getVk(), botLink.getSocialId(), botPlayer.getTg());
                    }
                    // Discord gets only this in-game message, while the VK and Telegram branches
                    // also write to the bot chat.
                    event.getSession().sendTranslation("free_donate.ds.completed");
                    //Привязываем к вк
                } else if (botLink.getSocialMedia().equalsIgnoreCase("vk")) {
                    if (botPlayer == null) {
                        botService.linkNew(playerData, botLink.getSocialId(), 0L, 0L);
                    } else {
                        if (botPlayer.getVk() != 0L) {
                            event.getSession().sendTranslation("command.botcode.already_linked");
                            return;
                        }
                        botPlayer.setPlayerData(playerData);
                        botService.linkExists(botPlayer, botLink.getSocialId(), botPlayer.getDs(), botPlayer.getTg());
                    }
                    // The chat text is translated with the player's session language, not a
                    // language of the bot chat.
                    botService.getVkBotApi().sendMessage(botLink.getSocialId(), Message.getTranslation("bot.command.link.success", event.getSession().getLang()));
                } else {
                    //Привязываем к тг
                    if (botPlayer == null) {
                        botService.linkNew(playerData, 0L, 0L, botLink.getSocialId());
                    } else {
                        if (botPlayer.getTg() != 0L) {
                            event.getSession().sendTranslation("command.botcode.already_linked");
                            return;
                        }
                        botPlayer.setPlayerData(playerData);
                        botService.linkExists(botPlayer, botPlayer.getVk(), botPlayer.getDs(), botLink.getSocialId());
                    }
                    botService.getTelegramBotApi().sendMessage(botLink.getSocialId(), Message.getTranslation("bot.command.link.success", event.getSession().getLang()));
                }
                // Reached by every branch except the already-linked returns.
                event.getSession().sendTranslation("command.botcode.linked");
            });
        } else {
            event.getSession().sendTranslation("command.botcode.link_not_found");
        }
    }
}

/*
 * Lets a player clear one linked social account from their bot record. The first argument names
 * the network by full name or short alias. The matching id is set to 0 on the record, and
 * updateUser then saves the properties, notifies the other proxies and the admins, and confirms to
 * the player. Tab completion offers the three full names.
 */
package net.drasavel.bungee.service.bot;

import java.util.Arrays;
import java.util.List;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

public class UnlinkBotCommand extends BungeeCommand {

    private final BotService moduleBot = BotService.getInstance();
    /**
     * Full names for tab completion only; the aliases "ds" and "tg" are accepted but never
     * suggested.
     */
    private final List<String> socialMedias = Arrays.asList("discord", "vk", "telegram");

    public UnlinkBotCommand() {
        super("unlinkbot", null);
    }

    @Override
    public List<String> tab(CommandEvent event) {
        // Suggestions appear only for the first argument.
        if(event.getArgs().length == 1) return socialMedias;
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        if (event.getArgs().length == 0) {
            event.getSession().sendTranslation("command.unlinkbot.socialmedia_required");
            return;
        }
        //Получаем информацию об игроке
        BotPlayer botPlayer = moduleBot.getBotPlayerById(event.getSession().getId());
        if (botPlayer != null) {
            //Парсим, для какой соц. сети будем отвязывать
            switch (event.getArgs()[0].toLowerCase()) {
                case "discord", "ds" -> {
                    if (botPlayer.getDs() != 0L) {
                        // Zero is the unlinked marker, the same value BotCodeCommand checks before
                        // linking.
                        botPlayer.setDs(0L);
                        updateUser(botPlayer, event.getSession());
                    } else {
                        event.getSession().sendTranslation( "command.unlinkbot.notlinked");
                    }
                }
                case "telegram", "tg" -> {
                    if (botPlayer.getTg() != 0L) {
                        botPlayer.setTg(0L);
                        updateUser(botPlayer, event.getSession());
                    } else {
                        event.getSession().sendTranslation("command.unlinkbot.notlinked");
                    }
                }
                case "vk" -> {
                    if (botPlayer.getVk() != 0L) {
                        botPlayer.setVk(0L);
                        updateUser(botPlayer, event.getSession());
                    } else {
                        event.getSession().sendTranslation("command.unlinkbot.notlinked");
                    }
                }
                default -> event.getSession().sendTranslation("command.unlinkbot.socialmedia_unknown");
            }
        } else {
            event.getSession().sendTranslation("command.unlinkbot.noaccount");
        }
    }

    private void updateUser(BotPlayer botPlayer, Session session) {
        //Обновляем запись об игроке в базе данных
        AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId()));
        //Обновляем запись об игроке на всех прокси
        moduleBot.updateAll("updateUser☭" + botPlayer.getId());
        //Уведомляем админов
        moduleBot.informAdmins("update player " + botPlayer);
        // The confirmation is sent at once, without waiting for the asynchronous database write.
        session.sendTranslation("command.unlinkbot.unlinked");
    }
}

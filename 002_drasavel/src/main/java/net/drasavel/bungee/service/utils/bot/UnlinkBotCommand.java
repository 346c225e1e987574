package net.drasavel.bungee.service.utils.bot;

import java.util.Arrays;
import java.util.List;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.bot.BotController;

/**
 * Accepted social media names, offered only when the first argument is tab-completed.
 */
public class UnlinkBotCommand extends BungeeCommand {
    private final BotService moduleBot = BotService.getInstance();
    private final List<String> socialMedias = Arrays.asList("discord", "vk", "telegram");

    public UnlinkBotCommand() {
        super("unlinkbot", null);
    }

    @Override
    public List<String> tab(CommandEvent event) {
        if (event.getArgs().length == 1) {
            return socialMedias;
        }
        return null;
    }

    /**
     * Clears one platform id on the player's BotPlayer; zero marks a platform as not linked, the
     * same test BotCodeCommand uses.
     */
    @Override
    public void execute(CommandEvent event) {
        if (event.getArgs().length == 0) {
            event.getSession().sendTranslation("command.unlinkbot.socialmedia_required");
            return;
        }
        BotPlayer botPlayer = moduleBot.getBotPlayerById(event.getSession().getId());
        if (botPlayer != null) {
            // Matching ignores case, and each platform also takes a short alias ("ds", "tg"). An
            // id that is already zero gets "notlinked" and nothing is saved.
            switch (event.getArgs()[0].toLowerCase()) {
                case "discord":
                case "ds":
                    if (botPlayer.getDs() != 0) {
                        botPlayer.setDs(0L);
                        updateUser(botPlayer, event.getSession());
                        break;
                    } else {
                        event.getSession().sendTranslation("command.unlinkbot.notlinked");
                    }
                    break;
                case "telegram":
                case "tg":
                    if (botPlayer.getTg() != 0) {
                        botPlayer.setTg(0L);
                        updateUser(botPlayer, event.getSession());
                        break;
                    } else {
                        event.getSession().sendTranslation("command.unlinkbot.notlinked");
                    }
                    break;
                case "vk":
                    if (botPlayer.getVk() != 0) {
                        botPlayer.setVk(0L);
                        updateUser(botPlayer, event.getSession());
                        break;
                    } else {
                        event.getSession().sendTranslation("command.unlinkbot.notlinked");
                    }
                    break;
                default:
                    event.getSession().sendTranslation("command.unlinkbot.socialmedia_unknown");
                    break;
            }
        } else {
            // A player with no BotPlayer record has nothing to unlink.
            event.getSession().sendTranslation( "command.unlinkbot.noaccount");
        }

    }

    /**
     * The in-memory BotPlayer has already been changed by the caller. Here its properties are
     * written to bot_users and an "updateUser☭<id>" notice is sent through updateAll, both on the
     * async scheduler.
     */
    private void updateUser(BotPlayer botPlayer, Session session) {
        AsyncScheduler.run(() -> {
            SQL.getJooq().execute("UPDATE `bot_users` SET `properties`=? WHERE `id`=?;", botPlayer.getProperties().toString(), botPlayer.getId());
            moduleBot.updateAll("updateUser☭" + botPlayer.getId());
        });
        // The staff message and the player's confirmation are sent at once, before the async
        // database write has finished.
        BotController.sendStaffMessage("❗️", "update player " + botPlayer, "chat.staff.admins");
        session.sendTranslation("command.unlinkbot.unlinked");
    }
}

/*
 * Sends a staff-written alert to every player on each proxy subscribed to the Redis "alert"
 * channel. execute joins the arguments, turns & color codes into § codes and publishes the text.
 * The subscription set up in the constructor receives each published text and, for each local
 * session, builds a component in that session's language, puts the localized alert header in front
 * and sends it to the player.
 */
package net.drasavel.bungee.command;

import java.util.Collection;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.chat.ChatService;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.ChatComponentUtils;
import net.drasavel.core.util.bot.BotController;

import org.springframework.stereotype.Component;

@Component
public class AlertCommand extends BungeeCommand {
    private final BotService botService;


    private static final String ALERT = "alert";
    /**
     * Translation key whose {message} placeholder is replaced with an empty string, so only its
     * surrounding header text goes in front of the alert.
     */
    private static final String ALERT_MESSAGE = "alert_message";
    private static final String COLOR_CODE = "§e";

    public AlertCommand(
            ChatService chatService,
            BotService botService
    ) {
        super("alert", "drasavel.permission.command.alert", "notice", "сообщение_на_все_сервера");
        this.botService = botService;

        Redis.getJedis().subscribe((channel, message) -> {
            for (Session session : Session.getSessions()) {

                // Gives checkTranslate the session's language, the yellow-prefixed text and a copy
                // with colors stripped.
                ChatComponent component = chatService.checkTranslate(session.getLang(), COLOR_CODE + message, ChatComponentUtils.removeColors(message));
                component.addFirstText(Message.getTranslation(ALERT_MESSAGE, session.getLang(), "{message}", ""));

                component.send(session.getPlayer());
            }
        }, ALERT);
    }

    @Nullable
    @Override
    public Collection<String> tab(CommandEvent event) {
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSize(1);

        // Joins every argument from index 0; for example "&cRestart soon" becomes "§cRestart
        // soon".
        String message = event.joinArguments(0).replace("&", "§");

        AsyncScheduler.run(() -> {
            Redis.getJedis().publish(ALERT, message);
            BotController.sendStaffMessage("⚠️", event.getSender().getName() + " написал " + message + " на все сервера.", "chat.staff.admins");
        });
    }
}

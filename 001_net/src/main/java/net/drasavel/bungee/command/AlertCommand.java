/*
 * Sends an admin alert to players on every proxy that runs this command, passing it through the
 * Redis channel "alert". execute publishes the text, and the subscription set up in the
 * constructor delivers it to each local session. The publishing proxy also receives its own
 * message, because Redis delivers to every subscriber of the channel.
 */
package net.drasavel.bungee.command;

import java.util.Collection;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.bot.BotService;
import net.drasavel.bungee.service.chat.ChatService;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.ChatComponentUtils;

import org.springframework.stereotype.Component;

@Component
public class AlertCommand extends BungeeCommand {

    private final BotService botService;

    public AlertCommand(ChatService chatService,
                        BotService botService) {

        super("alert", "drasavel.libsbungee.command.alert", "notice");

        this.botService = botService;

        // The subscription is made once per instance, at construction. Each message on "alert" is
        // rendered separately for every player, in that player's language, with a translated admin
        // label in front.
        Redis.getJedis()
                .subscribe((channel, message) -> {
                    for (Session session : Session.getSessions()) {
                        ChatComponent component = chatService.checkTranslate(session.getLang(), "§e" + message, ChatComponentUtils.removeColors(message));
                        component.addFirstText(Message.getTranslation("сообщение.администрации", session.getLang(), "{message}", ""));
                        component.send(session.getPlayer());
                    }
                }, "alert");
    }

    @Override
    @Nullable
    public Collection<String> tab(CommandEvent event) {
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSize(1);
        // & color codes are turned into § before publishing, so "&cStop" arrives as "§cStop".
        String message = event.joinArguments(0).replace("&", "§");

        // Publishing and the bot notice to admins run off the command thread, after the argument
        // check above.
        AsyncScheduler.run(() -> {
            Redis.getJedis().publish("alert", message);
            this.botService.informAdmins(event.getSender().getName() + " написал " + message + " на все сервера.");
        });
    }
}

/*
 * Shows the calling player their ping, using a translated message with %ping% filled in.
 */
package net.drasavel.bungee.command;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.core.api.Message;

import org.springframework.stereotype.Component;

@Component
public class BPingCommand extends BungeeCommand {

    public BPingCommand() {
        super("bping", null);
    }

    @Override
    public void execute(CommandEvent event) {
        // Non-player senders are turned away here, because the ping is read from the player
        // object.
        event.requireSenderPlayer();

        event.getSender().sendMessage(Message.getTranslation("пинг", event.getSenderLang(),
                "%ping%", String.valueOf(event.getPlayer().getPing())));
    }
}

/*
 * Answers the player who was last written to by turning the reply into a tell command.
 */
package net.drasavel.bungee.command;

import java.util.Collection;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Component;

@Component
public class ReplyCommand extends BungeeCommand {
    public ReplyCommand() {
        super("reply", null,
                "ответ", "r");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        return event.getGlobalPlayers();
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();
        String[] args = event.getArgs();
        CommandSender sender = event.getSender();
        Session session = Session.getSession((ProxiedPlayer) sender);

        if (args.length == 0) {
            session.sendTranslation("command.help.bungee.r");
            return;
        }

        // TellCommand writes this key with the name of the player the sender last messaged, so the
        // reply goes there; with no entry the player gets a notice instead.
        String toName = session.getMetadata("last_message");
        if (toName == null) {
            session.sendTranslation("вам_еще_не_писали");
            return;
        }
        // Dispatching "tell <name> <words>" as the sender runs all of TellCommand's checks,
        // logging and cooldown instead of repeating them. For example, "/r hi there" after writing
        // to Bob becomes "tell Bob hi there".
        BungeeCord.getInstance().getPluginManager().dispatchCommand(event.getSender(), "tell " + toName + " " + String.join(" " , args));
    }
}

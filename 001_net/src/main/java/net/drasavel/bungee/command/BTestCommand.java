/*
 * Test command whose tab completion offers players from event.getGlobalPlayers. execute resolves
 * the sender's player and session, then sends "run" and an "end" line with the milliseconds
 * elapsed since just before the first send.
 */
package net.drasavel.bungee.command;

import java.util.Collection;
import java.util.Random;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Component;

@Component
public class BTestCommand extends BungeeCommand {

    private Random random = new Random();

    public BTestCommand() {
        super("btest", "drasavel.libs.command.btest");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        return event.getGlobalPlayers();
    }

    @Override
    public void execute(CommandEvent event) {
        event.getArgs();
        CommandSender sender = event.getSender();

        // A non-player sender yields null for both values; the asserts below only check this when
        // the JVM runs with assertions enabled.
        ProxiedPlayer player = sender instanceof ProxiedPlayer ? (ProxiedPlayer) sender : null;
        Session session = player != null ? Session.getSession(player) : null;

        assert player != null;
        assert session != null;

        // The measured span covers only the first sendMessage call.
        long time = System.currentTimeMillis();
        sender.sendMessage("run");
        sender.sendMessage("end (" + (System.currentTimeMillis() - time) + "ms)");
    }
}

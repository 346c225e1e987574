/*
 * Handles the permission-gated "bot" command, whose only action, "donate <player> <text>", passes
 * the name and the remaining arguments to BotService.onDonate.
 */
package net.drasavel.bungee.service.bot;

import java.util.Collection;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;

public class BotCommand extends BungeeCommand {

    public BotCommand() {
        super("bot", "drasavel.libs.command.bot");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        // Fewer than three arguments are ignored with no reply.
        if(event.getArgs().length < 3) return;
        String[] args = event.getArgs();
        String playerName = args[1];
        // Joins every argument from index 2 onward, so the donate text may contain spaces.
        String donate = event.joinArguments(2);
        if(args[0].equals("donate")) BotService.getInstance().onDonate(playerName, donate);
    }
}

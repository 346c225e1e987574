/*
 * Sends a command line to every server by publishing it on the Redis channel "broadcastcommand".
 * It then confirms to the sender with a message key and reports the command to admins via
 * BotService.
 */
package net.drasavel.bungee.command;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.bot.BotService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.api.CommandSender;

import org.springframework.stereotype.Component;

@Component
public class BroadcastCommandCommand extends BungeeCommand {

    private final BotService botService;

    public BroadcastCommandCommand(BotService botService) {
        super("broadcastcommand", "drasavel.libsbungee.command.broadcastcommand");
        this.botService = botService;
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();
        // All arguments are joined from index 0; an empty result is rejected before anything is
        // published.
        String arg = event.joinArguments(0);

        if (arg.isEmpty()) {
            event.sendBadValue(arg);
            return;
        }
        // A leading slash is stripped, so "/say hi" and "say hi" both publish "say hi".
        if (arg.startsWith("/")) {
            arg = arg.substring(1);
        }

        // The publish runs through AsyncScheduler, and the lambda needs an effectively final copy
        // of arg.
        final String finalArg = arg;
        AsyncScheduler.run(() -> {
            Redis.getJedis().publish("broadcastcommand", finalArg);
        });
        sender.sendMessage("key:команды.выполняются");
        botService.informAdmins(event.getSender().getName() + " выполнил команду " + arg + " на все сервера.");
    }
}

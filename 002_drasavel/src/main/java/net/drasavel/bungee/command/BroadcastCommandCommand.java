/*
 * Publishes a command, with any leading slash removed, on the Redis "broadcastcommand" channel and
 * announces it to staff; this class sets up no subscription of its own.
 */
package net.drasavel.bungee.command;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.bot.BotController;
import net.md_5.bungee.api.CommandSender;

import org.springframework.stereotype.Component;

@Component
public class BroadcastCommandCommand extends BungeeCommand {
    private final BotService botService;

    public BroadcastCommandCommand(
            BotService botService
    ) {
        super("broadcastcommand", "drasavel.libsbungee.command.broadcastcommand");
        this.botService = botService;
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();

        String command = event.joinArguments(0);

        // An empty joined argument string is reported via sendBadValue and nothing is published.
        if (command.isEmpty()) {
            event.sendBadValue(command);
            return;
        }

        if (command.startsWith("/")) {
            command = command.substring(1);
        }
        // An effectively final copy is needed because command is reassigned above and the lambda
        // needs a fixed value.
        String finalCommand = command;
        AsyncScheduler.run(() -> {
            Redis.getJedis().publish("broadcastcommand", finalCommand);
        });
        sender.sendMessage("key:команды.выполняются");
        // The staff notice names the sender and the slash-stripped command.
        BotController.sendStaffMessage("⚠️", event.getSender().getName() + " выполнил команду " + command + " на все сервера.", "chat.staff.admins");
    }
}

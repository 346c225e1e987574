/*
 * Runs a proxy console command on every proxy listening on the Redis "bungee-broadcastcommand"
 * channel. execute strips a leading slash, publishes the command there and reports it to staff.
 * The constructor's subscription dispatches each received message as the console.
 */
package net.drasavel.bungee.command;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.bot.BotController;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;

import org.springframework.stereotype.Component;

@Component
public class BBroadcastCommandCommand extends BungeeCommand {
    private final BotService botService;

    private static final String B_BROADCAST_COMMAND = "bbroadcastcommand";

    public BBroadcastCommandCommand(
            BotService botService
    ) {
        super("bbroadcastcommand", "drasavel.libsbungee.command.bbroadcastcommand");
        this.botService = botService;

        Redis.getJedis().subscribe((channel, message) -> {
            // Any text arriving on the channel is executed with the console as sender, whoever
            // published it.
            BungeeCord.getInstance().getPluginManager().dispatchCommand(BungeeCord.getInstance().getConsole(), message);
        }, "bungee-" + "broadcastcommand");
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();

        String command = event.joinArguments(0);

        // An empty joined argument string is rejected before anything is published.
        if (command.isEmpty()) {
            event.sendBadValue(command);
            return;
        }

        // A single leading slash is dropped, so "/alert hi" is published as "alert hi".
        if (command.startsWith("/")) {
            command = command.substring(1);
        }

        sender.sendMessage("key:команды.выполняются");

        String finalCommand = command;
        AsyncScheduler.run(() -> {
            Redis.getJedis().publish("bungee-" + "broadcastcommand", finalCommand);
        });
        // The staff notice is sent on the calling thread, not inside the scheduled publish.
        BotController.sendStaffMessage("⚠️", event.getSender().getName() + " выполнил команду " + command + " на все банги.", "chat.staff.admins");
    }
}

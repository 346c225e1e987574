/*
 * Admin command "overridemotd" that sets or clears the description override in MotdService. With
 * no arguments it prints usage. "set" joins the remaining arguments into the override text,
 * "reset" passes null, and any other first argument is reported as not found.
 */
package net.drasavel.bungee.service.motd;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;

import org.springframework.stereotype.Component;

@Component
public class OverrideMotdCommand extends BungeeCommand {
    private final MotdService motdService;

    public OverrideMotdCommand(MotdService motdService) {
        // Registers the command name together with the permission that guards it.
        super("overridemotd", "drasavel.libsbungee.command");
        this.motdService = motdService;
    }

    @Override
    public void execute(CommandEvent event) {
        if (event.size() == 0) {
            event.getSender().sendMessage("§e==========[OverrideMotd]==========\n" +
                    "§4/overridemotd set [motd текст] §7- установить текст motd\n" +
                    "§4/overridemotd reset §7- выключить замену motd, чтобы вернулось motd модуля");
            return;
        }

        if (event.has(0, "set")) {
            // Everything after "set" becomes the text, so words with spaces need no quoting.
            String motd = event.joinArguments(1);
            this.motdService.setOverrideMotd(motd);
            event.getSender().sendMessage("§aТекст '" + motd + "' установлен в качестве motd, отменить - /overridemotd reset");
            return;
        }

        if (event.has(0, "reset")) {
            // Null makes the ping handler go back to its usual description choice.
            this.motdService.setOverrideMotd(null);
            event.getSender().sendMessage("§aMotd вернуло стандартный вид.");
            return;
        }

        event.sendArgumentNotFound();
    }
}

/*
 * Toggles social spy for the sender: the "socialspy" metadata key is set when absent and removed
 * when present, with a translated message each way.
 */
package net.drasavel.bungee.command;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;

import org.springframework.stereotype.Component;

@Component
public class SocialSpyCommand extends BungeeCommand {
    public SocialSpyCommand() {
        super("socialspy", "drasavel.libsbungee.command.socialspy", "слежка_за_лс");
    }

    @Override
    public void execute(CommandEvent event) {
        Session session = event.getSession();

        // Only the key's presence counts; the stored value true is never read here.
        if(session.hasMetadata("socialspy")) {
            session.sendTranslation("слежка_за_лс_выключена");
            session.removeMetadata("socialspy");
            return;
        }
        session.sendTranslation("слежка_за_лс_включена");
        session.setMetadata("socialspy", true);
    }
}

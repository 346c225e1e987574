/*
 * Passes a player's single argument to the email-code check of the current authentication stage,
 * kept under the session's "auth" metadata key.
 */
package net.drasavel.bungee.command.auth;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.stage.EmailCodeStage;
import net.drasavel.bungee.service.player.session.stage.Stage;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Component;

@Component
public class CodeCommand extends BungeeCommand {

    public CodeCommand() {
        super("code", null);
        setRequireAuthorization(false);
        setLogs(false);
    }

    @Override
    public void execute(CommandEvent event) {

        CommandSender sender = event.getSender();
        String[] args = event.getArgs();

        event.requireSenderPlayer();

        ProxiedPlayer player = ((ProxiedPlayer) sender);
        Session session = Session.getSession(player);
        Stage demand = (Stage) session.getMetadata("auth");
        // When another stage is active, its spam handler runs instead; with no stage at all the
        // command does nothing.
        if (!(demand instanceof EmailCodeStage)) {
            if (demand != null) {
                demand.spam();
            }
            return;
        }

        // Exactly one argument is the code; none or several show the help text.
        if (args.length != 1) {
            session.sendTranslation("command.help.bungee.code");
            return;
        }

        EmailCodeStage ver = ((EmailCodeStage) demand);
        ver.check(args[0]);
    }
}

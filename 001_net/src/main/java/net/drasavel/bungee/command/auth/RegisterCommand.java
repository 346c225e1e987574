/*
 * Hands a player's chosen password and its confirmation to the RegisterStage kept in the session's
 * "auth" metadata. Sessions that are already authorized or have no stage get a notice. Any other
 * stage gets its spam handler.
 */
package net.drasavel.bungee.command.auth;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.stage.RegisterStage;
import net.drasavel.bungee.service.player.session.stage.Stage;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Component;

@Component
public class RegisterCommand extends BungeeCommand {

    public RegisterCommand() {
        super("register", null, "reg", "купышеук", "куп");
        // Available before authorization, with logging off because the arguments are passwords.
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
        // Either case leaves nothing to register, so the player is told they are authorized.
        if (demand == null || session.isAuthorized()) {
            session.sendTranslation("вы_авторизованы");
            return;
        }

        if (!(demand instanceof RegisterStage)) {
            demand.spam();
            return;
        }

        if (args.length == 0) {
            session.sendTranslation("command.help.bungee.register1");
            return;
        }

        RegisterStage register = ((RegisterStage) demand);

        // A single argument is used as its own confirmation
        if (args.length == 1) {
            register.check(args[0].toCharArray(), args[0].toCharArray());
        } else if (args.length == 2) {
            register.check(args[0].toCharArray(), args[1].toCharArray());
        }
    }

}

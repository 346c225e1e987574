/*
 * Forwards a player's password to the LoginStage kept in the session's "auth" metadata. A session
 * that is already authorized or has no stage gets a notice instead. Any other stage gets its spam
 * handler.
 */
package net.drasavel.bungee.command.auth;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.stage.LoginStage;
import net.drasavel.bungee.service.player.session.stage.Stage;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Component;

@Component
public class LoginCommand extends BungeeCommand {

    public LoginCommand() {
        super("login",  null, "l");
        setRequireAuthorization(false);
        // Usable before login, with logging off because the argument is a password.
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
        if (session.isAuthorized() || demand == null) {
            session.sendTranslation("вы_авторизованы");
            return;
        }

        if (!(demand instanceof LoginStage)) {
            demand.spam();
            return;
        }

        if (args.length == 0) {
            session.sendTranslation("command.help.bungee.login");
            return;
        }


        LoginStage login = ((LoginStage) demand);
        // Only the first argument is used; further words are ignored.
        login.check(args[0].toCharArray());

    }

}

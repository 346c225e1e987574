/*
 * Handles a player changing their own password, either while authorized or as the ChangePassStage
 * step of the session's stage flow. A "change_pass" metadata flag blocks a second request while
 * one is running. The flag is set before the change and cleared inside the change, or when the
 * request is refused. The doChange runnable saves the password. It then advances the stage, or
 * kicks a session that is unauthorized outside the stage flow, or just confirms to the player.
 */
package net.drasavel.bungee.command.auth;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.javamail.JavaMailService;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.service.player.session.stage.ChangePassStage;
import net.drasavel.bungee.service.player.session.stage.Stage;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Component;

@Component
public class ChangePasswordCommand extends BungeeCommand {

    private final SessionService sessionService;
    private final JavaMailService javaMailService;

    public ChangePasswordCommand(SessionService sessionService, JavaMailService javaMailService) {
        super("changepassword", null, "changepass", "resetpass");
        this.sessionService = sessionService;
        this.javaMailService = javaMailService;
        // Usable before login, with logging switched off because the argument is a password.
        setRequireAuthorization(false);
        setLogs(false);
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();
        String[] args = event.getArgs();
        event.requireSenderPlayer();
        // requireSenderPlayer runs before this cast, so the sender is handled as a player from
        // here on.
        Session session = Session.getSession((ProxiedPlayer) sender);

        if (session.hasMetadata("change_pass")) {
            session.sendTranslation("вы.уже.меняете.пароль");
            return;
        }

        if (args.length == 0) {
            session.sendTranslation("command.help.bungee.changepassword");
            return;
        }

        // Captured once, so the runnable later uses the stage that was current when the command
        // ran, or null if the current stage is of another kind.
        ChangePassStage changePassStage = Stage.getCurrent(session) instanceof ChangePassStage ? ((ChangePassStage) Stage.getCurrent(session)) : null;

        char[] newPass = args[0].toCharArray();
        String errorKey = sessionService.getAuthManager().isValidPassword(newPass);
        if (errorKey != null) {
            event.getSender().sendMessage("key:" + errorKey);
            return;
        }

        session.setMetadata("change_pass", true);
        Runnable doChange = () -> {
            session.removeMetadata("change_pass");

            // Saved before the authorization check, so a session left unauthorized with no change
            // stage active is kicked rather than told.
            sessionService.getAuthManager().setPassword(session, newPass);
            if (!session.isAuthorized() && changePassStage == null) {
                PlayerUtils.disconnect(session.getPendingConnection(), Message.getTranslation("пароль_изменен.kick", session.getLang()));
                return;
            }

            if (changePassStage != null) {
                changePassStage.next();
            }
            session.sendTranslation("пароль_изменен");
        };

        // Only an authorized session runs the change at once; otherwise the flag is cleared and
        // the player is told to log in first.
        if (session.isAuthorized()) {
            doChange.run();

            // If the session is no longer authorized after the change, the current time in
            // milliseconds is stored under "start_check_active".
            if (!session.isAuthorized()) {
                session.setMetadata("start_check_active", System.currentTimeMillis());
            }

            return;
        }

        session.removeMetadata("change_pass");
        session.sendTranslation("changepass.необходимо_авторизоваться");
    }
}

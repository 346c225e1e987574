/*
 * Sets or changes a player's email address. Outside authorization it works only while
 * AddEmailStage is the session's current stage. The address must pass EmailValidator, and its
 * domain name must be in the configured "allowed-domains" list. A "change_email" metadata flag
 * blocks overlapping requests, and confirmation goes through JavaMailService.setConfirm. An
 * existing address must confirm first. After the new address is confirmed, it is saved, the stage
 * advanced, and the old address notified.
 */
package net.drasavel.bungee.command.auth;

import java.util.Arrays;
import java.util.List;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.javamail.EmailValidator;
import net.drasavel.bungee.service.javamail.JavaMailService;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.service.player.session.stage.AddEmailStage;
import net.drasavel.bungee.service.player.session.stage.Stage;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Component;

@Component
public class EmailCommand extends BungeeCommand {

    private final JavaMailService javaMailService;
    private final SessionService sessionService;

    public EmailCommand(JavaMailService javaMailService, SessionService sessionService) {
        super("email", null, "addemail", "changeemail", "changemail");
        this.javaMailService = javaMailService;
        this.sessionService = sessionService;
        setRequireAuthorization(false);

        // Reads the list once at construction, with the same default as execute.
        sessionService.getConfig().getOrSet("allowed-domains", Arrays.asList("yandex", "ya", "gmail", "drasavel"));
    }

    @Override
    public void execute(CommandEvent event) {

        // Read again on each call rather than cached from the constructor.
        List<String> allowedDomains = sessionService.getConfig().getOrSet("allowed-domains", Arrays.asList("yandex", "ya", "gmail", "drasavel"));
        event.requireSenderPlayer();

        CommandSender sender = event.getSender();
        String[] args = event.getArgs();

        Session session = Session.getSession((ProxiedPlayer) sender);
        // Captured so the authorization rule and the callbacks below all use the stage current
        // when the command ran.
        AddEmailStage addEmailStage =  Stage.getCurrent(session) instanceof AddEmailStage ? ((AddEmailStage) Stage.getCurrent(session)) : null;
        if (addEmailStage == null) {
            // Outside the add-email stage the player must be authorized; inside it the check is
            // skipped.
            event.requireAuthorization();
        }

        if (session.hasMetadata("change_email")) {
            session.sendTranslation("вы.уже.меняете.почту");
            return;
        }

        if (args.length == 0) {
            session.sendTranslation("command.help.bungee.addemail");
            return;
        }

        String email = args[0];
        if (!EmailValidator.validate(email)) {
            event.sendBadValue(email);
            return;
        }

        String domain = EmailValidator.getDomainName(email);
        // The domain name from getDomainName must appear verbatim in the list; the refusal names
        // every allowed entry joined by commas.
        if (!allowedDomains.contains(domain)) {
            event.getSender().sendMessage(Message.getTranslation("недопустимый_домен_почты", event.getSenderLang(), "%allowed%", String.join(", ", allowedDomains)));
            return;
        }


        String current = session.getPlayerData().getEmail();
        // A missing email becomes empty, so the equality check and the choice of confirmation path
        // below need no null handling.
        if (current == null) current = "";

        if (current.equals(email)) {
            session.sendTranslation("у.вас.уже.эта.почта");
            return;
        }

        // The stage learns which address is being confirmed before any mail goes out.
        if (addEmailStage != null) ((AddEmailStage) addEmailStage).onStartConfirm(email);

        session.setMetadata("change_email", true);
        // Confirms the new address; its callback clears the flag, reads the old address before
        // setEmail replaces it, advances the stage if any, and mails the old address a notice with
        // the player name and connection host when one existed.
        Runnable runnable = () -> javaMailService.setConfirm(session, email, new Message("подтверждение.новой.почты"), () -> {
            session.removeMetadata("change_email");
            String old = session.getPlayerData().getEmail();
            session.setEmail(email);
            if (addEmailStage != null) {
                ((AddEmailStage) addEmailStage).next();
            }
            session.sendTranslation("почта.изменена");

            if (old != null && !old.isEmpty()) {
                javaMailService.sendMessage(
                        Message.getTranslation("ваша.почта.изменена", session.getLang()),
                        Message.getTranslation("ваша.почта.изменена.body", session.getLang(), "{player}", session.getPlayer().getName(), "%ip%", session.getPendingConnection().getAddress().getHostString()),
                        old
                );
            }
        });
        // An existing address has to confirm the change before the new one is verified
        if (!current.isEmpty()) {
            javaMailService.setConfirm(session, new Message("изменение.почты.на", "{email}", email), runnable);
        } else {
            // With no current email the new address is confirmed directly.
            runnable.run();
        }
    }

}

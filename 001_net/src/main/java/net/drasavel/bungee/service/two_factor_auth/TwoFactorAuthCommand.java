/*
 * Handles the 2fa command (aliases tfa and 2фа): enable or disable looks up asynchronously whether
 * the player already has a stored secret and asks the service to create or delete it.
 */
package net.drasavel.bungee.service.two_factor_auth;

import java.util.Arrays;
import java.util.Collection;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@ConditionalOnBean(TwoFactorAuthenticationService.class)
@Component
public class TwoFactorAuthCommand extends BungeeCommand {

    @Autowired
    private TwoFactorAuthenticationService twoFactorAuthenticationService;

    public TwoFactorAuthCommand() {
        super("2fa", null, "tfa", "2фа");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        // Both actions are offered whatever the current state or typed text.
        return Arrays.asList("enable", "disable");
    }

    @Override
    public void execute(CommandEvent event) {
        Session session = event.getSession();

        // Without an argument only the usage message is sent.
        if (event.getArgs().length == 0) {
            event.getSender().sendMessage("key:2fa_использование");
            return;
        }

        // The callback runs on the async scheduler's thread; an argument other than enable or
        // disable matches neither branch and does nothing.
        twoFactorAuthenticationService.isGoogle2FAEnabled(session, isEnable -> {
            String action = event.arg(0);

            if (action.equalsIgnoreCase("enable")) {
                if (!isEnable) {
                    twoFactorAuthenticationService.enable2FA(session);
                } else {
                    session.sendTranslation("2fa_уже_вкл");
                }
            }

            if (action.equalsIgnoreCase("disable")) {
                if (isEnable) {
                    twoFactorAuthenticationService.disable2FA(session);
                    // Clearing this flag stops the service from treating the player's chat as a
                    // confirmation code.
                    session.removeMetadata("2fa_wait_6digit_to_enable");
                } else {
                    session.sendTranslation("2fa_уже_выкл");
                }
            }
        });
    }
}

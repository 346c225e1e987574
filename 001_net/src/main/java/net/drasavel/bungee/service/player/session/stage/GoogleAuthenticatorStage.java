/*
 * Handles a second factor using a time-based authenticator code. Building the stage sets a session
 * flag saying a six-digit code is awaited, and complete clears it. check loads the player's stored
 * secret through the two-factor service callback and verifies the typed number with the
 * GoogleAuthenticator library, advancing on a match. Wrong codes are reported, and every third one
 * disconnects the player.
 */
package net.drasavel.bungee.service.player.session.stage;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Message;

public class GoogleAuthenticatorStage extends Stage {

    private int counter = 0;

    public GoogleAuthenticatorStage(Session session) {
        super(session);
        session.setMetadata("2fa_wait_6digit_to_check", true);
    }

    @Override
    public void complete() {
        getSession().sendTranslation("2fa_успешно");
        getSession().removeMetadata("2fa_wait_6digit_to_check");
        SessionService.getInstance().getPlayerLoggerService().log(
                getSession().getId(),
                getSession().getPendingConnection().getName() + ":" + getSession().getPendingConnection().getAddress().getHostString() + " прошел 2FA Google авторизацию."
        );
    }

    @Override
    public void failure() {
        getSession().sendTranslation("2fa_неверный_код");
        // The post-increment compares the old value. With counter starting at 0, the third failure
        // sees 2, resets the counter to 0 and kicks.
        if (counter++ == 2) {
            counter = 0;
            PlayerUtils.disconnect(getSession().getPendingConnection(), Message.getTranslation("кик_за_неверный_код", getSession().getLang()));
        }
    }

    @Override
    public void spam() {
        PlayerUtils.sendTitleKey(getSession(), "введите_код_2fa", 10, 10000, 10);
        getSession().sendTranslation("введите_код_2fa");
    }

    public void check(int googleCode) {
        GoogleAuthenticator gAuth = new GoogleAuthenticator();
        SessionService.getInstance().getTwoFactorAuthenticationService().get2FACode(getSession(), code -> {
            try {
                if (gAuth.authorize(code, googleCode)) {
                    next();
                } else {
                    failure();
                }
            } catch (Throwable throwable) {
                session.sendTranslation("плохой_2fa_код");
            }
        });
    }

    @Override
    public String toString() {
        return "GoogleAuthenticatorStage{" +
                "user=" + session +
                '}';
    }
}

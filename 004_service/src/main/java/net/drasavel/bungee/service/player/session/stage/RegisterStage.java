/*
 * Drives the registration step of a session: creating the stage bumps a rolling per-minute
 * registration counter, setCurrent activates it only after a multi-account check, and check
 * validates the two typed passwords before registering them in the background and advancing the
 * session.
 */
package net.drasavel.bungee.service.player.session.stage;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.EventsAuth;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;

public class RegisterStage extends Stage {

    /**
     * Field initializers run after super(session) returns, so the translation uses the session's
     * language.
     */
    private final String message = Message.getTranslation("зарегайтесь", getSession().getLang());

    public RegisterStage(Session session) {
        super(session);
        // count registrations within a rolling one-minute window
        ++EventsAuth.regInCurrentMinute;
        // Each stage schedules its own decrement; stages created at seconds 0, 20 and 40 give 3,
        // falling back to 0 by second 100, and the > 0 guard keeps it from going negative.
        AsyncScheduler.later(() -> {
            if (EventsAuth.regInCurrentMinute > 0) EventsAuth.regInCurrentMinute--;
        }, 1, TimeUnit.MINUTES);
    }

    @Override
    public void spam() {
        getSession().getPlayer().sendMessage(message);
        PlayerUtils.sendTitleKey(getSession(), "title_зарегайтесь", 10, 10000, 10);
    }

    @Override
    public void setCurrent() {
        // When the check returns false the stage is never made current and no scoreboard is sent.
        AsyncScheduler.run(() -> {
            boolean bypassAccounts = SessionService.getInstance().syncCheckMultiAccount(getSession());
            if (bypassAccounts) {
                super.setCurrent();
                AsyncScheduler.later(this::sendScoreboard, 1, TimeUnit.SECONDS);
            }
        });
    }

    @Override
    public void complete() {
        session.sendTranslation("вы.зарегались");
        SessionService.getInstance().getPlayerLoggerService().log(getSession().getId(), getSession().getPendingConnection().getName() + ":" + getSession().getPendingConnection().getAddress().getHostString() + " registered using /register." );
    }

    @Override
    public void failure() {

    }

    public void check(char[] pass, char[] passTwo) {
        // Contents are compared, not array identity.
        if (!Arrays.equals(pass, passTwo)) {
            getSession().sendTranslation("пароли_не_совпадают");
            failure();
        } else {
            // Null means the password is acceptable; otherwise the result is a translation key for
            // the problem.
            String errorKey = SessionService.getInstance().getAuthManager().isValidPassword(pass);
            if (errorKey != null) {
                getSession().sendTranslation(errorKey);
                failure();
                return;
            }

            // next() runs in the same task after registerSession, so the session advances only
            // once registration has returned.
            AsyncScheduler.run(() -> {
                SessionService.getInstance().getAuthManager().registerSession(session, pass);
                next();
            });
        }
    }


    @Override
    public String toString() {
        return "RegisterStage{" +
                "user=" + session +
                '}';
    }
}

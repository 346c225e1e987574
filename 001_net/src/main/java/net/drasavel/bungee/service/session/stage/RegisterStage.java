/*
 * Handles registration by password. The stage becomes current only if the multi-account check, run
 * as an async task, passes; the board is then requested a second later. check requires the two
 * typed passwords to match and to pass validation, then registers the session asynchronously and
 * advances. Each rejection sends its translated reason and calls failure, which does nothing here.
 */
package net.drasavel.bungee.service.session.stage;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.session.SessionService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;

public class RegisterStage extends Stage {

    private final String message;

    public RegisterStage(Session session) {
        super(session);
        this.message = Message.getTranslation("зарегайтесь", session.getLang());
    }

    @Override
    public void spam() {
        getSession().getPlayer().sendMessage(message);
        PlayerUtils.sendTitleKey(getSession(), "title_зарегайтесь", 10, 10000, 10);
    }

    @Override
    public void setCurrent() {
        AsyncScheduler.run(() -> {
            // When the check fails, setCurrent returns without making this stage current.
            if (SessionService.getInstance().syncCheckMultiAccount(getSession())) {
                super.setCurrent();
                AsyncScheduler.later(this::sendScoreboard, 1L, TimeUnit.SECONDS);
            }
        });
    }

    @Override
    public void complete() {
        session.sendTranslation("вы.зарегались");
        SessionService.getInstance().getPlayerLoggerService().log(getSession().getId(), getSession().getPendingConnection().getName() + ":" + getSession().getPendingConnection().getAddress().getHostString() + " registered using /register.");
    }

    @Override
    public void failure() {
    }

    public void check(char[] pass, char[] passTwo) {
        if (!Arrays.equals(pass, passTwo)) { //passwords do not equals
            getSession().sendTranslation("пароли_не_совпадают");
            failure();
        } else { //check valid password
            String errorKey;
            // isValidPassword returns a translation key naming the problem, or null when the
            // password is accepted.
            if ((errorKey = SessionService.getInstance().getAuthManager().isValidPassword(pass)) != null) {
                getSession().sendTranslation(errorKey);
                failure();
            } else {
                // Registration and next() run in the same async task, so the chain moves on only
                // after registerSession returns.
                AsyncScheduler.run(() -> {
                    SessionService.getInstance().getAuthManager().registerSession(session, pass);
                    next();
                });
            }
        }
    }

    @Override
    public String toString() {
        return "RegisterStage{" +
                "user=" + session +
                '}';
    }
}

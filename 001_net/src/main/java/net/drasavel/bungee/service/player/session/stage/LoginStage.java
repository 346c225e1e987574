/*
 * Handles password login. check verifies the typed password against the stored auth data through a
 * callback. On success it re-hashes old salted hashes, records whether the password is a popular
 * one, and advances. complete then builds the stages that follow: a second factor when the address
 * changed enough, then email-adding and password-change stages when needed. Only after that does
 * it let the base class move on through the done callback.
 */
package net.drasavel.bungee.service.player.session.stage;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.player.session.AuthData;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;

import org.apache.commons.lang3.StringUtils;

public class LoginStage extends Stage {

    private static final Logger log = Logger.getLogger(LoginStage.class.getName());

    private int counter = 1;

    private final AuthData authData;
    private final String message;
    /**
     * check sets this before calling next(), and complete reads it when building the following
     * chain.
     */
    private boolean needChangePassword = false;

    public LoginStage(Session session, AuthData authData) {
        super(session);
        this.authData = authData;
        this.message = Message.getTranslation("введите_пароль", session.getLang());
    }

    @Override
    public void setCurrent() {
        super.setCurrent();
        // The board is requested one second after the stage becomes current, through the base
        // sendScoreboard Redis publish.
        AsyncScheduler.later(this::sendScoreboard, 1L, TimeUnit.SECONDS);
    }

    @Override
    public void spam() {
        PlayerUtils.sendTitleKey(getSession(), "title_введите_пароль", 10, 10000, 10);
        getSession().getPlayer().sendMessage(message);
    }

    @Override
    public void complete(Runnable done) {
        Session session = getSession();

        session.sendTranslation("вход_выполнен");
        SessionService.getInstance().getPlayerLoggerService().log(session.getId(), session.getPendingConnection().getName() + ":" + session.getPendingConnection().getAddress().getHostString() + " залогинился командой /login.");

        BotPlayer botPlayer = SessionService.getInstance().getBotService().getBotPlayerById(session.getId());

        // done runs only after both the 2FA lookup and the asynchronous email check have finished,
        // so the base next() picks the following stage only once the chain is built.
        SessionService.getInstance().getTwoFactorAuthenticationService().isGoogle2FAEnabled(session, isEnable -> {
            // When a code is needed, the priority is: the VK bot if its vk2fa property is on, else
            // the authenticator if it is enabled, else email when one is stored. With none of
            // these, no extra stage is added.
            if (isNeedCode(authData.getLastIp(), getSession().getPlayer().getAddress().getHostString())) {
                if (botPlayer != null && botPlayer.getProperties().get("vk2fa", false)) {
                    setNext(new VKBotStage(session));
                } else if (isEnable) {
                    setNext(new GoogleAuthenticatorStage(session));
                } else if (StringUtils.isNotBlank(session.getPlayerData().getEmail())) {
                    setNext(new EmailCodeStage(session));
                }
            }

            AsyncScheduler.run(() -> {
                // setLast appends after any second-factor stage, giving the order: code, then add
                // email, then change password.
                if (SessionService.getInstance().isNeedAddEmail(session)) {
                    setLast(new AddEmailStage(session));
                }
                if (needChangePassword) {
                    setLast(new ChangePassStage(session));
                }
                done.run();
            });
        });
    }

    @Override
    public void failure() {
        getSession().sendTranslation("пароль_неверный");
        // With counter starting at 1, the first failure returns 1 and the second returns 2. That
        // shows the reset hint and sets the counter to 0, so the hint returns on the fifth, eighth
        // and later failures.
        if (counter++ == 2) {
            counter = 0;
            getSession().sendTranslation("подсказка_сброс_пароля");
        }
    }

    public void check(final char[] password) {
        authData.checkPassword(password, result -> {
            if (result) {
                if (authData.hasSalt()) {
                    log.info("У игрока " + session.getName() + " обнаружен старый формат хеша пароля, перехешируем.");
                    SessionService.getInstance().getAuthManager().setPassword(session, password);
                }
                needChangePassword = SessionService.getInstance().getAuthManager().isPopularPassword(password);
                next();
            } else {
                failure();
            }
        });
    }

    // A code is needed when the first three octets of the address changed,
    // or when an address that is not IPv4 differs at all
    private boolean isNeedCode(String lastIp, String currentIp) {
        if (lastIp == null || currentIp == null) {
            return true;
        }
        try {
            String[] lastIpData = lastIp.split("\\.");
            String[] currentIpData = currentIp.split("\\.");

            // An address with fewer than three dot-separated parts, such as an IPv6 one, needs a
            // code unless it matches exactly.
            if (lastIpData.length < 3 || currentIpData.length < 3) {
                return !lastIp.equals(currentIp);
            }

            if (!(lastIpData[0].equals(currentIpData[0]) &&
                    lastIpData[1].equals(currentIpData[1]) &&
                    lastIpData[2].equals(currentIpData[2]))) {
                return true;
            }
            return false;
        } catch (Exception e) {
            log.severe("Ошибка сравнения айпи " + lastIp + " и " + currentIp);
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public String toString() {
        return "LoginStage{" +
                "user=" + session +
                '}';
    }
}

/*
 * Handles a second factor by email. A random key is generated once, when the stage is built, and
 * is mailed to the player's stored address when the stage becomes current. check compares the
 * typed code with that key and either advances or counts a failure. Every third failure logs the
 * attempt and disconnects the player.
 */
package net.drasavel.bungee.service.player.session.stage;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.javamail.JavaMailService;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Message;

import org.apache.commons.lang3.StringUtils;

public class EmailCodeStage extends Stage {

    private String message;
    private String code;
    private int counter;

    public EmailCodeStage(Session session) {
        super(session);
        // A player with a blank or missing email cannot use this stage, so the constructor throws.
        if (!StringUtils.isNotBlank(session.getPlayerData().getEmail())) {
            throw new IllegalStateException("у игрока " + session.getName() + " нет почты");
        }
        this.message = Message.getTranslation("введите_код_отправленный_на_email", session.getLang(), "{email}", JavaMailService.getDisplayEmail(session.getPlayerData().getEmail()));
        this.code = JavaMailService.generateRandomKey();
    }

    @Override
    public void setCurrent() {
        super.setCurrent();
        // The mail template gets the code, the player's name and the connecting host address as
        // placeholders. The mail is sent on each setCurrent call, always carrying the same code.
        SessionService.getInstance().getJavaMailService().sendMessage(
                Message.getTranslation("email_code.subject", session.getLang()),
                Message.getTranslation("email_code.text", session.getLang(),
                        "%code%", code,
                        "{name}", session.getName(),
                        "%ip%", session.getPendingConnection().getAddress().getHostString()),
                session.getPlayerData().getEmail()
        );
    }

    @Override
    public void spam() {
        PlayerUtils.sendTitleKey(getSession(), "title_введите_код_с_почты", 10, 10000, 10);
        getSession().getPlayer().sendMessage(message);
    }

    @Override
    public void complete() {
        getSession().sendTranslation("код_введен_успешно");
        SessionService.getInstance().getPlayerLoggerService().log(getSession().getId(), getSession().getPendingConnection().getName() + ":" + getSession().getPendingConnection().getAddress().getHostString() + " entered mail code");
    }

    @Override
    public void failure() {
        getSession().sendTranslation("код_неверный");
        counter++;
        // counter goes 1, 2, 3 on successive wrong codes. At 3 it is reset to 0 before the kick,
        // so the count starts again from zero.
        if (counter == 3) {
            counter = 0;
            SessionService.getInstance().getPlayerLoggerService().log(getSession().getId(), getSession().getPendingConnection().getName() + ":" + getSession().getPendingConnection().getAddress().getHostString() + " entered incorrect mail code");
            getPlayer().disconnect(Message.getTranslation("кик_за_неверный_код", getSession().getLang()));
        }
    }

    public void check(String code) {
        // The comparison ignores case, so a key typed in different letter case still matches.
        if (this.code.equalsIgnoreCase(code)) {
            next();
        } else {
            failure();
        }
    }

    @Override
    public String toString() {
        return "EmailCodeStage{" +
                "user=" + session +
                '}';
    }
}

/*
 * A verification stage that marks the session with the "vkbot_check" flag and asks the bot service
 * to send a code as soon as it is built. Codes typed by the player arrive through check: a match
 * moves the session on and clears the stored code, and a mismatch goes through failure. On the
 * third failure the stored code is cleared and the player is disconnected. complete removes the
 * flag and writes a log line with the player's name and host.
 */
package net.drasavel.bungee.service.player.session.stage;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Message;

public class VKBotStage extends Stage {

    /**
     * Counts wrong codes for this stage; it goes back to 0 when the limit is reached.
     */
    private int counter = 0;

    public VKBotStage(Session session) {
        super(session);

        session.setMetadata("vkbot_check", true);
        SessionService.getInstance().getBotService().sendCode(getSession());
    }

    @Override
    public void complete() {
        getSession().sendTranslation("botauth_успешно");
        getSession().removeMetadata("vkbot_check");

        SessionService.getInstance().getPlayerLoggerService().log(getSession().getId(), getSession().getPendingConnection().getName() + ":" + getSession().getPendingConnection().getAddress().getHostString() + " прошел авторизацию по VK боту.");
    }

    @Override
    public void failure() {
        getSession().sendTranslation("botauth_неверный_код");
        // The post-increment compares the old value, so failures one and two see 0 and 1, and the
        // third sees 2 and triggers the kick.
        if (counter++ == 2) {
            counter = 0;

            SessionService.getInstance().getBotService().clearCode(getSession());
            PlayerUtils.disconnect(getSession().getPendingConnection(), Message.getTranslation("кик_за_неверный_код", getSession().getLang()));
        }
    }

    @Override
    public void spam() {
        PlayerUtils.sendTitleKey(getSession(), "введите_код_из_вк", 10, 10000, 10);
        getSession().sendTranslation("введите_код_из_вк");
    }

    public void check(int code) {
        // The int is boxed before equals, so the match depends on getCode returning an Integer
        // with the same value.
        if (SessionService.getInstance().getBotService().getCode(getSession()).equals(code)) {
            next();

            SessionService.getInstance().getBotService().clearCode(getSession());
        } else failure();
    }

    @Override
    public String toString() {
        return "VKBotStage{" +
                "user=" + session +
                '}';
    }

}

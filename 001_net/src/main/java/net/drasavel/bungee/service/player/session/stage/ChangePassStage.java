/*
 * Repeatedly asks the player to change the password, holding the prompt and title key in fields
 * that spam reads on each call. onStartConfirm replaces them with a prompt to enter the code
 * mailed to the given address and shows the new title immediately.
 */
package net.drasavel.bungee.service.player.session.stage;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.javamail.JavaMailService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Message;

public class ChangePassStage extends Stage {

    private String message;
    private String titleKey;

    public ChangePassStage(Session session) {
        super(session);
        message = Message.getTranslation("смените_пароль", session.getLang());
        titleKey = "title_смените_пароль";
    }

    @Override
    public void spam() {
        PlayerUtils.sendTitleKey(getSession(), titleKey, 10, 10000, 10);
        getSession().getPlayer().sendMessage(message);
    }

    @Override
    public void complete() {
    }

    @Override
    public void failure() {
    }

    @Override
    public String toString() {
        return "ChangePassStage{" +
                "user=" + session +
                '}';
    }

    /**
     * This changes the fields that spam reads, so later repeats show the code prompt instead of
     * the change-password one.
     */
    public void onStartConfirm(String email) {
        message = Message.getTranslation("добавление_почты_введите_код_отправленный_на_email", session.getLang(), "{email}", JavaMailService.getDisplayEmail(email));
        titleKey = "title_смена_пароля";
        PlayerUtils.sendTitleKey(getSession(), titleKey, 10, 10000, 10);
    }
}

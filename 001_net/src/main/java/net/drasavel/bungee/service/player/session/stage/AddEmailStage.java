/*
 * Prompts a player who has no email yet to enter one, and then to enter the confirmation code sent
 * to it. The prompt text and title key are held in fields, so each repeated spam call shows
 * whichever prompt is current. onStartConfirm swaps both fields and shows the new title at once.
 * complete and failure do nothing here.
 */
package net.drasavel.bungee.service.player.session.stage;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.javamail.JavaMailService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.Message;

import org.apache.commons.lang3.StringUtils;

public class AddEmailStage extends Stage {

    private String message;
    private String titleKey;

    public AddEmailStage(Session session) {
        super(session);
        // The constructor throws when the player already has a non-blank email, so callers must
        // check before building this stage.
        if (StringUtils.isNotBlank(session.getPlayerData().getEmail())) {
            throw new IllegalStateException("у игрока " + session.getName() + " уже есть почта");
        }
        message = Message.getTranslation("введите_почту", session.getLang());
        titleKey = "title_введите_почту";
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
        return "AddEmailStage{" +
                "user=" + session +
                '}';
    }

    public void onStartConfirm(String email) {
        message = Message.getTranslation("добавление_почты_введите_код_отправленный_на_email", session.getLang(), "{email}", JavaMailService.getDisplayEmail(email));
        titleKey = "title_подтвердите_почту";
        PlayerUtils.sendTitleKey(getSession(), titleKey, 10, 10000, 10);
    }
}

/*
 * Lets a player choose between login by licence and login by password. The choice menu is
 * requested by publishing the player's name and language on a Redis channel. This happens on
 * construction, on every spam, and again one second after the stage becomes current. select ends
 * the stage either by kicking the player or by chaining a registration stage and advancing.
 */
package net.drasavel.bungee.service.player.session.stage;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ChoseAuthMethodStage extends Stage {

    private static final Logger log = Logger.getLogger(ChoseAuthMethodStage.class.getName());

    public ChoseAuthMethodStage(Session session) {
        super(session);
        newGui();
    }

    private void newGui() {
        ProxiedPlayer player = getPlayer();
        // Nothing is published unless the player is on a backend server. The message is the name
        // and the lower-cased language name joined by the ☭ separator.
        if (player != null && player.getServer() != null) {
            AsyncScheduler.run(() -> Redis.getJedis().publish("auth.chose_registration.in", getPlayer().getName() + "☭"
                    + getSession().getLang().getName().toLowerCase()));
        }
    }

    @Override
    public void spam() {
        newGui();
    }

    @Override
    public void setCurrent() {
        super.setCurrent();
        AsyncScheduler.later(this::newGui, 1L, TimeUnit.SECONDS);
    }

    public void select(boolean premiumEnable) {
        if (premiumEnable) {

            log.info(session.getName() + " выбрал вход по лицензии.");
            getPlayer().disconnect(new TextComponent(Message.getTranslation("проверка_лицензии_перезайдите", getSession().getLang())));
        } else {
            // setNext places registration directly after this stage, so next() makes it the
            // current one.
            setNext(new RegisterStage(getSession()));
            next();
            log.info(session.getName() + " выбрал вход по паролю.");
        }
    }

    @Override
    public void complete() {
    }

    @Override
    public void failure() {
    }

    @Override
    public String toString() {
        return "ChoseAuthMethodStage{" +
                "user=" + session +
                '}';
    }
}

/*
 * Base class for a linked chain of authorization stages kept per session. setCurrent stores the
 * current stage in session metadata under "auth" and shows its prompt through spam when the player
 * is online. next clears the screen and runs the completion hooks. It then makes the following
 * stage current or, at the end of the chain, removes the metadata and starts authorization
 * asynchronously.
 */
package net.drasavel.bungee.service.player.session.stage;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.SessionService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public abstract class Stage {

    private static final Logger log = Logger.getLogger(Stage.class.getName());

    protected Session session;
    private Stage next;

    public Stage(Session session) {
        this.session = session;
    }

    public void spam() {
    }

    public void complete() {
    }

    /**
     * Subclasses that must finish asynchronous work before the chain moves on override this and
     * call done themselves. The default continues at once.
     */
    public void complete(Runnable done) {
        done.run();
    }

    public void failure() {
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void next() {
        ProxiedPlayer player = getPlayer();

        if (player != null) {
            // Twenty blank lines plus an empty title push the previous prompt out of the chat and
            // title area.
            player.sendMessage("\n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n \n");
            PlayerUtils.sendTitle(player, "", "", 10, 10, 10);
        }

        // Both hooks run: the plain one first, then the callback one, which carries the
        // transition.
        complete();

        complete(() -> {
            if (next == null) {
                session.removeMetadata("auth");
                AsyncScheduler.run(() -> {
                    SessionService.getInstance().getAuthManager().authorization(session);
                });
            } else {
                next.setCurrent();
            }

            // This runs in both branches, so the timestamp is refreshed on every transition,
            // including the end of the chain.
            session.setMetadata("start_check_active", System.currentTimeMillis());
        });
    }

    public void setCurrent() {
        log.info("Ставим игроку " + session.getName() + " стадию авторизации: " + this);
        session.setMetadata("auth", this);
        if (session.getPlayer() != null) {
            spam();
        }
    }

    public static Stage getCurrent(Session session) {
        return (Stage) session.getMetadata("auth");
    }

    public Stage getNext() {
        return next;
    }

    public void setNext(Stage next) {
        // Example: with A→B, A.setNext(C) gives A→C→B, because the old successor is appended to
        // the end of the new stage's chain.
        Stage previously = this.next;
        this.next = next;
        if (previously != null) {
            next.setLast(previously);
        }
    }

    public void setLast(Stage last) {
        Stage currentLast;
        // walk to the end of the chain
        for (currentLast = this; currentLast.next != null; currentLast = currentLast.next) ;
        currentLast.next = last;
    }

    public ProxiedPlayer getPlayer() {
        return session.getPlayer();
    }

    protected void sendScoreboard() {
        AsyncScheduler.run(() -> {
            Redis.getJedis().publish("auth.send_board", getSession().getName() + "☭" + getSession().getLang().getName());
        });

    }

    @Override
    public String toString() {
        return "Stage{" +
                "user=" + session +
                '}';
    }
}

package net.drasavel.bungee.service.statistics.analyzer;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.api.plugin.Event;

/**
 * Соединение игрока закрыто (любое: вышел, кикнут, вход отменён).
 * Вызывается из {@link HookDisconnect} после обработки выхода самим прокси.
 */
public class SessionCloseEvent extends Event {

    /**
     * Set once in the constructor. The event carries no other state and is not cancellable.
     */
    private final Session session;

    public SessionCloseEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}

package net.drasavel.bungee.api;

import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Event;

/**
 * Вызывается после авторизации.<br>
 * <b><i>Внимание</i></b>, в этом евенте {@link Session#getPlayer()} может быть <b>null</b>, нужно это проверять!
 */
public class SessionPostAuthorizationEvent extends Event {

    private final Session session;

    public SessionPostAuthorizationEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    /**
     * The connection is set at session construction, so this works even when getPlayer() is still
     * null.
     */
    public PendingConnection getConnection(){
        return session.getPendingConnection();
    }
}

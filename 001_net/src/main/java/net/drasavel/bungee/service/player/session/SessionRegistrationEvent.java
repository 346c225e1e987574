/*
 * A plugin event that carries one Session and exposes that session's pending connection, read
 * through the session on each call rather than stored separately.
 */
package net.drasavel.bungee.service.player.session;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Event;

public class SessionRegistrationEvent extends Event {

    private final Session session;

    public SessionRegistrationEvent(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public PendingConnection getConnection() {
        return session.getPendingConnection();
    }

}

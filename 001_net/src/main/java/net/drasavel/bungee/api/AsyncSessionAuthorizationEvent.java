/*
 * Event carrying a player's Session and the lobby server chosen for them when the session is
 * authorized. Listeners can replace the lobby through setLobby, where Lombok's @NonNull rejects
 * null. The hand-written constructor has no such check, and getConnection delegates to the
 * session.
 */
package net.drasavel.bungee.api;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Event;

/**
 * Оповещение об авторизации сессии игрока.
 * Событие асинхронное.
 */
public class AsyncSessionAuthorizationEvent extends Event {

    private final Session session;

    @Getter
    @Setter
    @NonNull
    private ServerInfo lobby;

    public AsyncSessionAuthorizationEvent(Session session, ServerInfo lobby) {
        this.lobby = lobby;
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    public PendingConnection getConnection() {
        return this.session.getPendingConnection();
    }

}

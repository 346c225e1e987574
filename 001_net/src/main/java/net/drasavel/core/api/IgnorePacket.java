/*
 * Change to a player's ignore list carried as JSON through one Gson type adapter shared by all
 * instances. asJSON writes the session id, target player ids and action. fromJSON parses them
 * back, and on any parse error it logs the input and returns null instead of throwing.
 */
package net.drasavel.core.api;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.util.Collection;
import java.util.logging.Logger;

/**
 * Пакет изменения списка игнора, передаётся в виде JSON
 */
public class IgnorePacket {
    private static final Logger log = Logger.getLogger(IgnorePacket.class.getName());

    private final static Gson gson = new Gson();
    /**
     * Gson fills fields reflectively without calling the constructor, so fields missing from the
     * JSON keep Java defaults, e.g. sessionId becomes 0.
     */
    private static final TypeAdapter<IgnorePacket> ignoreAdapter = gson.getAdapter(IgnorePacket.class);

    /**
     * ID сессии для определения пакетов на данном сервере
     */
    private int sessionId;

    /**
     * Список игроков, с которыми производится действие
     */
    private Collection<Integer> players;

    private IgnoreAction ignoreAction;

    public String asJSON() {
        return ignoreAdapter.toJson(this);
    }

    public static IgnorePacket fromJSON(String json) {
        try {
            // Callers must check for null, since malformed input never propagates as an exception.
            return ignoreAdapter.fromJson(json);
        } catch (Exception e) {
            log.warning(String.format("Ошибка десериализации пакета игнора, схема: %s", json));
            e.printStackTrace();
            return null;
        }
    }

    public int getSessionId() {
        return sessionId;
    }

    public Collection<Integer> getPlayers() {
        return players;
    }

    public IgnoreAction getIgnoreAction() {
        return ignoreAction;
    }

    @Override
    public String toString() {
        return "IgnorePacket(sessionId=" + this.getSessionId() + ", players=" + this.getPlayers() + ", ignoreAction=" + this.getIgnoreAction() + ")";
    }

    public IgnorePacket(int sessionId, Collection<Integer> players, IgnoreAction ignoreAction) {
        this.sessionId = sessionId;
        this.players = players;
        this.ignoreAction = ignoreAction;
    }
}

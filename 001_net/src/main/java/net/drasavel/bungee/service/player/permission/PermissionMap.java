/*
 * Holds permission nodes paired with values and returns the value of the first node that a proxy
 * player, player id or session holds. Lookups scan from the most recently added node, so later
 * puts take precedence.
 */
package net.drasavel.bungee.service.player.permission;

import java.util.LinkedList;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.PermissionService;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class PermissionMap<V> {

    private final LinkedList<Pair<String, V>> data = new LinkedList<>();

    public void put(String perm, V object) {
        // Example: after put("a",1) and put("b",2), a player holding both nodes gets 2, and a
        // player holding only "a" gets 1.
        data.addFirst(new ImmutablePair<>(perm, object));
    }

    /**
     * Returns null when no node matches; this overload has no default.
     */
    public V get(ProxiedPlayer player) {
        Pair<String, V> e = data.stream().filter(el -> player.hasPermission(el.getKey())).findFirst().orElse(null);
        return e == null ? null : e.getValue();
    }

    public V get(PermissionService permissionService, int playerId, V def) {
        // An id of -1 returns null rather than def.
        if (playerId == -1) {
            return null;
        }

        Pair<String, V> e = data.stream().filter(el -> permissionService.hasPermission(playerId, el.getKey())).findFirst().orElse(null);
        return e == null ? def : e.getValue();
    }

    public void clear() {
        data.clear();
    }

    public V get(Session session, V def) {
        Pair<String, V> e = data.stream().filter(el -> session.hasPermission(el.getKey())).findFirst().orElse(null);
        return e == null ? def : e.getValue();
    }
}

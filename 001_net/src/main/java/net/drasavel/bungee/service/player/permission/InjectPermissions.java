/*
 * Exposes a player's cached permissions as a read-only collection. contains asks the current
 * CachedPermissionPlayer, while iteration and size see only entries whose value is true.
 */
package net.drasavel.bungee.service.player.permission;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import net.drasavel.core.service.permission.CachedPermissionPlayer;

/**
 * Права игрока на прокси: проверка права идет через права игрока из базы
 */
class InjectPermissions extends AbstractCollection<String> {
    /**
     * Volatile so that a holder swapped in by setPermissionPlayer is seen by later checks on other
     * threads.
     */
    private volatile CachedPermissionPlayer permissionPlayer;

    InjectPermissions(CachedPermissionPlayer permissionPlayer) {
        this.permissionPlayer = permissionPlayer;
    }

    void setPermissionPlayer(CachedPermissionPlayer permissionPlayer) {
        this.permissionPlayer = permissionPlayer;
    }

    @Override
    public boolean contains(Object permission) {
        return permission instanceof String && permissionPlayer.hasPermission((String) permission);
    }

    @Override
    public boolean add(String permission) {
        // Additions are refused, so the contents come only from the cached permission data.
        return false;
    }

    @Override
    public Iterator<String> iterator() {
        // Builds a fresh list, so changes to the permission map after this call do not affect the
        // returned iterator.
        return permissionPlayer.getPermissions().entrySet().stream()
                .filter(Map.Entry::getValue)
                .map(entry -> entry.getKey().getName())
                .collect(Collectors.toList())
                .iterator();
    }

    @Override
    public int size() {
        return (int) permissionPlayer.getPermissions().values().stream().filter(Boolean::booleanValue).count();
    }
}

/*
 * Per-player permission state: direct permissions, groups, an ordered rule list and a memo of
 * answers. hasPermission uses only the rule list and the memo; the rest is exposed through
 * getters.
 */
package net.drasavel.core.service.permission;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

public class CachedPermissionPlayer {
    private static final Logger log = Logger.getLogger(CachedPermissionPlayer.class.getName());
    private final Map<Permission, Boolean> permissions = new LinkedHashMap<>(16, 0.75f, true);
    private final SortedSet<CachedPermissionGroup> groups = new TreeSet<>();
    private final LinkedList<Map.Entry<Permission, Boolean>> calculatedPermissions = new LinkedList<>();
    private final HashMap<String, Boolean> cache = new HashMap<>();
    private final int playerId;

    public CachedPermissionPlayer(int playerId) {
        this.playerId = playerId;
    }

    public boolean hasPermission(String permission) {
        if (permission == null) {
            return true;
        }

        // Answers are memoized per exact string. Nothing in this class clears the map returned by
        // getCache(), so later changes to the rule list are not seen for strings already checked.
        Boolean calculateResult = cache.get(permission);
        if (calculateResult != null) {
            return calculateResult;
        }

        boolean result = false;
        String[] data = permission.split("\\.");
        // The string is split on dots (a.b.c becomes a, b, c), and the first rule in list order
        // that matches decides. With no match the answer is false.
        for (Map.Entry<Permission, Boolean> entry : this.calculatedPermissions) {
            if (entry.getKey().has(data)) {
                result = entry.getValue();
                break;
            }
        }
        cache.put(permission, result);
        return result;
    }

    public Map<Permission, Boolean> getPermissions() {
        return permissions;
    }

    public SortedSet<CachedPermissionGroup> getGroups() {
        return groups;
    }

    public LinkedList<Map.Entry<Permission, Boolean>> getCalculatedPermissions() {
        return calculatedPermissions;
    }

    public HashMap<String, Boolean> getCache() {
        return cache;
    }

    public int getPlayerId() {
        return playerId;
    }
}

/*
 * In-memory permission group holding its own permission map plus the groups it inherits, kept as a
 * sorted set. compareTo defines that order, and both collections are returned live for callers to
 * fill.
 */
package net.drasavel.core.service.permission;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class CachedPermissionGroup implements Comparable<CachedPermissionGroup> {
    private static final Logger log = Logger.getLogger(CachedPermissionGroup.class.getName());
    /**
     * Access-ordered map: each get or put moves the entry to the end, so iteration order follows
     * recent use, not insertion.
     */
    private final Map<Permission, Boolean> permissions = new LinkedHashMap<>(16, 0.75f, true);
    private final int id;
    private final String name;
    private final boolean isDefault;
    private final int priority;
    private final SortedSet<CachedPermissionGroup> inheritances = new TreeSet<>();

    public CachedPermissionGroup(int id, String name, boolean isDefault, int priority) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
        this.priority = priority;
    }

    @Override
    public int compareTo(@NotNull CachedPermissionGroup o) {
        // Sorts by ascending priority, then by id: priority 10 id 3 comes before priority 10 id 5,
        // which comes before priority 20 id 1. Two groups equal in both count as one in a TreeSet,
        // so the second is not added.
        if (getPriority() == o.getPriority()) {
            return Integer.compare(getId(), o.getId());
        }
        return Integer.compare(getPriority(), o.getPriority());
    }

    public Map<Permission, Boolean> getPermissions() {
        return permissions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public int getPriority() {
        return priority;
    }

    public SortedSet<CachedPermissionGroup> getInheritances() {
        return inheritances;
    }

    @Override
    public String toString() {
        return "CachedPermissionGroup(permissions=" + getPermissions() + ", id=" + getId() + ", name=" + getName() + ", isDefault=" + isDefault() + ", priority=" + getPriority() + ", inheritances=" + getInheritances() + ")";
    }
}

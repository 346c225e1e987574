/*
 * Declares permission and group operations in two families. Those keyed by player id declare
 * PlayerNotFoundException, and those keyed by group name declare PermissionGroupNotFoundException;
 * addGroup declares both because it takes a player and a group. Group creation, deletion, lookup
 * and listing declare no checked exceptions. A cache pair lets callers preload entries for many
 * players and drop one player's entry.
 */
package net.drasavel.core.api;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Servant for the caching of permissions.
 */
public interface PermissionService {

    boolean hasPermission(int playerId, String permission) throws PlayerNotFoundException;

    Set<PermissionGroup> getGroups(int playerId) throws PlayerNotFoundException;

    Set<String> getGroupsNames(int playerId) throws PlayerNotFoundException;

    List<PermissionGroup> getAllGroups();

    List<PermissionGroup> getInheritanceGroups(String groupName)
            throws PermissionGroupNotFoundException;

    /**
     * The addGroup overloads differ only in the end of membership they take: none, an absolute
     * LocalDateTime, or a duration counted in a ChronoUnit, such as ChronoUnit.DAYS and 30.
     */
    boolean addGroup(int playerId, String groupName)
            throws PlayerNotFoundException, PermissionGroupNotFoundException;

    boolean addGroup(int playerId, String groupName, LocalDateTime endDate)
            throws PlayerNotFoundException, PermissionGroupNotFoundException;

    boolean addGroup(int playerId, String groupName, ChronoUnit unit, long duration)
            throws PlayerNotFoundException, PermissionGroupNotFoundException;

    /**
     * Takes a player and a group, unlike removeGroup(String) further down, which takes only a
     * group name.
     */
    boolean removeGroup(int playerId, String groupName) throws PlayerNotFoundException;

    boolean setPermission(int playerId, String permission, boolean value)
            throws PlayerNotFoundException;

    /**
     * Same as the three-argument setPermission, plus an end date.
     */
    boolean setPermission(int playerId, String permission, boolean value, LocalDateTime endDate)
            throws PlayerNotFoundException;

    boolean removePermission(int playerId, String permission) throws PlayerNotFoundException;

    List<Integer> getPlayerIds(String groupName) throws PermissionGroupNotFoundException;

    List<String> getKnownPermissions();

    Map<String, Boolean> getPermissions(int playerId) throws PlayerNotFoundException;

    Map<String, Boolean> getPermissions(String groupName) throws PermissionGroupNotFoundException;

    boolean createGroup(String groupName, boolean isDefault);

    boolean removeGroup(String groupName);

    PermissionGroup getGroup(String name);

    boolean setPriority(String groupName, int priority) throws PermissionGroupNotFoundException;

    boolean addInheritanceGroup(String groupName, String group)
            throws PermissionGroupNotFoundException;

    boolean removeInheritanceGroup(String groupName, String group)
            throws PermissionGroupNotFoundException;

    boolean setPermissions(String groupName, Map<String, Boolean> permissions)
            throws PermissionGroupNotFoundException;

    boolean setPermission(String groupName, String permission, boolean value)
            throws PermissionGroupNotFoundException;

    boolean removePermission(String groupName, String permission)
            throws PermissionGroupNotFoundException;

    /**
     * Preload permissions cache based on list of player id.
     *
     * @param playerIds list of player ids
     */
    void preloadCache(Collection<Integer> playerIds);

    /**
     * Counterpart of preloadCache for a single player id.
     */
    void removeCache(int playerId);
}

/*
 * Lookup contract for backend servers by name or numeric id, with live status looked up separately
 * by name. The default methods build only on these lookups. The auth server is found by name
 * prefix, and global online sums the player lists from the statuses. The deprecated group helpers
 * filter all servers by group membership.
 */
package net.drasavel.core.api;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import net.drasavel.core.service.bukkitserver.BukkitServerGroup;

import org.jetbrains.annotations.Nullable;

public interface BukkitServerService {
    @Nullable
    BukkitServer getServer(String name);

    @Nullable
    BukkitServer getServer(int id);

    Collection<BukkitServer> getServers();

    @Nullable
    BukkitServerStatus getStatus(String name);

    BukkitServer getHub();

    default BukkitServer getAuth() {
        // Takes the first match in getServers iteration order and throws when no name starts with
        // "auth", so this never returns null.
        return getServers().stream().filter(server -> server.getName().startsWith("auth")).findFirst()
                .orElseThrow(() -> new NoSuchElementException("не найден сервер авторизации"));
    }

    default int getGlobalOnline() {
        return getServers().stream().mapToInt(server -> {
            BukkitServerStatus status = getStatus(server.getName());
            // A server without status counts as zero, e.g. statuses listing 3 and 5 names plus one
            // missing status give 8.
            return status == null ? 0 : status.getOnlineNames().size();
        }).sum();
    }

    @Deprecated
    default List<BukkitServer> getServers(String groupName) {
        BukkitServerGroup serverGroup = getGroup(groupName);
        // An unknown group yields an empty list rather than null.
        if (serverGroup == null) {
            return Collections.emptyList();
        }
        return getServers().stream()
                .filter(server -> serverGroup.hasServer(server.getName()))
                .collect(Collectors.toList());
    }

    @Deprecated
    Collection<BukkitServerGroup> getGroups();

    @Deprecated
    BukkitServerGroup getGroup(String groupName);

    /**
     * Возвращает сервер с таким именем или один сервер из группы с таким именем
     */
    @Deprecated
    @Nullable
    default BukkitServer getByNameOrGroup(String nameOrGroup) {
        // An exact server name wins over a group of the same name. For a group, the first server
        // in getServers order that the group contains is returned; otherwise the result is null.
        BukkitServer result = getServer(nameOrGroup);
        if (result != null) {
            return result;
        }
        BukkitServerGroup group = getGroup(nameOrGroup);
        if (group != null) {
            result = Iterables.getFirst(getServers(group.getName()), null);
        }
        return result;
    }
}

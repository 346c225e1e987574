/*
 * Lookup contract for proxy servers by name or id, with status by name; single lookups may return
 * null.
 */
package net.drasavel.core.api;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public interface BungeeServerService {

    @Nullable
    BungeeServer getServer(String name);

    @Nullable
    BungeeServer getServer(int id);

    Collection<BungeeServer> getServers();

    @Nullable
    BungeeServerStatus getStatus(String name);
}

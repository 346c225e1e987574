/*
 * Chooses the least-loaded server among candidates by asking the status service for each server's
 * list of online names.
 */
package net.drasavel.bungee.service.minigame;

import java.util.Collection;

import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;

public class DefaultGameServerBalancer implements GameServerBalancer {
    private final BukkitServerService serverService;

    public DefaultGameServerBalancer(BukkitServerService serverService) {
        this.serverService = serverService;
    }

    @Override
    public GameServer get(Collection<GameServer> gameServers) {
        // Null is returned when the collection is empty or no candidate has a status.
        GameServer min = null;
        int minOnline = 0;
        for (GameServer server : gameServers) {
            BukkitServerStatus status = serverService.getStatus(server.getName());
            if (status != null) {
                int online = status.getOnlineNames().size();
                // Strict less-than keeps the earlier server on ties: online counts 3, 1, 1 select
                // the second server.
                if (min == null || online < minOnline) {
                    min = server;
                    minOnline = online;
                }
            }
        }
        return min;
    }
}

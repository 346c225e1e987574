/*
 * Picks a hub from the hub_all servers, preferring the hub with the fewest online names among
 * those that have a cached status, and falling back to a random hub when none has one.
 */
package net.drasavel.core.service.bukkitserver;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;

import org.apache.commons.lang3.RandomUtils;

public class DefaultHubBalancer implements HubBalancer {

    private final BukkitServerService serverService;

    public DefaultHubBalancer(BukkitServerService serverService) {
        this.serverService = serverService;
    }

    @Override
    public BukkitServer getHub() {
        List<BukkitServer> hubs = serverService.getServers("hub_all");
        if (hubs.isEmpty()) {
            throw new IllegalStateException("нет ни одного хаба");
        }
        // A single hub is returned even when it has no status.
        if (hubs.size() == 1) {
            return hubs.get(0);
        }
        List<BukkitServerStatus> active = hubs.stream()
                .map(server -> serverService.getStatus(server.getName()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (!active.isEmpty()) {
            // Ties go to the earliest status in hub order. For example, hubs with 10, 3 and 3
            // online names yield the second hub.
            BukkitServerStatus status = active.stream()
                    .min(Comparator.comparingInt(server -> server.getOnlineNames().size()))
                    .get();
            return serverService.getServer(status.getServerName());
        } else {
            // The upper bound of nextInt is exclusive, so the index runs from 0 to size-1.
            return hubs.get(RandomUtils.nextInt(0, hubs.size()));
        }
    }
}

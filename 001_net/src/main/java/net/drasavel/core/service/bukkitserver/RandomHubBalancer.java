/*
 * Picks a hub at random, preferring hubs that currently have a cached status and choosing among
 * all hubs when none do. DefaultBukkitServerService uses this balancer.
 */
package net.drasavel.core.service.bukkitserver;

import java.util.List;
import java.util.stream.Collectors;

import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;

import org.apache.commons.lang3.RandomUtils;

public class RandomHubBalancer implements HubBalancer {

    private final BukkitServerService serverService;

    public RandomHubBalancer(BukkitServerService serverService) {
        this.serverService = serverService;
    }

    @Override
    public BukkitServer getHub() {
        List<BukkitServer> hubs = serverService.getServers("hub_all");
        if (hubs.isEmpty()) {
            throw new IllegalStateException("нет ни одного хаба");
        }
        if (hubs.size() == 1) {
            return hubs.get(0);
        }
        // A hub counts as active when getStatus returns non-null. With three hubs of which two
        // report, each of those two is chosen half the time.
        List<BukkitServer> active = hubs.stream().filter(server -> serverService.getStatus(server.getName()) != null).collect(Collectors.toList());
        if (!active.isEmpty()) {
            return active.get(RandomUtils.nextInt(0, active.size()));
        } else {
            return hubs.get(RandomUtils.nextInt(0, hubs.size()));
        }
    }

}

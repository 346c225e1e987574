package net.drasavel.core.service.bukkitserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.drasavel.bungee.service.minigame.DefaultGameServerBalancer;
import net.drasavel.bungee.service.minigame.GameServer;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;

import org.junit.jupiter.api.Test;

/**
 * Which server the balancers pick: the hub balancers (lobby) and the minigame server balancer, from the known servers
 * and the statuses they published (a server without a status is offline, one with more players is fuller).
 */
class HubBalancerTest {

    /** Servers by name; a status (online names) for those that are up. */
    private static final class Servers implements BukkitServerService {
        /**
         * Insertion order, so getServers() lists servers as added and ids run 1, 2, 3 in that
         * order.
         */
        final Map<String, BukkitServer> servers = new LinkedHashMap<>();
        final Map<String, BukkitServerStatus> statuses = new HashMap<>();
        final BukkitServerGroup hubs = new BukkitServerGroup("hub_all", Pattern.compile("hub\\d+"));

        Servers server(String name, String... online) {
            servers.put(name, new BukkitServer(servers.size() + 1, name, name, 100, new InetSocketAddress("localhost", 25565)));
            // Without names, or with a null first name, no status is stored and the server counts
            // as offline; so an online server here always has at least one player.
            if (online.length > 0 && online[0] != null) {
                statuses.put(name, new BukkitServerStatus(name, Arrays.asList(online)));
            }
            return this;
        }

        public BukkitServer getServer(String name) { return servers.get(name); }
        public BukkitServer getServer(int id) { return servers.values().stream().filter(s -> s.getId() == id).findFirst().orElse(null); }
        public Collection<BukkitServer> getServers() { return servers.values(); }
        public BukkitServerStatus getStatus(String name) { return statuses.get(name); }
        /**
         * Any call throws, so a balancer that asked the service for the hub would fail the test.
         */
        public BukkitServer getHub() { throw new UnsupportedOperationException(); }
        public Collection<BukkitServerGroup> getGroups() { return Collections.singletonList(hubs); }
        public BukkitServerGroup getGroup(String name) { return name.equals(hubs.getName()) ? hubs : null; }
    }

    @Test
    void defaultHubBalancerPicksTheEmptiestOnlineHub() {
        Servers servers = new Servers()
                .server("hub1", "a", "b", "c")   // full
                .server("hub2", "d")             // emptiest online
                .server("hub3")                  // offline: no status
                .server("game1");                // not a hub
        // hub2 has one player to hub1's three; hub3 has none but no status, so it is skipped.
        assertEquals("hub2", new DefaultHubBalancer(servers).getHub().getName());
    }

    @Test
    void hubBalancersWithOfflineHubs() {
        // the only online hub is chosen by both
        Servers servers = new Servers().server("hub1").server("hub2", "a").server("hub3");
        // Repeated so that a random pick of an offline hub would show up.
        for (int i = 0; i < 20; i++) {
            assertEquals("hub2", new RandomHubBalancer(servers).getHub().getName());
            assertEquals("hub2", new DefaultHubBalancer(servers).getHub().getName());
        }
        // all offline: still one of the hubs; a single hub is taken as it is
        List<String> hubs = Arrays.asList("hub1", "hub3");
        // With every hub offline, a hub is still returned rather than an exception.
        assertTrue(hubs.contains(new DefaultHubBalancer(new Servers().server("hub1").server("hub3")).getHub().getName()));
        assertTrue(hubs.contains(new RandomHubBalancer(new Servers().server("hub1").server("hub3")).getHub().getName()));
        assertEquals("hub3", new DefaultHubBalancer(new Servers().server("hub3")).getHub().getName());
        // no hub at all
        assertThrows(IllegalStateException.class, () -> new DefaultHubBalancer(new Servers().server("game1")).getHub());
        assertThrows(IllegalStateException.class, () -> new RandomHubBalancer(new Servers()).getHub());
    }

    @Test
    void gameServerBalancerPicksTheEmptiestOnlineServer() {
        Servers servers = new Servers().server("bw1", "a", "b").server("bw2").server("bw3", "c");
        DefaultGameServerBalancer balancer = new DefaultGameServerBalancer(servers);
        // bw2 is skipped as offline despite its zero players; bw3 with one beats bw1 with two.
        assertEquals("bw3", balancer.get(Arrays.asList(new GameServer("bw1"), new GameServer("bw2"), new GameServer("bw3"))).getName());
        // Only offline servers: the game balancer gives null where the hub balancers throw.
        assertEquals(null, balancer.get(Collections.singletonList(new GameServer("bw2"))));
    }
}

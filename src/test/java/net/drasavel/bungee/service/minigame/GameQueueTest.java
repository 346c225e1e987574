package net.drasavel.bungee.service.minigame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.drasavel.core.api.Lang;
import net.drasavel.core.api.MiniGameMap;
import net.drasavel.core.api.Party;

import org.junit.jupiter.api.Test;

/**
 * How the minigame queue forms a game session (DefaultGameSessionCreator): who comes first, when a session starts,
 * which parties stay queued.
 */
class GameQueueTest {
    /**
     * Fixed once so that every waiting time is exact to the second.
     */
    private static final long NOW = System.currentTimeMillis();

    /**
     * The only map, m1, needs 2 to 4 players.
     */
    private final GameGroup bedWars = group(2, 4);

    private static GameGroup group(int minOnline, int maxOnline) {
        GameGroup group = new GameGroup("bedwars");
        GameServer server = new GameServer("bw1");
        server.getMiniGames().put("m1", new MiniGameMap("m1", minOnline, maxOnline));
        group.getGroupServers().put(server.getName(), server);
        return group;
    }

    /** A party led by {@code leader} with {@code size} members, queued {@code secondsAgo}, asking for the maps given. */
    private PlayGame queued(int leader, int size, long secondsAgo, String... maps) {
        // Members are leader, leader+1 and on: queued(3, 3, …) gives {3, 4, 5}, so parties here
        // never share a member.
        Set<Integer> members = new LinkedHashSet<>();
        for (int i = 0; i < size; i++) {
            members.add(leader + i);
        }
        long start = NOW - TimeUnit.SECONDS.toMillis(secondsAgo);
        return new PlayGame(start, new Party(leader, start, members), bedWars, Arrays.asList(maps), Lang.RU);
    }

    private static List<Integer> leaders(GameSession session) {
        return session.getPlayGames().stream().map(game -> game.getParty().getLeaderId()).collect(Collectors.toList());
    }

    @Test
    void queueOrderMapsFirstThenOldestAndAnOverflowingPartyWaits() {
        PlayGame newest = queued(1, 1, 200);
        PlayGame withMap = queued(2, 1, 300, "m1");
        PlayGame trio = queued(3, 3, 400);
        PlayGame oldest = queued(10, 1, 500);
        // Inserted newest first, so the order checked below cannot come from insertion.
        Set<PlayGame> queue = new LinkedHashSet<>(Arrays.asList(newest, withMap, trio, oldest));

        // tryCreate takes the placed parties out of the queue and leaves the rest.
        GameSession session = new DefaultGameSessionCreator().tryCreate(queue, NOW);

        // those who named the map first, then the oldest; the trio would overflow the max of 4 and stays queued;
        // the 3 others (min 2) all waited over 3 minutes, so they start
        assertEquals(Arrays.asList(2, 10, 1), leaders(session));
        assertEquals("m1", session.getCurrentMap().getMapName());
        assertEquals(Collections.singleton(trio), queue);
    }

    @Test
    void aFullSessionStartsAtOnceBelowMaxOnlyWhenEveryoneWaitedThreeMinutes() {
        GameSessionCreator creator = new DefaultGameSessionCreator();
        // Two pairs make 4, the maximum, so they start after waiting only 2 s and 1 s; the older
        // pair goes first.
        assertEquals(Arrays.asList(1, 3), leaders(creator.tryCreate(new LinkedHashSet<>(Arrays.asList(queued(1, 2, 2), queued(3, 2, 1))), NOW)));

        // One player is below the minimum of 2.
        assertNull(creator.tryCreate(new LinkedHashSet<>(Collections.singletonList(queued(1, 1, 600))), NOW), "below the minimum");
        // Two players reach the minimum, but one waited 60 s of the 180 needed.
        assertNull(creator.tryCreate(new LinkedHashSet<>(Arrays.asList(queued(1, 1, 600), queued(2, 1, 60))), NOW), "one waited only a minute");

        // Exactly 180 s already counts as three minutes.
        Set<PlayGame> queue = new LinkedHashSet<>(Arrays.asList(queued(1, 1, 600), queued(2, 1, 180)));
        assertEquals(Arrays.asList(1, 2), leaders(creator.tryCreate(queue, NOW)));
        // Both parties were placed, so the queue is empty.
        assertEquals(0, queue.size());
    }
}

/*
 * Offline simulation of the matchmaking queue for two game groups. Each pass advances a virtual
 * clock by five seconds and adds random party requests to a shared set. It then calls a fresh
 * DefaultGameSessionCreator until no session can be formed, and prints each session plus the
 * language share and wait times of the requests still queued. Sessions remove their parties from
 * the set, so the printed statistics describe only those left waiting. The loop never ends.
 */
package net.drasavel.bungee.service.minigame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.drasavel.core.api.Lang;
import net.drasavel.core.api.MiniGameMap;
import net.drasavel.core.api.Party;

public class DebugDefaultGameSessionCreator {

    public static void main(String[] args) throws Exception {
        GameGroup bedWars = createBedWars();
        GameGroup skyWars = createSkyWars();

        // Раз в 5 секунд добавляем случайные партии и пробуем собрать из очереди сессии

        // создается новая сессия если:
        // в группе набралось макс онлайн
        // в группе набралось мин игроков и прошло 3 минуты

        // после создания сессии её партии удаляются из очереди

        Set<PlayGame> playGames = new HashSet<>();
        // Unseeded, so each run produces a different queue.
        Random random = new Random();

        int playerId = 0;
        long currentTime = System.currentTimeMillis();
        int i = 0;
        while (true) {
            // Time is simulated rather than waited for; the only real pause is the 100 ms sleep at
            // the end of the pass.
            currentTime += 5000L;
            System.out.println("якобы прошло 5 сек #" + (i++));
            // Adds zero to three requests per pass.
            int addParties = random.nextInt(4);
            for (int j = 0; j < addParties; j++) {
                boolean isSkyWars = random.nextBoolean();
                List<String> maps;
                // One request in four asks for specific maps: half of those ask for both maps, the
                // rest for one of them.
                if (random.nextInt(4) == 0) {
                    maps = new ArrayList<>();
                    if (random.nextBoolean()) {
                        maps.add("map1");
                        maps.add("map2");
                    } else {
                        maps.add(random.nextBoolean() ? "map1" : "map2");
                    }
                } else maps = Collections.emptyList();

                // The leader is the first id the party takes, because playerId is incremented only
                // as members are added.
                int leaderId = playerId;
                Set<Integer> members = new HashSet<>();
                // One party in four has several members taken from consecutive ids. The shared
                // counter keeps ids unique across passes.
                if (random.nextInt(4) == 0) {
                    for (int k = 0; k < random.nextInt(10) + 1; k++) {
                        members.add(playerId++);
                    }
                } else {
                    members = Collections.singleton(playerId++);
                }

                // Backdates the request by up to five seconds, so waits are not whole multiples of
                // the tick.
                long startTime = currentTime - random.nextInt(5000);
                PlayGame playGame = new PlayGame(
                        startTime,
                        new Party(leaderId, startTime, members),
                        isSkyWars ? skyWars : bedWars,
                        maps,
                        random.nextInt(3) == 0 ? Lang.RU : Lang.EN
                );
                playGames.add(playGame);

                System.out.println("add " + playGame);
            }

            // A new creator each pass means the cached random map per group is not carried between
            // passes.
            GameSessionCreator creator = new DefaultGameSessionCreator();
            List<GameSession> gameSessions = new ArrayList<>();
            // Each call returns at most one session and removes its parties from playGames, so
            // calling until null drains every list that qualifies.
            while (true) {
                GameSession gameSession = creator.tryCreate(playGames, currentTime);
                if (gameSession == null) break;
                gameSessions.add(gameSession);
            }

            for (GameSession gameSession : gameSessions) {
                System.out.println("NEW SESSION: ");
                MiniGameMap map = gameSession.getCurrentMap();
                System.out.println("  GROUP: " + gameSession.getGameGroup().getName() + "+" + map.getMapName() + "(" + map.getMinOnline() + "-" + map.getMaxOnline() + ") is random ");
                System.out.println("  PARTIES (SUM=" + gameSession.getPlayGames().stream().mapToInt(value -> value.getParty().getMembers().size()).sum() + "): ");
                for (PlayGame playGame : gameSession.getPlayGames()) {
                    System.out.println("    DATA: " + playGame.getParty().getMembers() + " ждет " + ((currentTime - playGame.getStartTime()) / 1000) + "s " + playGame.getPartyLang() + " " + playGame.getRequestedGroup().getName() + " " + playGame.getSearchMaps());
                }
            }

            // Shares are taken over requests still queued after sessions were formed.
            Map<Lang, List<PlayGame>> langs = playGames.stream()
                    .collect(Collectors.groupingBy(PlayGame::getPartyLang));
            for (Lang lang : Lang.values()) {
                int size = langs.getOrDefault(lang, Collections.emptyList()).size();
                // Truncated to an integer: 3 of 8 requests gives 37.5, printed as 37.
                System.out.println("  Lang " + lang.name() + " (" + size + "): " + (int) ((double) size / playGames.size() * 100.0) + "%");
            }
            // Lambdas need an effectively final copy of the advancing clock.
            long finalCurrentTime = currentTime;
            System.out.println("  Avg wait time " + (int) playGames.stream().mapToLong(value -> (finalCurrentTime - value.getStartTime()) / 1000L).average().orElse(0) + "s");
            System.out.println("  Max wait time " + (int) playGames.stream().mapToLong(value -> (finalCurrentTime - value.getStartTime()) / 1000L).max().orElse(0) + "s");

            Thread.sleep(100);
        }
    }

    /**
     * Registers one server holding two maps, keyed by the group name. The map names match those
     * that main requests.
     */
    private static GameGroup createSkyWars() {
        GameGroup skyWars = new GameGroup("skywars");
        GameServer server = new GameServer("skywars1");
        MiniGameMap skyWarsMap1 = new MiniGameMap("map1", 4, 8);
        MiniGameMap skyWarsMap2 = new MiniGameMap("map2", 2, 14);
        server.getMiniGames().put(skyWarsMap1.getMapName(), skyWarsMap1);
        server.getMiniGames().put(skyWarsMap2.getMapName(), skyWarsMap2);
        skyWars.getGroupServers().put(skyWars.getName(), server);
        return skyWars;
    }

    private static GameGroup createBedWars() {
        GameGroup bedWars = new GameGroup("bedwars");
        GameServer server = new GameServer("bedwars1");
        MiniGameMap bedWarsMap1 = new MiniGameMap("map1", 6, 10);
        MiniGameMap bedWarsMap2 = new MiniGameMap("map2", 10, 14);
        server.getMiniGames().put(bedWarsMap1.getMapName(), bedWarsMap1);
        server.getMiniGames().put(bedWarsMap2.getMapName(), bedWarsMap2);
        bedWars.getGroupServers().put(bedWars.getName(), server);
        return bedWars;
    }
}

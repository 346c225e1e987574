/*
 * Builds at most one game session per call from a queue of party requests. splitGames arranges the
 * requests into lists per group and map. tryCreate orders those lists by average start time and
 * greedily fills each list's map, returning the first list that is full, or that has reached its
 * minimum with every chosen party waiting three minutes. Chosen parties are removed from the
 * caller's collection, so repeated calls drain the queue. A random map picked per group is cached
 * in randomMap and dropped once a session on it starts.
 */
package net.drasavel.bungee.service.minigame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import net.drasavel.core.api.Lang;
import net.drasavel.core.api.MiniGameMap;
import net.drasavel.core.util.CollectionUtils;

public class DefaultGameSessionCreator implements GameSessionCreator {
    private static final Logger log = Logger.getLogger(DefaultGameSessionCreator.class.getName());
    /**
     * Reused by every request without map preferences in the group until setRandomMap clears it.
     * Keys hash by group name.
     */
    private final Map<GameGroup, MiniGameMap> randomMap = new HashMap<>();

    @Override
    public GameSession tryCreate(Collection<PlayGame> playGames, long checkTime) {
        List<GameList> gameLists = splitGames(playGames); // тут сплитит по запросам на карты

        // сортируем списки по среднему времени
        log.info("Получили списки: ");
        for (GameList gameList : gameLists) {
            log.info("  - " + gameList);
        }
        // The lowest average start time, meaning the longest-waiting list, is tried first.
        gameLists.sort(Comparator.comparing(gameList -> gameList.getGames().stream()
                .mapToLong(PlayGame::getStartTime)
                .average()
                .orElse(0)
        ));

        // берет первый лист, в котором набран макс онлайн или набран минимум и все партии ждут 3 минуты
        for (GameList gameList : gameLists) {
            log.info("Обрабатываем список " + gameList);

            MiniGameMap map = gameList.getMap(); // получаем карту листа
            log.info("Карта " + map);
            // Drawn anew for each list, so the favoured language can differ from list to list.
            Lang randomLang = CollectionUtils.random(Lang.getValues());

            // сортируем чтобы какой-то приоретет был у +-тех же языков + у старых и с укзанными картами
            List<PlayGame> sortedGames = gameList.getGames();
            sortedGames.sort((o1, o2) -> {
                // указавшие карты выше
                if (o1.isSearchingMaps() != o2.isSearchingMaps()) {
                    return o1.isSearchingMaps() ? -1 : 1;
                }
                // ставим на случайно выбранном языке выше
                if (o1.getPartyLang() != o2.getPartyLang()) {
                    return o1.getPartyLang() == randomLang ? -1 : 1;
                }
                // по стартовому времени
                if (o1.getStartTime() != o2.getStartTime()) {
                    return o1.getStartTime() < o2.getStartTime() ? -1 : 1;
                }
                return 0;
            });

            GameSession gameSession = new GameSession(
                    map, gameList.getCurrentGroup()
            );
            // Running count of members placed in the session.
            int online = 0;
            // With max 8 and parties of 5, 4 and 3: 5 is added, 4 is skipped because 9 would
            // exceed 8, and 3 is added, reaching 8.
            for (PlayGame playGame : sortedGames) {
                int partyOnline = playGame.getParty().getMembers().size();
                log.info("Формируем сессию, онлайн " + online + ", пати " + partyOnline + " - " + playGame);
                // если пати превысит макс онлайн, пропускаем её
                if (online + partyOnline > gameSession.getCurrentMap().getMaxOnline()) continue;

                // добавляем пати в сессию
                log.info("Добавляем сессию в пати");
                gameSession.getPlayGames().add(playGame);
                online += partyOnline;

                log.info("Online " + online + ", session " + gameSession.getCurrentMap().getMapName());

                // если набран максимум, сессия заполнена
                if (online >= gameSession.getCurrentMap().getMaxOnline()) {
                    log.info("Сессия полная, останавливаем цикл");
                    break;
                }
            }
            boolean isMax = online >= gameSession.getCurrentMap().getMaxOnline();
            // 3 * 60 * 1000 = 180000 ms. Only parties actually placed in the session are checked.
            boolean canStartWithMinimum = online >= gameSession.getCurrentMap().getMinOnline()
                    && gameSession.getPlayGames().stream().allMatch(game -> checkTime - game.getStartTime() >= 3 * 60 * 1000);

            log.info(String.format("Для карты %s: Набран максимум - %s; Набран минимум и есть пати, ждущие > минуты - %s", gameSession.getCurrentMap().getMapName(), isMax, canStartWithMinimum));
            if (isMax || canStartWithMinimum) {
                log.info("Начинаем игру isMax " + isMax + ", canStartWithMinimum " + canStartWithMinimum);
                // создаётся новая сессия если:
                // в группе набралось макс онлайн
                // в группе набралось мин игроков и прошло 3 минуты

                // удаляем из очереди все пати, попавшие в эту сессию
                playGames.removeAll(gameSession.getPlayGames());

                // если карта была случайной, сбрасываем её для группы
                if (gameList.isRandomMap()) {
                    log.info("Поскольку это была случайна карта, генерируем новую");
                    setRandomMap(gameList.getCurrentGroup(), null);
                }
                return gameSession;
            }

        }

        // Null when no list qualifies; the caller keeps the queue unchanged.
        return null;
    }

    private List<GameList> splitGames(Collection<PlayGame> playGames) {
        log.info("Разделяем очередь на списки");
        List<GameList> dest = new ArrayList<>();
        // The first pass only creates the lists; the second pass fills them.
        playGames.forEach(playGame -> {
            GameGroup gameGroup = playGame.getRequestedGroup();
            if (playGame.isSearchingMaps()) {
                playGame.getSearchMaps()
                        .forEach(map -> {
                            GameList list = dest.stream()
                                    .filter(it -> it.getCurrentGroup().equals(gameGroup))
                                    .filter(it -> Objects.equals(it.getMapName(), map))
                                    .findFirst()
                                    .orElse(null);
                            if (list == null) {
                                // One non-random list per group and requested map not yet present.
                                dest.add(new GameList(gameGroup, map, false));
                            }
                        });
            } else {
                String mapName = getRandomMapName(gameGroup);
                // A group with no servers or maps yields no list for this party. The party can
                // still join other lists of its group in the second pass.
                if (mapName == null) return;
                GameList gameList = dest.stream()
                        .filter(it -> it.getCurrentGroup().equals(gameGroup))
                        .filter(it -> Objects.equals(it.getMapName(), mapName))
                        .findFirst()
                        .orElse(null);
                if (gameList == null) {
                    dest.add(new GameList(gameGroup, mapName, true));
                } else {
                    // An existing list for the same map is marked random, so starting it clears
                    // the group's cached map.
                    gameList.setRandomMap(true);
                }
            }
        });

        log.info("Заполняем списки");
        // A party with no preference joins every list of its group. Example: one skywars party
        // wants map1 and the cached random map is map2. A party without preference then lands in
        // both the map1 and map2 lists, while the map1 party lands only in map1.
        playGames.forEach(playGame -> dest.forEach(gameList -> {
            if (gameList.getCurrentGroup().equals(playGame.getRequestedGroup())) {
                if (!playGame.isSearchingMaps()) {
                    gameList.getGames().add(playGame);
                } else if (playGame.getSearchMaps().contains(gameList.getMapName())) {
                    gameList.getGames().add(playGame);
                }
            }
        }));

        return dest;
    }

    public String getRandomMapName(GameGroup gameGroup) {
        MiniGameMap map = getRandomMap(gameGroup);
        if (map == null) return null;
        return map.getMapName();
    }

    /**
     * Picks a random server of the group, then a random map on it, and caches the map. Null when
     * the group has no servers or the chosen server has no maps.
     */
    public MiniGameMap getRandomMap(GameGroup gameGroup) {
        MiniGameMap map = randomMap.get(gameGroup);
        if (map == null) {
            Map<String, GameServer> groupServers = gameGroup.getGroupServers();
            if (groupServers.isEmpty()) {
                return null;
            }
            GameServer server = CollectionUtils.random(groupServers.values());
            if (server.getMiniGames().isEmpty()) {
                return null;
            }
            map = CollectionUtils.random(server.getMiniGames().values());
            if (map != null) {
                randomMap.put(gameGroup, map);
            }
        }
        return map;
    }

    /**
     * Null removes the cached map, so the next lookup draws again.
     */
    public void setRandomMap(GameGroup gameGroup, MiniGameMap map) {
        if (map == null) {
            randomMap.remove(gameGroup);
        } else {
            randomMap.put(gameGroup, map);
        }
    }
}

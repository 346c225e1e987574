package net.drasavel.core.api;

import java.util.Collection;
import java.util.Map;

/**
 * Reads only the cache held on the calling server, which can include players on neighbouring
 * servers. Both map results are keyed by player id. For a player with no cache entry here,
 * PlayerService reads PlayerData straight from the database.
 */
public interface OnlinePlayerService {

    /**
     * Получает кэш онлайн игрока.
     *
     * При помощи этого метода можно получать кэш игрока, который находится на соседнем сервере,
     * при условии, что на том сервере, где вызывается этот метод, существует кэш игрока.
     * Если кэш игрока не существует на текущем сервере,
     * следует использовать метод {@link PlayerService#getPlayer(int)},
     * который получает {@link PlayerData} напрямую из базы данных
     *
     * @param playerId айдишник игрока
     * @return Онлайн игрок
     */
    OnlinePlayer getPlayer(int playerId);

    /**
     * Получает кэши онлайн игроков.
     *
     * При помощи этого метода можно получать кэши игроков, которые находится на соседних серверах,
     * при условии, что на том сервере, где вызывается этот метод, существуют кэши игроков.
     * Если кэш игрока не существует на текущем сервере,
     * следует использовать метод {@link PlayerService#getPlayers(Collection)},
     * который получает {@link PlayerData} напрямую из базы данных
     *
     * @param playerIds айдишники игроков
     * @return Онлайн игроки
     */
    Map<Integer, OnlinePlayer> getPlayers(Collection<Integer> playerIds);

    /**
     * Получает кэши всех онлайн игроков, которые на данный момент находятся на сервере
     *
     * @return всех онлайн игроков
     */
    Map<Integer, OnlinePlayer> getAllPlayers();
}

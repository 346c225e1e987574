/*
 * Looks up PlayerData by name, id, a batch of ids, IP, or name prefix with a result limit, and
 * drops cached entries by id or name.
 */
package net.drasavel.core.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface PlayerService {

    PlayerData getPlayer(String playerName);

    void removeCache(int playerId);

    void removeCache(String playerName);

    PlayerData getPlayer(int playerId);

    Map<Integer, PlayerData> getPlayers(Collection<Integer> playerIds);

    List<PlayerData> getPlayersByIp(@NotNull String ip);

    List<PlayerData> getPlayersByStartsWithName(String name, int limit);
}

/*
 * Named set of game servers keyed by name, used as the matchmaking unit that requests and sessions
 * refer to. Maps are resolved by searching its servers.
 */
package net.drasavel.bungee.service.minigame;

import java.util.HashMap;
import java.util.Map;

import net.drasavel.core.api.MiniGameMap;

public class GameGroup {
    private final String name;
    private final Map<String, GameServer> groupServers;

    public GameGroup(String groupName){
        this.name = groupName;
        groupServers = new HashMap<>();
    }

    public boolean hasServer(String serverName) {
        // False both for an absent key and for a key mapped to null.
        return this.groupServers.get(serverName) != null;
    }

    public GameServer getServer(String serverName) {
        return this.groupServers.get(serverName);
    }

    public MiniGameMap getMap(String mapName) {
        // Returns the first server's map found in HashMap iteration order, which is unspecified
        // when several servers share a map name.
        for (GameServer value : this.groupServers.values()) {
            MiniGameMap map = value.getMiniGames().get(mapName);
            if (map != null) return map;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        // Also compares the server maps. GameServer does not override equals, so two groups are
        // equal only when they hold the same GameServer instances under the same keys.
        return obj instanceof GameGroup && ((GameGroup)obj).getName().equals(this.name) && ((GameGroup)obj).groupServers.equals(this.groupServers);
    }

    @Override
    public int hashCode() {
        // Hashing by name alone stays consistent with equals, since equal groups share a name.
        return this.name.hashCode();
    }

    @Override
    public String toString() {
        return "GameGroup{" +
                "name='" + name + '\'' +
                ", groupServers=" + groupServers.keySet() +
                '}';
    }

    public String getName() {
        return name;
    }

    public Map<String, GameServer> getGroupServers() {
        return groupServers;
    }
}

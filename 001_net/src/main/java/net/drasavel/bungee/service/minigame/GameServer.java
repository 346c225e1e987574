/*
 * Named game server holding its playable maps by map name. Keys go through BungeeCord's
 * CaseInsensitiveMap, so lookups such as hasMap ignore letter case.
 */
package net.drasavel.bungee.service.minigame;

import java.util.Map;

import net.drasavel.core.api.MiniGameMap;
import net.md_5.bungee.util.CaseInsensitiveMap;

public class GameServer {
    private final String name;
    private final Map<String, MiniGameMap> miniGames;

    public GameServer(String name) {
        this.name = name;
        this.miniGames = new CaseInsensitiveMap<>();
    }

    public boolean hasMap(String mapName) {
        return this.miniGames.containsKey(mapName);
    }

    public String getName() {
        return name;
    }

    public Map<String, MiniGameMap> getMiniGames() {
        return miniGames;
    }

    @Override
    public String toString() {
        // Printing the full map collection includes each map's own string form.
        return "GameServer(name=" + this.getName() + ", miniGames=" + this.getMiniGames() + ")";
    }
}

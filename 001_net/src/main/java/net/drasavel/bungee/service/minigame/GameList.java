/*
 * Candidate list of queued requests for one map of one group, built by the session creator.
 */
package net.drasavel.bungee.service.minigame;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import net.drasavel.core.api.MiniGameMap;

/**
 * The generated constructor takes group, map name and random flag; games always starts empty.
 */
@Data
@AllArgsConstructor
public class GameList {
    private GameGroup currentGroup;
    private String mapName;
    private boolean randomMap;
    private final List<PlayGame> games = new LinkedList<>();

    public MiniGameMap getMap() {
        // Null when no server of the group has that map.
        return currentGroup.getMap(mapName);
    }
}

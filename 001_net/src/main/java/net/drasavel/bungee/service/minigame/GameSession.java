/*
 * Bundles a map, a game group and its play games into one session; Lombok's @Data supplies the
 * accessors, equals and hashCode.
 */
package net.drasavel.bungee.service.minigame;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import net.drasavel.core.api.MiniGameMap;

@Data
public class GameSession {

    private MiniGameMap currentMap;

    private List<PlayGame> playGames;

    private GameGroup gameGroup;

    public GameSession(MiniGameMap currentMap, GameGroup gameGroup) {
        this.currentMap = currentMap;
        // Always starts empty, never null.
        this.playGames  = new ArrayList<>();
        this.gameGroup  = gameGroup;
    }

}

/*
 * Contract for building a session from play games, optionally at a given time.
 */
package net.drasavel.bungee.service.minigame;

import java.util.Collection;

public interface GameSessionCreator {


    public default GameSession tryCreate(Collection<PlayGame> playGames) {
        // Uses the current epoch milliseconds.
        return tryCreate(playGames, System.currentTimeMillis());
    }

    public GameSession tryCreate(Collection<PlayGame> playGames, long time);

}

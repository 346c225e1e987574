/*
 * Maps a player name to a UUID, which may be null.
 */
package net.drasavel.core.api;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface MojangService {

    @Nullable UUID getUuid(String playerName);

}

package net.drasavel.core.api;

import lombok.Getter;

/**
 * The event of the execution of any operation of changing the player or his data.
 */
public final class PermissionPlayerChangeEvent {

    /**
     * Only the player id is carried, not what changed.
     */
    @Getter
    private final int playerId;

    /**
     * Constructor.
     *
     * @param playerId the player ID
     */
    public PermissionPlayerChangeEvent(int playerId) {
        this.playerId = playerId;
    }
}

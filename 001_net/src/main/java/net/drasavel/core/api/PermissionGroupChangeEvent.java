package net.drasavel.core.api;

import lombok.Getter;

/**
 * The event of the execution of any operation of changing the group or its
 * data.
 */
public final class PermissionGroupChangeEvent {

    /**
     * Only the group name is carried, not what changed.
     */
    @Getter
    private final String groupName;

    /**
     * Constructor.
     *
     * @param groupName the group name
     */
    public PermissionGroupChangeEvent(String groupName) {
        this.groupName = groupName;
    }
}

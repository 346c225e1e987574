/*
 * Immutable event holding the BukkitServerStatus given to its constructor.
 */
package net.drasavel.core.api;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@ToString
@Getter
@RequiredArgsConstructor
public final class BukkitServerStatusEvent {

    private final BukkitServerStatus status;
}

/*
 * Immutable event that carries a ReloadableService; Lombok generates its constructor, getter and
 * toString.
 */
package net.drasavel.core.api;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
public final class ServiceReloadEvent {

    private final ReloadableService service;

}

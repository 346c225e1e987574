/*
 * Contract for services that re-read their state on demand; ServiceReloadEvent carries such a
 * service.
 */
package net.drasavel.core.api;

public interface ReloadableService {

    void reload();

}

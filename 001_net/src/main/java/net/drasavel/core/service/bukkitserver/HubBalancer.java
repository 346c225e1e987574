/*
 * Chooses a hub server; random and least-loaded implementations exist.
 */
package net.drasavel.core.service.bukkitserver;

import net.drasavel.core.api.BukkitServer;

public interface HubBalancer {

    BukkitServer getHub();

}

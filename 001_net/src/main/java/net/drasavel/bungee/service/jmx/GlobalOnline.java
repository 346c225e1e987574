/*
 * JMX bean that passes each read of GlobalOnline to BukkitServerService.getGlobalOnline, using the
 * service given to its constructor.
 */
package net.drasavel.bungee.service.jmx;

import net.drasavel.core.api.BukkitServerService;

public class GlobalOnline implements GlobalOnlineMBean {

    private final BukkitServerService serverService;

    public GlobalOnline(BukkitServerService serverService) {
        this.serverService = serverService;
    }

    @Override
    public int getGlobalOnline() {
        return serverService.getGlobalOnline();
    }
}

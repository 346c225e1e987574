/*
 * Strategy for picking one server from candidate game servers.
 */
package net.drasavel.bungee.service.minigame;

import java.util.Collection;

public interface GameServerBalancer {
    GameServer get(Collection<GameServer> list);
}

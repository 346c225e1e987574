package net.drasavel.core.api;

/**
 * Сервис для запоминания последнего сервера каждого игрока.
 */
public interface LastServerService {

    /**
     * Users and servers are both identified by numeric ids.
     */
    int getLastServer(int userId);

    void setLastServer(int userId, int serverId);

    void removeLastServer(int userId);
}

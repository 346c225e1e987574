/*
 * A Runnable that starts games for queued players. While holding the service's play-games lock, it
 * keeps asking the creator for a new session from the queued games until none can be formed. For
 * each session it keeps the group's servers that have the chosen map, lets the service's balancer
 * pick one, and starts the game there.
 */
package net.drasavel.bungee.service.minigame;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class QueueTimer implements Runnable {

    private static final Logger log = Logger.getLogger(QueueTimer.class.getName());

    private final MiniGameService miniGameService;
    private final GameSessionCreator creator = new DefaultGameSessionCreator();

    public QueueTimer(MiniGameService miniGameService) {
        this.miniGameService = miniGameService;
    }

    @Override
    public void run() {
        // The lock comes from the service, so other code that locks it cannot change the queue
        // while sessions are being formed.
        synchronized (miniGameService.getPlayGamesLock()) {
            // One timestamp covers the whole pass, so every tryCreate and startGame call sees the
            // same time.
            long checkTime = System.currentTimeMillis();

            GameSession gameSession;
            while ((gameSession = creator.tryCreate(miniGameService.getPlayGames(), checkTime)) != null) {
                GameGroup group = gameSession.getGameGroup();
                String mapName = gameSession.getCurrentMap().getMapName();
                List<GameServer> servers = group.getGroupServers().values().stream().filter(gameServer -> gameServer.hasMap(mapName)).collect(Collectors.toList());

                GameServer server = miniGameService.getServerBalancer().get(servers);

                // When no server is chosen, the session is only logged and the loop goes on to the
                // next one.
                if (server != null) {

                    miniGameService.startGame(gameSession, server.getName(), checkTime);

                } else {

                    log.info("server is null, session " + gameSession + ", servers " + servers + ", group.getGroupServers().values() " + group.getGroupServers().values());

                }

            }

        }
    }
}

/*
 * Remembers, per player id, the last server name received on the "bungee.rejoin" Redis channel,
 * and lets that player return to it with the rejoin command. The subscription starts in the
 * constructor and fills a cache whose entries expire two hours after they were written. execute
 * reads that cache, announces the rejoin on "minigame.rejoin" and connects the player.
 */
package net.drasavel.bungee.command;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.statistics.BungeeStatisticService;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.BungeeCord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Component
public class RejoinCommand extends BungeeCommand {

    @Autowired
    private BungeeStatisticService bungeeStatisticService;

    @Autowired
    private BukkitServerService serverService;

    /**
     * Keyed by player id: a newer packet for the same id overwrites the server name and restarts
     * the two-hour expiry.
     */
    private final Cache<Integer, String> lastGame = CacheBuilder.newBuilder()
            .expireAfterWrite(2, TimeUnit.HOURS).build();

    public RejoinCommand() {
        super("rejoin", null);

        // Packet format: "<playerId>☭<server>"
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, packet) -> {
            String[] data = packet.split("☭");
            // data[0] must parse as an int and data[1] must exist for the entry to be stored.
            int player_id = Integer.parseInt(data [0]);
            String server = data [1];

            lastGame.put(player_id, server);
        }, "bungee.rejoin");
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();
        Session session = event.getSession();

        if (lastGame.getIfPresent(session.getId()) != null) {
            String server = lastGame.getIfPresent(session.getId());
            // The outgoing message uses the same "<id>☭<server>" layout as the incoming packets.
            Redis.getJedis().publish("minigame.rejoin", session.getId() + "☭" + server);
            // The cached string is passed through BukkitServerService.getServer to get the name
            // under which the proxy knows that server.
            event.getPlayer().connect(BungeeCord.getInstance().getServerInfo(serverService.getServer(server).getName()));
            bungeeStatisticService.sendCommandStatistic(session, "/rejoin");
        } else {
            session.sendTranslation("minigame.rejoin.norecent");
        }
    }

}

/*
 * Listens on the Redis channel "ackick" for anticheat kick notices and moves the named player to
 * the hub. Each message carries fields split on a fixed separator character: a session id, then an
 * optional reason, check name, violation level and ban flag. A player online on this proxy and not
 * on a server whose name starts with "hub" is sent to the hub server at once. Five seconds later
 * the player gets the kick notice and, when all five fields are present, a ban or suspicion
 * message. The subscription is opened once, when Spring calls afterPropertiesSet after injection.
 */
package net.drasavel.bungee.service.cheatmanager;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class CheatManagerService implements InitializingBean {
    private static final Logger log = Logger.getLogger(CheatManagerService.class.getName());

    /**
     * Supplies the hub server that kicked players are moved to.
     */
    @Autowired
    private BukkitServerService serverService;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Field 0 must be an integer session id; a non-numeric value makes parseInt throw before
        // any lookup is done.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // Example: "42", "flying", "Speed", "3.5", "false" as five fields give session 42,
            // that reason, check "Speed", VL 3.5 and no ban.
            String[] data = message.split("☭");

            Session session = Session.getSession(Integer.parseInt(data[0]));
            // The reason is optional; a message holding only the id gives an empty reason.
            String reason = data.length >= 2 ? data[1] : "";
            // An id with no session on this proxy is ignored.
            if (session != null) {
                log.info("[/ackick] Кикаем игрока " + session.getName() + " по причине " + reason);

                ServerInfo serverInfo = PlayerUtils.getServerInfo(session.getPlayer());
                // Players already on a "hub" server are left alone; an unknown current server
                // still goes through and is reported as "unknown".
                if (serverInfo == null || !serverInfo.getName().startsWith("hub")) {
                    // The connect below is issued right away, while these messages are sent five
                    // seconds later.
                    AsyncScheduler.later(() -> {
                        // The time shown is taken when the task runs, five seconds after the
                        // message arrived.
                        session.sendTranslation("kick.anticheat", "{time}", new Date().toString(),
                                "{server}", serverInfo == null ? "unknown" : serverInfo.getName(),
                                "{reason}", reason);
                        // Check details need fields 2 to 4; with fewer than five fields only the
                        // kick notice is sent.
                        if (data.length >= 5) {
                            String checkName = data[2];
                            // A VL that is not a number makes parseDouble throw inside the
                            // scheduled task; parseBoolean gives false for anything but "true" in
                            // any case.
                            double vl = Double.parseDouble(data[3]);
                            boolean isBan = Boolean.parseBoolean(data[4]);
                            if (isBan) {
                                log.info("Игрок " + session.getName() + " забанен за читы, проверка " + checkName);
                                session.sendTranslation("забанен_за_читы");
                            } else {
                                log.info("Игрок " + session.getName() + " заработал VL " +
                                        String.format("%.2f", vl) + "/9.0, проверка " + checkName);
                                session.sendTranslation("подозрение_на_читы", "%cheat%", checkName,
                                        "%vl%", String.format("%.2f", vl));
                            }
                        }
                    }, 5, TimeUnit.SECONDS);
                    // The hub name from serverService is resolved to the proxy's own ServerInfo
                    // before connecting.
                    session.getPlayer().connect(BungeeCord.getInstance().getServerInfo(serverService.getHub().getName()));
                }
            }
        }, "ackick");
    }
}

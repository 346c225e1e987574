/*
 * Decides for each login whether the proxy runs online-mode (license) authentication, using the
 * session service's shared premium-name cache, a one-minute override cache keyed by name and IP,
 * and two Redis channels. "premium.change.auth" lets a player who is still choosing an auth method
 * pick one, and "premium.change" updates the stored premium flag and the shared cache. On
 * pre-login, an override for that exact name and address wins for one attempt. Otherwise a cached
 * premium name gets online mode, plus a false override so that a failed attempt is retried in
 * offline mode. Later handlers clear overrides, make premium players missing from the cache
 * reconnect, and drop premium for players who got in without online mode.
 */
package net.drasavel.bungee.service.player.session;

import com.google.common.cache.CacheBuilder;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.Data;

import net.drasavel.bungee.api.AsyncSessionLoginEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.service.player.session.stage.ChoseAuthMethodStage;
import net.drasavel.bungee.service.player.session.stage.Stage;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ServerUtils;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.apache.commons.lang3.StringUtils;

import ua.lokha.jediswrapper.JedisPubSubListener;

public class EventsPremium implements Listener {
    private static final Logger log = Logger.getLogger(EventsPremium.class.getName());

    private final SessionService sessionService;

    /**
     * Guava cache view whose entries expire one minute after being written, wrapped as a
     * synchronized map because Redis callbacks and the event handlers all read and write it.
     */
    private final Map<NameIp, Boolean> overridePremiumCache = Collections.synchronizedMap(CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .<NameIp, Boolean>build().asMap());

    public EventsPremium(SessionService sessionService) {
        this.sessionService = sessionService;

        // Messages are "name☭true|false". Only a session whose "auth" metadata is a
        // ChoseAuthMethodStage reacts; choosing premium also stores a true override, so that
        // name's next pre-login from the same IP runs online mode.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            String[] data = message.split("☭");
            String name = data[0];
            boolean enable = Boolean.parseBoolean(data[1]);

            Session session = Session.getSessionWithUnauthorized(name);
            if (session != null) {
                Stage stage = (Stage) session.getMetadata("auth");
                if (stage instanceof ChoseAuthMethodStage) {
                    if (enable) {
                        overridePremiumCache.put(new NameIp(stage.getSession().getPendingConnection()), true);
                    }
                    ((ChoseAuthMethodStage) stage).select(enable);
                }
            }
        }, "premium.change.auth");

        // The loaded player data changes only if a session exists here, but the shared premium
        // cache is updated for every message, even for players on other proxies.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            String[] data = message.split("☭");
            String name = data[0];
            boolean enable = Boolean.parseBoolean(data[1]);

            Session session = Session.getSession(name);
            if (session != null) {
                session.getPlayerData().setPremium(enable);
            }

            if (enable) {
                sessionService.getPremiumCache().add(name);
            } else {
                sessionService.getPremiumCache().remove(name);
            }
        }, "premium.change");
    }

    @EventHandler
    public void on(PreLoginEvent event) {
        String playerName = event.getConnection().getName();
        // On a proxy whose name contains "premium", every login is forced into online mode and
        // both caches are skipped.
        if (StringUtils.contains(ServerUtils.CURRENT_SERVER_NAME, "premium")) {
            log.info(String.format("Ставим игроку %s проверку на премиум, т.к premium-only банга", playerName));
            event.getConnection().setOnlineMode(true);
            return;
        }

        NameIp nameIp = new NameIp(event.getConnection());
        // Removing rather than reading makes each override apply to one pre-login only.
        Boolean override = this.overridePremiumCache.remove(nameIp);
        if (override != null) {
            if (override) {
                log.info("Вставим игроку " + playerName + "/" + event.getConnection().getAddress().getHostString() + " проверку на лицензию на один этот логин.");
            } else {
                log.info("Выключаем игроку " + playerName + "/" + event.getConnection().getAddress().getHostString() + " проверку на лицензию на один этот логин.");
            }
            event.getConnection().setOnlineMode(override);
        } else if (sessionService.getPremiumCache().contains(playerName)) {
            log.info("Включаем игроку " + playerName + "/" + event.getConnection().getAddress().getHostString() + " проверку на лицензию.");
            event.getConnection().setOnlineMode(true);
            // If this online-mode attempt fails and the player reconnects from the same IP within
            // a minute, the next pre-login finds false and lets them in offline. A successful
            // login clears this entry in the LoginEvent handler.
            this.overridePremiumCache.put(nameIp, false);
        }
    }

    @EventHandler
    public void on(LoginEvent event) {
        NameIp nameIp = new NameIp(event.getConnection());
        // Clears the override once login succeeds, so it cannot affect a later attempt within the
        // minute.
        this.overridePremiumCache.remove(nameIp);
    }


    @EventHandler
    public void on(AsyncSessionLoginEvent event) {
        // Skips sessions with id -1. A stored premium flag whose name is not yet cached adds the
        // name and cancels this login, so that the reconnect gets online mode in pre-login.
        if (event.getSession().getId() != -1 && event.getSession().getPlayerData().isPremium() && !sessionService.getPremiumCache().contains(event.getSession().getName())) {
            sessionService.addPremiumCache(event.getSession().getName());
            event.setCancelReason(Message.getTranslation("проверка_лицензии_перезайдите", event.getSession().getLang()));
            event.setCancelled(true);
            log.info(event.getSession() + " лицушный, его не было в кеше лицух, добавили в кеш, просим перезайти.");
        }
    }

    @SuppressWarnings({"UnstableApiUsage"})
    @EventHandler
    public void on(SessionPostAuthorizationEvent event) {
        Session session = event.getSession();
        // Stored premium with a connection that was not in online mode means the player got past
        // the license check by password, so premium is turned off and the notice is sent 6 seconds
        // later.
        if (session.getPlayerData().isPremium() && !session.getPendingConnection().isOnlineMode()) {
            session.setPremium(false);
            log.info("Игрок " + event.getConnection() + " не смог пройти пройти проверку на лицуху во время прошлого логина, но прошел проверку по паролю, выключаем ему вход по лицухе.");
            AsyncScheduler.later(() -> session.sendTranslation("вы.не.прошли.проверку.на.лицензию"),
                    6, TimeUnit.SECONDS);
        }
    }

    @Data
    private static class NameIp {
        private final String name;
        private final InetAddress address;

        public NameIp(PendingConnection connection) {
            this.name = connection.getName();
            this.address = connection.getAddress().getAddress();
        }
    }
}

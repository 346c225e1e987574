/*
 * Counts connection events on this proxy and exposes the counts over JMX. Event handlers increment
 * the counters, and each getter returns the count since the previous read and then resets it to
 * zero. A monitor polling at a fixed interval therefore sees per-interval counts. The auth
 * counters count only events whose session is authorized.
 */
package net.drasavel.bungee.service.server.jmx;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.service.statistics.analyzer.SessionCloseEvent;
import net.drasavel.bungee.util.BungeeUtils;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class Connections implements ConnectionsMBean, Listener {


    /**
     * Each counter holds events seen since its getter was last called.
     */
    private int preLoginCount;
    private int cancelPreLoginCount;
    private int loginCount;
    private int cancelLoginCount;
    private int joinCount;
    private int authJoinCount;
    private int quitCount;
    private int authQuitCount;
    private int kickCount;
    private int authKickCount;
    private int motdCount;


    /**
     * Priority 127 is the largest byte value, so this handler is ordered after lower-priority
     * ones. The cancel count is checked in the done hook, once the async event completes, so
     * cancellations made after all handlers have returned are included.
     */
    @EventHandler(priority = 127)
    public void on(PreLoginEvent event) {
        preLoginCount++;
        BungeeUtils.hookDone((AsyncEvent) event, (givenEvent, throwable) -> {
            if (((PreLoginEvent) givenEvent).isCancelled()) {
                cancelPreLoginCount++;
            }
        });
    }

    /**
     * Same pattern as PreLoginEvent: count every login, and count cancellations once the async
     * event completes.
     */
    @EventHandler(priority = 127)
    public void on(LoginEvent event) {
        loginCount++;
        BungeeUtils.hookDone((AsyncEvent) event, (givenEvent, throwable) -> {
            if (((LoginEvent) givenEvent).isCancelled()) {
                cancelLoginCount++;
            }
        });
    }

    @EventHandler
    public void on(PostLoginEvent event) {
        joinCount++;
    }

    @EventHandler
    public void on(SessionPostAuthorizationEvent event) {
        authJoinCount++;
    }

    @EventHandler
    public void on(SessionCloseEvent event) {
        quitCount++;
    }

    @EventHandler
    public void on(PlayerDisconnectEvent event) {
        Session session = Session.getSession(event.getPlayer());
        // Unauthorized sessions are skipped, so authQuitCount counts only authorized disconnects.
        if (!session.isAuthorized()) return;
        authQuitCount++;
    }

    @EventHandler
    public void on(ServerKickEvent event) {
        // kickCount counts every kick, while authKickCount counts only kicks of authorized
        // sessions.
        kickCount++;
        if (Session.getSession(event.getPlayer()).isAuthorized()) {
            authKickCount++;
        }
    }

    @EventHandler
    public void on(ProxyPingEvent event) {
        // Counts server-list pings.
        motdCount++;
    }


    /**
     * Read-and-reset: after 5 prelogins the first read returns 5, and a second read with no new
     * events returns 0.
     */
    @Override
    public int getPreLoginCount() {
        int result = preLoginCount;
        preLoginCount = 0;
        return result;
    }

    @Override
    public int getCancelPreLoginCount() {
        int result = cancelPreLoginCount;
        cancelPreLoginCount = 0;
        return result;
    }

    @Override
    public int getLoginCount() {
        int result = loginCount;
        loginCount = 0;
        return result;
    }

    @Override
    public int getCancelLoginCount() {
        int result = cancelLoginCount;
        cancelLoginCount = 0;
        return result;
    }

    @Override
    public int getJoinCount() {
        int result = joinCount;
        joinCount = 0;
        return result;
    }

    @Override
    public int getAuthJoinCount() {
        int result = authJoinCount;
        authJoinCount = 0;
        return result;
    }

    @Override
    public int getQuitCount() {
        int result = quitCount;
        quitCount = 0;
        return result;
    }

    @Override
    public int getAuthQuitCount() {
        int result = authQuitCount;
        authQuitCount = 0;
        return result;
    }

    @Override
    public int getKickCount() {
        int result = kickCount;
        kickCount = 0;
        return result;
    }

    @Override
    public int getAuthKickCount() {
        int result = authKickCount;
        authKickCount = 0;
        return result;
    }

    @Override
    public int getMotdCount() {
        int result = motdCount;
        motdCount = 0;
        return result;
    }
}

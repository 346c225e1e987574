/*
 * Builds a ListenerInfo that copies every setting of the given listener and also carries a
 * Session. A session can then travel inside a connection's listener field. The final superclass
 * argument is fixed to false rather than copied.
 */
package net.drasavel.bungee.service.player.session;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.api.config.ListenerInfo;

public class InjectListenerInfo extends ListenerInfo {

    private final Session session;

    public InjectListenerInfo(ListenerInfo info, Session session) {
        super(
            info.getHost(), info.getMotd(),
            info.getMaxPlayers(), info.getTabListSize(), info.getServerPriority(), info.isForceDefault(),
            info.getForcedHosts(), info.getTabListType(), info.isSetLocalAddress(),
            info.isPingPassthrough(),
            info.getQueryPort(), info.isQueryEnabled(), false
        );

        this.session = session;
    }

    public Session getSession() {
        return session;
    }

}

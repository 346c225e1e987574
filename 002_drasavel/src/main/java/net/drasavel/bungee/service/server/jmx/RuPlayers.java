/*
 * Counts sessions whose language is RU by scanning all sessions afresh on every JMX read.
 */
package net.drasavel.bungee.service.server.jmx;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.Lang;

public class RuPlayers implements RuPlayersMBean {

    @Override
    public int getRuPlayers() {
        int result = 0;
        for (Session session : Session.getSessions()) {
            if (session.getLang().equals(Lang.RU)) {
                result++;
            }
        }
        return result;
    }
}

/*
 * JMX bean counting sessions whose language equals Lang.EN, recomputed by scanning
 * Session.getSessions() on every read.
 */
package net.drasavel.bungee.service.jmx;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.Lang;

public class EnPlayers implements EnPlayersMBean {

    @Override
    public int getEnPlayers() {
        int result = 0;
        for (Session session : Session.getSessions()) {
            if (session.getLang().equals(Lang.EN))
                result++;
        }
        return result;
    }
}

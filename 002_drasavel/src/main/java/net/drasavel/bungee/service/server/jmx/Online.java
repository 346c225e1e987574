/*
 * JMX attribute reporting this proxy's own online count from BungeeCord.
 */
package net.drasavel.bungee.service.server.jmx;

import net.md_5.bungee.BungeeCord;

public class Online implements OnlineMBean {

    @Override
    public int getOnline() {
        return BungeeCord.getInstance().getOnlineCount();
    }
}

package net.drasavel.bungee.service.statistics.analyzer;

import net.drasavel.bungee.api.Session;
import net.md_5.bungee.api.plugin.Event;

/**
 * Игроку уходит пакет кика. Причину можно изменить до отправки.
 * Вызывается из {@link HookKick} в потоке соединения.
 */
public class SessionKickPacketEvent extends Event {

    private final Session session;
    /**
     * Mutable so listeners can replace the reason before the packet goes out. The last value set
     * wins.
     */
    private String kickReason;

    public SessionKickPacketEvent(Session session, String kickReason) {
        this.session = session;
        this.kickReason = kickReason;
    }

    public Session getSession() {
        return session;
    }

    /**
     * @return причина кика обычным текстом с цветовыми кодами
     */
    public String getKickReason() {
        return kickReason;
    }

    /**
     * Nothing is checked here; whatever is stored is what getKickReason returns.
     */
    public void setKickReason(String kickReason) {
        this.kickReason = kickReason;
    }
}

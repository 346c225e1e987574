package net.drasavel.bungee.api;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Event;

/**
 * {@link LoginEvent}, вызванный заново вне потока прокси (см. AsyncEventService).
 * Пока слушатели этого события работают, логин игрока держится (intent LoginEvent'а).
 */
public class AsyncLoginEvent extends Event {

    /**
     * The same LoginEvent instance the proxy fired, not a copy, so listeners act on the real
     * login.
     */
    private final LoginEvent event;

    public AsyncLoginEvent(LoginEvent event) {
        this.event = event;
    }

    public LoginEvent getEvent() {
        return event;
    }

}

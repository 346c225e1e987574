package net.drasavel.bungee.api;

import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

/**
 * Сообщение игрока в чат (не команда): вызывается из ChatEvent и при отправке в чаты команд.
 * Слушатели могут изменить сообщение или отменить его.
 */
public class SessionChatMessageEvent extends Event implements Cancellable {

    private final Session sender;
    /**
     * Mutable: after setMessage, later listeners and the caller see the new text.
     */
    private String message;
    private boolean cancelled;

    /**
     * The initial cancelled flag comes from the caller, so a message passed in as cancelled
     * arrives cancelled.
     */
    public SessionChatMessageEvent(Session sender, String message, boolean cancelled) {
        this.sender = sender;
        this.message = message;
        this.cancelled = cancelled;
    }

    public Session getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

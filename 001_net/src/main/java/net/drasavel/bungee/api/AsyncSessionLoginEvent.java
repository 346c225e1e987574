/*
 * Carries a login whose Session already exists, with a cancel flag and cancel reason that
 * listeners may change. The reason is kept as chat components, and the string getter and setter
 * convert through legacy colour-code text in both directions.
 */
package net.drasavel.bungee.api;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Event;

/**
 * Логин игрока, у которого уже есть сессия (загружена из базы или создана для нового игрока).
 * Событие асинхронное. Отмена и причина отмены переходят в LoginEvent.
 */
public class AsyncSessionLoginEvent extends Event implements Cancellable {

    private final Session session;
    private boolean cancelled;
    private BaseComponent[] cancelReasonComponents;

    public AsyncSessionLoginEvent(Session session, boolean cancelled, BaseComponent[] cancelReasonComponents) {
        this.session = session;
        this.cancelled = cancelled;
        this.cancelReasonComponents = cancelReasonComponents;
    }

    public Session getSession() {
        return session;
    }

    public PendingConnection getConnection() {
        return session.getPendingConnection();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public BaseComponent[] getCancelReasonComponents() {
        return cancelReasonComponents;
    }

    /**
     * Returns null rather than an empty string when no reason has been set, so callers can tell
     * "no reason" apart from an empty one.
     */
    public String getCancelReason() {
        return cancelReasonComponents == null ? null : BaseComponent.toLegacyText(cancelReasonComponents);
    }

    public void setCancelReason(BaseComponent... cancelReason) {
        this.cancelReasonComponents = cancelReason;
    }

    /**
     * TextComponent.fromLegacyText splits the string into components, so colour codes in it become
     * component formatting.
     */
    public void setCancelReason(String cancelReason) {
        setCancelReason(TextComponent.fromLegacyText(cancelReason));
    }

}

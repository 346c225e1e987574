/*
 * Ties each hover action offered for a ChatComponent to the BungeeCord HoverEvent action it
 * produces; only showing text is defined.
 */
package net.drasavel.bungee.util.chatcomponent;

import net.md_5.bungee.api.chat.HoverEvent;

/**
 * Действие при наведении на часть {@link ChatComponent}
 */
public enum Hover {
    show_text(HoverEvent.Action.SHOW_TEXT);

    private final HoverEvent.Action action;

    Hover(HoverEvent.Action action) {
        this.action = action;
    }

    public HoverEvent.Action getAction() {
        return action;
    }
}

/*
 * Ties each click action offered for a ChatComponent to the BungeeCord ClickEvent action it
 * produces; only command running is defined.
 */
package net.drasavel.bungee.util.chatcomponent;

import net.md_5.bungee.api.chat.ClickEvent;

/**
 * Действие при клике на часть {@link ChatComponent}
 */
public enum Click {
    run_command(ClickEvent.Action.RUN_COMMAND);

    private final ClickEvent.Action action;

    Click(ClickEvent.Action action) {
        this.action = action;
    }

    public ClickEvent.Action getAction() {
        return action;
    }
}

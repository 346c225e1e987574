/*
 * Kinds of breach a filter can record on a MessageInfo; one message may hold several.
 */
package net.drasavel.bungee.service.chatcontrol.data;

public enum Violation {
    LIMIT, SWEAR, SPAM, FLOOD, CAPS
}

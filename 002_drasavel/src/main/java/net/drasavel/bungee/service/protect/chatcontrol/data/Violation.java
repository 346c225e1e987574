/*
 * Kinds of rule breaks a filter can record on a MessageInfo.
 */
package net.drasavel.bungee.service.protect.chatcontrol.data;

public enum Violation {
    LIMIT,
    SWEAR,
    SPAM,
    FLOOD,
    CAPS
}

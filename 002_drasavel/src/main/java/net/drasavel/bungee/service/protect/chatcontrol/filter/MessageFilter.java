/*
 * Contract for one chat check: it inspects a session's MessageInfo and may edit it, cancel it or
 * flag it.
 */
package net.drasavel.bungee.service.protect.chatcontrol.filter;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.protect.chatcontrol.data.MessageInfo;

public interface MessageFilter {

    void filter(Session session, MessageInfo messageInfo);

}

package net.drasavel.bungee.service.chatcontrol.filter;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.chatcontrol.data.MessageInfo;

/**
 * Обработчик сообщений.
 */
public interface MessageFilter {

    /**
     * @param session - сессия игрока
     * @param messageInfo - само сообщение
     */
    void filter(Session session, MessageInfo messageInfo);
}

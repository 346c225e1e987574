/*
 * Cancels any message that, with spaces removed and lowercased, contains either of two fixed
 * names, recording a SPAM violation and notifying the sender. Because spaces are removed first, a
 * name spelled with gaps between its letters is still caught.
 */
package net.drasavel.bungee.service.protect.chatcontrol.filter;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.protect.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.protect.chatcontrol.data.Violation;

public class ProtectFilter implements MessageFilter {

    private static final Logger log = Logger.getLogger(ProtectFilter.class.getName());

    @Override
    public void filter(Session session, MessageInfo messageInfo) {

        // data
        String msg = messageInfo.getMessageToEdit().replace(" ", "").toLowerCase();

        if (msg.contains("mineland") || msg.contains("майнленд")) {
            messageInfo.addViolation(Violation.SPAM);
            messageInfo.setCancel(true);
            session.sendTranslation("chatcontrol.filter.spam.violate");
            log.info("Игрок " + session.getName() + " пытался рекламировать (отменено): " + msg);
        }
    }

}

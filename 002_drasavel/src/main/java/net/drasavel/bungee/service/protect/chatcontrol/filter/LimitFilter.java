/*
 * Rate-limits chat per player with a refilling allowance. Time is counted in whole periods of
 * limitTimeMillis, each period adds limitPerTime messages up to a cap of limitBurst, and every
 * message spends one. When nothing is left, the message is cancelled with a LIMIT violation.
 */
package net.drasavel.bungee.service.protect.chatcontrol.filter;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.protect.chatcontrol.ChatControlService;
import net.drasavel.bungee.service.protect.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.protect.chatcontrol.data.SessionChatInfo;
import net.drasavel.bungee.service.protect.chatcontrol.data.Violation;

public final class LimitFilter implements MessageFilter {

    private final static Logger log = Logger.getLogger(LimitFilter.class.getName());

    private final ChatControlService chatControlService;

    public LimitFilter(ChatControlService chatControlService) {
        this.chatControlService = chatControlService;
    }

    @Override
    public void filter(Session session, MessageInfo messageInfo) {
        SessionChatInfo chatInfo = this.chatControlService.getChatInfo(session);

        // handle limit time
        long currentTime = System.currentTimeMillis();
        long leftTime = currentTime - chatInfo.getLimitTime();
        // The period must be non-zero, or this long division throws ArithmeticException. Because
        // limitTime starts at 0, the first message sees a huge period count and fills the
        // allowance up to the cap.
        long needToAddLimits = leftTime / this.chatControlService.getLimitTimeMillis();

        if (needToAddLimits > 0) {
            // limitTime moves by whole periods only, so leftover time counts toward the next
            // refill. Example: period 1000 ms, 1 per period, cap 3, allowance 0 and 2500 ms
            // elapsed give 2 periods, so limitTime advances 2000 ms and the allowance becomes 2;
            // this message then spends one.
            chatInfo.setLimitTime(chatInfo.getLimitTime() + needToAddLimits * this.chatControlService.getLimitTimeMillis());
            int add = (int) Math.min(this.chatControlService.getLimitBurst(), chatInfo.getLimitBurst() + needToAddLimits * this.chatControlService.getLimitPerTime());
            chatInfo.setLimitBurst(add);
        }

        // handle limit burst
        if (chatInfo.getLimitBurst() > 0) {
            chatInfo.setLimitBurst(Math.max(0, chatInfo.getLimitBurst() - 1));
        } else if (chatInfo.getLimitBurst() == 0) {
            messageInfo.addViolation(Violation.LIMIT);
            messageInfo.setCancel(true);
            session.sendTranslation("нельзя_часто_писать");
            log.info("Лимит отправки сообщений для игрока " + session.getName() + ", отмена сообщения: " + messageInfo.getMessageToEdit());
        }
    }

}

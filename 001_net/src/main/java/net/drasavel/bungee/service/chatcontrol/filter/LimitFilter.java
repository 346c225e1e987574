/*
 * Rate-limits chat per player with a refilling allowance. Each whole getLimitTimeMillis period
 * since limitTime adds getLimitPerTime messages, up to getLimitBurst. Each message spends one, and
 * a message sent with none left is cancelled and marked LIMIT.
 */
package net.drasavel.bungee.service.chatcontrol.filter;

import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.chatcontrol.ChatControlService;
import net.drasavel.bungee.service.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.chatcontrol.data.SessionChatInfo;
import net.drasavel.bungee.service.chatcontrol.data.Violation;

public final class LimitFilter implements MessageFilter {

    private static final Logger log = Logger.getLogger(LimitFilter.class.getName());

    private final ChatControlService chatControlService;

    public LimitFilter(ChatControlService chatControlService) {
        this.chatControlService = chatControlService;
    }

    @Override
    public void filter(Session session, MessageInfo messageInfo) {
        SessionChatInfo chatInfo = chatControlService.getChatInfo(session);
        long currentTime = System.currentTimeMillis();
        long leftTime = currentTime - chatInfo.getLimitTime();
        // Integer division counts whole periods only; getLimitTimeMillis must be non-zero.
        long needToAddLimits = leftTime / chatControlService.getLimitTimeMillis();
        if (needToAddLimits > 0) {
            // The clock moves by whole periods, not to now, so leftover time counts toward the
            // next refill. Example: period 1000, per-time 1, burst 3, 0 left, message 2500 ms
            // after limitTime: the clock advances 2000, the allowance becomes 2, and it is 1 after
            // this message.
            chatInfo.setLimitTime(chatInfo.getLimitTime() + needToAddLimits * chatControlService.getLimitTimeMillis());
            // The sum is capped in long arithmetic before the int cast.
            int add = (int) Math.min(chatControlService.getLimitBurst(),
                    chatInfo.getLimitBurst() + needToAddLimits * chatControlService.getLimitPerTime());
            chatInfo.setLimitBurst(add);
        }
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

/*
 * Holds per-player chat state keyed by the session's id: a FixedSizeList of recent messages
 * created with size 100, and the allowance counters that LimitFilter refills and spends. Equality
 * uses only playerId.
 */
package net.drasavel.bungee.service.protect.chatcontrol.data;

import lombok.Data;
import lombok.EqualsAndHashCode;
import net.drasavel.bungee.api.Session;

@Data
@EqualsAndHashCode(of = "playerId")
public class SessionChatInfo {

    private final int playerId;
    private final FixedSizeList<MessageInfo> messageHistory = new FixedSizeList<>(100);
    private int limitBurst = 0;
    private long limitTime = 0L;

    public SessionChatInfo(Session session) {
        this.playerId = session.getId();
    }

    public void addMessage(MessageInfo messageInfo) {
        this.messageHistory.add(messageInfo);
    }

    /**
     * Returns null when no message has been recorded yet; FloodFilter treats that as nothing to
     * compare against.
     */
    public MessageInfo getLastSentMessage() {
        return this.messageHistory.isEmpty() ?
               null :
               this.messageHistory.get(this.messageHistory.size() - 1);
    }
}

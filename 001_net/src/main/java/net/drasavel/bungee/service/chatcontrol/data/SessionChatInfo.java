/*
 * Holds one player's chat state, compared by session id: a history of up to 100 MessageInfo
 * entries used by the flood check, plus the limitBurst and limitTime counters that LimitFilter
 * reads and updates.
 */
package net.drasavel.bungee.service.chatcontrol.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import net.drasavel.bungee.api.Session;

@ToString
@EqualsAndHashCode(of = "playerId")
@Getter
public class SessionChatInfo {

    private final int playerId;
    private final FixedSizeList<MessageInfo> messageHistory = new FixedSizeList<>(100);
    /**
     * Both counters start at 0, so LimitFilter sees a refill clock far in the past and grants the
     * full burst on the first message.
     */
    @Setter private int limitBurst = 0;
    @Setter private long limitTime = 0L;

    public SessionChatInfo(Session session) {
        this.playerId = session.getId();
    }

    public void addMessage(MessageInfo messageInfo) {
        messageHistory.add(messageInfo);
    }

    public MessageInfo getLastSentMessage() {
        // Returns null for an empty history, else the entry at the highest index.
        return messageHistory.isEmpty() ? null : messageHistory.get(messageHistory.size() - 1);
    }

}

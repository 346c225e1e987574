/*
 * Message value holding id, sender, peer and text, with settable forwarded messages and payload,
 * and a chat id derived from the peer id.
 */
package su.selromex.botapi.objects;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class Message {

    public static final int CHAT_PREFIX = 2_000_000_000;

    private final int messageId;
    private final int userId;
    private final int peerId;
    private final String body;
    @Setter
    private List<Message> forwardedMessages;
    @Setter
    private String payload;

    /**
     * Forwarded messages default to an empty list and payload to null, so getForwardedMessages has
     * a list to wrap.
     */
    public Message(int messageId, int userId, int peerId, String body) {
        this(messageId, userId, peerId, body, Collections.emptyList(), null);
    }

    /**
     * For example, peer 2000000005 gives chat id 5 and is a chat, while a user peer such as 12345
     * gives a negative value and is not.
     */
    public boolean isFromChat() {
        return getChatId() > 0;
    }

    /**
     * Read-only view of the stored list, so later changes to that list still show through it.
     */
    public List<Message> getForwardedMessages() {
        return Collections.unmodifiableList(forwardedMessages);
    }

    // Chat peer ids are offset by CHAT_PREFIX; a positive result means a chat.
    public int getChatId() {
        return peerId - CHAT_PREFIX;
    }

}

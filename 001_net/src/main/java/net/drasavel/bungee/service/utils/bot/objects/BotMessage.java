/*
 * Lombok data holder for a message that may nest further BotMessage instances as forwarded
 * messages.
 */
package net.drasavel.bungee.service.utils.bot.objects;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BotMessage {

    private long messageId, playerId, peerId;
    private boolean isFromChat;
    private String body;
    private List<BotMessage> forwardedMessages;
    private String payload;

    public long getChatId() {
        // Subtracts two billion from peerId: 2000000007 gives 7.
        return peerId - 2000000000;
    }

    public List<BotMessage> getForwardedMessages() {
        // Returns a read-only view on each call; a null list throws NullPointerException.
        return Collections.unmodifiableList(forwardedMessages);
    }

}

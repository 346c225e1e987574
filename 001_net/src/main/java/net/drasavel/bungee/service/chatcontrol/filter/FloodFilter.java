/*
 * Shortens runs of a repeated character and cancels a message that is too similar to the sender's
 * previous one and sent too soon after it. Thresholds are read from ChatControlService on each
 * call. The previous message comes from the SessionChatInfo history that the service holds for the
 * session.
 */
package net.drasavel.bungee.service.chatcontrol.filter;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.chatcontrol.ChatControlService;
import net.drasavel.bungee.service.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.chatcontrol.data.SessionChatInfo;

import org.apache.commons.lang3.StringUtils;

public final class FloodFilter implements MessageFilter {

    private static final Logger log = Logger.getLogger(FloodFilter.class.getName());
    private static final Pattern SYMBOLIC_FLOOD = Pattern.compile("(.)\\1+");

    private final ChatControlService chatControlService;

    public FloodFilter(ChatControlService chatControlService) {
        this.chatControlService = chatControlService;
    }

    @Override
    public void filter(Session session, MessageInfo messageInfo) {
        SessionChatInfo chatInfo = chatControlService.getChatInfo(session);
        // The collapsed text is always stored as the cleaned text, even when no run was shortened,
        // and it is also the text compared below.
        String currentMessageText = removeSymbolicFlood(messageInfo.getMessageToEdit());
        messageInfo.setCleanMessage(currentMessageText);
        MessageInfo lastSentMessage = chatInfo.getLastSentMessage();
        // A player's first message and messages shorter than the length threshold skip the
        // similarity check.
        if (lastSentMessage != null && currentMessageText.length() >= chatControlService.getMessageLengthThreshold()) {
            String lastSentMessageText = lastSentMessage.getMessageToEdit();
            // commons-lang3 returns a value from 0 to 1 here, with 1 for identical strings, so a
            // higher number means a closer repeat.
            double similarityPercent = StringUtils.getJaroWinklerDistance(lastSentMessageText, currentMessageText);
            log.info(String.format("Last message: %s, current message: %s, similarityPercent: %s",
                    lastSentMessageText, currentMessageText, similarityPercent));
            // Both conditions must hold; a near-identical message sent after the flood window has
            // passed goes through.
            if (similarityPercent >= chatControlService.getSimilarityThreshold()
                    && (messageInfo.getTimeSent() - lastSentMessage.getTimeSent()) <= chatControlService.getFloodThresholdMillis()) {
                messageInfo.setCancel(true);
                session.sendTranslation("chatcontrol.filter.flood.violate");
                log.info("Игрок " + session.getName() + " пытался флудить (отменено): " + currentMessageText);
            }
        }
    }

    /**
     * Collapses each run of two or more equal characters found by SYMBOLIC_FLOOD to at most
     * getRepeatingCharsThreshold characters; with a threshold of 3, "heeeeey!!" keeps "eee" and
     * the two-character "!!" and becomes "heeey!!".
     */
    private String removeSymbolicFlood(String text) {
        Matcher matcher = SYMBOLIC_FLOOD.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String group = matcher.group();
            if (group.length() > chatControlService.getRepeatingCharsThreshold()) {
                // quoteReplacement keeps a run of '$' or '\' from being read as a group reference.
                matcher.appendReplacement(builder, Matcher.quoteReplacement(group.substring(0, chatControlService.getRepeatingCharsThreshold())));
            } else {
                matcher.appendReplacement(builder, Matcher.quoteReplacement(group));
            }
        }
        // Copies the text after the last run, which appendReplacement leaves out.
        matcher.appendTail(builder);
        return builder.toString();
    }
}

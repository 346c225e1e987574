/*
 * Cuts long runs of one repeated character, and cancels a message that closely matches the
 * sender's previous message when both fall within a short window. The shortened text is always
 * stored as the clean message, even when the message is allowed, so later filters see it. The
 * thresholds for run length, minimum length, similarity and time all come from ChatControlService,
 * as does the per-session history.
 */
package net.drasavel.bungee.service.protect.chatcontrol.filter;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.protect.chatcontrol.ChatControlService;
import net.drasavel.bungee.service.protect.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.protect.chatcontrol.data.SessionChatInfo;

import org.apache.commons.lang3.StringUtils;

public final class FloodFilter implements MessageFilter {

	private final static Logger log = Logger.getLogger(FloodFilter.class.getName());

	private static final Pattern SYMBOLIC_FLOOD = Pattern.compile("(.)\\1+");

	private final ChatControlService chatControlService;

	public FloodFilter(ChatControlService chatControlService) {
		this.chatControlService = chatControlService;
	}

	@Override
	public void filter(Session session, MessageInfo messageInfo) {
		SessionChatInfo chatInfo = this.chatControlService.getChatInfo(session);

		String currentMessageText = removeSymbolicFlood(messageInfo.getMessageToEdit());
		messageInfo.setCleanMessage(currentMessageText);
		MessageInfo lastSentMessage = chatInfo.getLastSentMessage();

		if (lastSentMessage == null) { // there was no previous messages, it's ok
			return;
		}

		// Messages shorter than the length threshold skip the similarity check but keep their
		// shortened text.
		if (currentMessageText.length() < this.chatControlService.getMessageLengthThreshold()) {
			return;
		}

		String lastSentMessageText = lastSentMessage.getMessageToEdit();
		// The commons-lang3 call returns a similarity in which identical strings give 1.0, so a
		// higher value means a closer repeat.
		double similarityPercent = StringUtils.getJaroWinklerDistance(lastSentMessageText, currentMessageText);

		log.info(String.format("Last message: %s, current message: %s, similarityPercent: %s", lastSentMessageText, currentMessageText, similarityPercent));

		if (similarityPercent >= this.chatControlService.getSimilarityThreshold()) {
			// Both times are set when each MessageInfo is created, so the gap is the milliseconds
			// between the two messages being built.
			if (messageInfo.getTimeSent() - lastSentMessage.getTimeSent() <= this.chatControlService.getFloodThresholdMillis()) {
				messageInfo.setCancel(true);
				session.sendTranslation("chatcontrol.filter.flood.violate");
				log.info("Игрок " + session.getName() + " пытался флудить (отменено): " + currentMessageText);
			}
		}
	}

	/*
	 * Shortens runs of one repeated character to the repeating-chars threshold.
	 */
	private String removeSymbolicFlood(String text) {
		Matcher matcher = SYMBOLIC_FLOOD.matcher(text);
		// With a threshold of 3, "noooooo!!" becomes "nooo!!": the run of six o's is cut to three,
		// and the two-character run of ! is copied back unchanged.
		StringBuilder builder = new StringBuilder();

		while (matcher.find()) {
			String group = matcher.group();

			if (group.length() > this.chatControlService.getRepeatingCharsThreshold()) {
				// quoteReplacement keeps a $ or backslash in the run from being read as a group
				// reference.
				matcher.appendReplacement(builder, Matcher.quoteReplacement(group.substring(0, this.chatControlService.getRepeatingCharsThreshold())));
				continue;
			}

			matcher.appendReplacement(builder, Matcher.quoteReplacement(group));
		}

		matcher.appendTail(builder);
		return builder.toString();
	}
}

/*
 * Cancels messages that look like a domain name or an IPv4 address and records a SPAM violation,
 * unless the session carries any of four metadata flags that bypass the check. Color codes written
 * with & are translated and then stripped first, so codes placed inside an address do not hide it.
 */
package net.drasavel.bungee.service.protect.chatcontrol.filter;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.protect.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.protect.chatcontrol.data.Violation;
import net.md_5.bungee.api.ChatColor;

public class SpamFilter implements MessageFilter {

    private static final Logger log = Logger.getLogger(SpamFilter.class.getName());

    @Override
    public void filter(Session session, MessageInfo messageInfo) {

        // pass filter
        if (session.hasMetadata("video.read") ||
            session.hasMetadata("video.comment") ||
            session.hasMetadata("stream.read") ||
            session.hasMetadata("stream.comment")) {
            return;
        }

        // data
        String messageText = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', messageInfo.getMessageToEdit()));

        // match text
        Matcher domainMatcher = DOMAIN_PATTERN.matcher(messageText);
        Matcher ipMatcher = IP_PATTERN.matcher(messageText);

        // DOMAIN_PATTERN is wrapped in .* so matches() accepts it anywhere in the text, while
        // IP_PATTERN uses find(). For example, "join us at hi.there" is flagged because "there" is
        // a 2-6 letter ending followed by the end of the text.
        if (domainMatcher.matches() || ipMatcher.find()) {
            messageInfo.addViolation(Violation.SPAM);
            messageInfo.setCancel(true);
            session.sendTranslation("chatcontrol.filter.spam.violate");
            log.info("Игрок " + session.getName() + " пытался рекламировать (отменено): " + messageText);
        }
    }

    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
            ".*[a-zA-Zа-яА-ЯёЁ0-9_-]+(\\.[a-zA-Zа-яА-ЯёЁ0-9_-]+)*\\.[a-zA-Zа-яА-ЯёЁ]{2,6}(?=$|[^a-zA-Zа-яА-ЯёЁ0-9_-])+.*",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Each octet is limited to 0-255, and the separators may be any of . , $ & # or -, so
     * "1,2,3,4" counts as an address.
     */
    private static final Pattern IP_PATTERN = Pattern.compile(
            "(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])[.,$&#-]){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])",
            Pattern.CASE_INSENSITIVE
    );
}

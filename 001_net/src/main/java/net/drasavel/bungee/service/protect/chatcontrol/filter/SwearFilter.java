/*
 * Masks blacklisted words in a message. The constructor joins the service's swear fragments into
 * one case-insensitive alternation regex that only finds candidates. Each hit is widened to its
 * space-delimited word, trimmed of a leading '!' and one trailing comma or period, and replaced
 * with "^_^" only if ChatControlService blacklists it. Masked words go to the player log, and
 * after all matches the message gets SWEAR and the masked text.
 */
package net.drasavel.bungee.service.protect.chatcontrol.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.protect.chatcontrol.ChatControlService;
import net.drasavel.bungee.service.protect.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.protect.chatcontrol.data.Violation;
import net.drasavel.core.api.PlayerLoggerService;

public final class SwearFilter implements MessageFilter {

    private final ChatControlService chatControlService;
    private final PlayerLoggerService playerLoggerService;
    private final Pattern swearRegex;

    public SwearFilter(ChatControlService chatControlService, PlayerLoggerService playerLoggerService) {
        this.chatControlService = chatControlService;
        this.playerLoggerService = playerLoggerService;
        StringBuilder pat = new StringBuilder();
        // Fragments are joined unescaped, so each one acts as a regex; empty entries are skipped.
        for (String word : chatControlService.getSwear()) {
            if (word.isEmpty()) continue;
            if (pat.length() == 0) {
                pat = new StringBuilder(word);
            } else {
                pat.append("|").append(word);
            }
        }
        swearRegex = Pattern.compile(pat.toString(), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public void filter(Session session, MessageInfo messageInfo) {
        String messageText = messageInfo.getMessageToEdit();
        // The matcher runs on the text as it was before masking; reassigning messageText below
        // does not affect it.
        Matcher swearMatcher = swearRegex.matcher(messageText);
        boolean addViolation = false;
        while (swearMatcher.find()) {
            // Skips empty or blank matches, which a fragment able to match nothing would produce.
            if (swearMatcher.group().trim().isEmpty()) {
                continue;
            }
            // getMessageToEdit stays unchanged until after the loop, so the match offsets still
            // fit this text.
            String found = getWord(messageInfo.getMessageToEdit().toLowerCase(), swearMatcher.start(), swearMatcher.end());
            // getWord keeps a leading '!' and a trailing ',' or '.', which are stripped here
            // before the blacklist lookup.
            if (found.charAt(0) == '!') {
                found = found.substring(1).trim();
            }
            if (found.charAt(found.toCharArray().length - 1) == ',' || found.charAt(found.toCharArray().length - 1) == '.') {
                found = new StringBuffer(found).delete(found.toCharArray().length - 1, found.toCharArray().length).toString();
            }
            found = found.replaceAll("\\s+", " ").trim();
            if (chatControlService.isBlacklisted(found)) {
                addViolation = true;
                // Every case-insensitive occurrence of the word is masked, not just this match.
                messageText = Pattern.compile(Pattern.quote(found), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                        .matcher(messageText).replaceAll("^_^");
                playerLoggerService.log(session.getId(), "Слово заблокировано: " + found);
            }
        }
        if (addViolation) {
            messageInfo.addViolation(Violation.SWEAR);
            messageInfo.setCleanMessage(messageText);
        }
    }

    /**
     * Widens [start, end) to the surrounding space-delimited word. In "well badword, ok", a match
     * at 5..8 finds the spaces at 4 and 13 and returns "badword," after the trim.
     */
    private String getWord(String message, int start, int end) {
        int wordStart = 0;
        int wordEnd = message.length();
        char[] chars = message.toCharArray();
        for (int i = start; i >= 0; i--) {
            if (chars[i] == ' ') {
                wordStart = i;
                break;
            }
        }
        for (int i = end; i < message.length(); i++) {
            if (chars[i] == ' ') {
                wordEnd = i;
                break;
            }
        }
        String word = message.substring(wordStart, wordEnd);
        return word.trim();
    }
}

/*
 * Lowercases messages that are mostly capital letters, counting only words that are not the name
 * of a player online on the sender's backend server. It marks the message CAPS and notifies the
 * player but does not cancel it.
 */
package net.drasavel.bungee.service.chatcontrol.filter;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.chatcontrol.data.Violation;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;
import net.drasavel.core.util.MathUtils;
import net.md_5.bungee.api.config.ServerInfo;

public final class CapsFilter implements MessageFilter {

    private static final Logger log = Logger.getLogger(CapsFilter.class.getName());

    private BukkitServerService serverService;

    @Override
    public void filter(Session session, MessageInfo messageInfo) {
        // Without a known backend server the message is left as it is; a missing status only
        // empties the name list, so every word counts.
        ServerInfo serverInfo = PlayerUtils.getServerInfo(session.getPlayer());
        if (serverInfo == null) {
            return;
        }
        System.out.println("serverInfo = " + serverInfo);
        BukkitServerStatus status = serverService.getStatus(serverInfo.getName());
        System.out.println("status = " + status);
        String message = messageInfo.getMessageToEdit();
        if (message.length() <= 5) return; // Игнорим слишком короткие сообщения
        List<String> playerNames = status != null ? status.getOnlineNames() : Collections.emptyList();
        // Words are split on single spaces and compared to player names exactly and
        // case-sensitively, so a name followed by punctuation is counted.
        String[] messageParts = message.split(" ");
        int totalCapsChars = 0;
        for (String part : messageParts) {
            if (!playerNames.contains(part)) {
                totalCapsChars += getCapsCount(part);
            }
        }
        // The test compares capitals in non-name words with the message's letters only, since
        // [^\pL] strips digits, spaces and punctuation; if getPercent gives a plain percentage, 6
        // capitals among 10 letters give 60 and trigger the rewrite.
        System.out.println("totalCapsChars = " + totalCapsChars);
        // Percentage
        if (MathUtils.getPercent(totalCapsChars, message.replaceAll("[^\\pL]", "").length()) >= 50) {
            for (String part : messageParts) {
                if (!playerNames.contains(part)) {
                    // Player names keep their case; every other word is lowercased.
                    message = message.replace(part, part.toLowerCase());
                }
            }
            session.sendTranslation("chatcontrol.filter.caps.violate");
            log.info("Игрок " + session.getName() + " пытался капсить: " + messageInfo.getOriginalMessage());
            // Later filters see the lowercased text through getMessageToEdit, while the log line
            // above keeps the original.
            messageInfo.setCleanMessage(message);
            messageInfo.addViolation(Violation.CAPS);
        }
    }

    /**
     * Counts characters that Character.isUpperCase accepts in any script, so "HeLLo" gives 3 and
     * digits or symbols add nothing.
     */
    private int getCapsCount(String message) {
        int count = 0;
        for (char ch : message.toCharArray()) {
            if (Character.isUpperCase(ch)) {
                ++count;
            }
        }
        return count;
    }

    public CapsFilter(BukkitServerService serverService) {
        this.serverService = serverService;
    }
}

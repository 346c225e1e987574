package net.drasavel.bungee.service.commandchat;

import java.util.regex.Pattern;

import net.drasavel.bungee.api.Session;

/**
 * Цветовые коды & в сообщениях чатов команд
 */
final class ColorUtils {
    private static final Pattern COLOR = Pattern.compile("&([0-9a-fA-FrR])");
    private static final Pattern FORMAT = Pattern.compile("&([k-oK-O])");

    /**
     * Заменяет коды цветов &0-&f на §; коды форматирования (&k-&o) - только игрокам с правом drasavel.libs.chat.color
     */
    static String colored(Session sender, String message) {
        // Colour codes and &r are converted for every sender. The captured letter keeps its case.
        message = COLOR.matcher(message).replaceAll("§$1");
        // Formatting codes k-o need the permission. Without it they stay as literal &k text.
        if (sender.hasPermission("drasavel.libs.chat.color")) {
            message = FORMAT.matcher(message).replaceAll("§$1");
        }
        return message;
    }

    private ColorUtils() {
        throw new UnsupportedOperationException();
    }
}

package net.drasavel.core.util;

import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

public final class ChatComponentUtils {
    /**
     * § or & followed by a colour digit 0-9 or a-f, a format code k-o, or reset r, in either case.
     */
    private static final Pattern COLOR = Pattern.compile("[§&][0-9a-fk-orA-FK-OR]");

    /**
     * Удаляет коды цветов и форматирования (§a, &a)
     */
    public static String removeColors(String text) {
        // Example: "&aHi §lthere" gives "Hi there". Null stays null.
        return text == null ? null : COLOR.matcher(text).replaceAll("");
    }

    /**
     * Текст с кодами цветов в JSON сообщения чата
     */
    public static String textToJson(String text) {
        return ComponentSerializer.toString(TextComponent.fromLegacyText(text));
    }

    private ChatComponentUtils() {
        throw new UnsupportedOperationException();
    }
}

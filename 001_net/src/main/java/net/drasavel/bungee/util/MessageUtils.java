/*
 * Sends a translated message to sessions. All translations of the key are built once, and each
 * player gets the text for its own language.
 */
package net.drasavel.bungee.util;

import java.util.Collection;
import java.util.Map;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;

public class MessageUtils {

    public static void broadcast(String key, String... replace) {
        // Targets every session returned by Session.getSessions().
        broadcast(Session.getSessions(), key, replace);
    }

    public static void broadcast(Collection<Session> players, String key, String... replace) {
        // The early return skips building translations when there is nobody to send to.
        if (players.size() == 0) {
            return;
        }
        Map<Lang, String> message = Message.getAllTranslations(key, replace);
        for (Session player : players) {
            player.getPlayer().sendMessage(message.get(player.getLang()));
        }
    }

}

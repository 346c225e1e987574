package net.drasavel.core.util.bot;

import net.drasavel.core.api.Redis;

/**
 * Сообщения в чаты ботов (VK, Telegram, Discord) из любой части плагина.
 * Сообщение уходит в redis-канал, его слушает BotService главной банжи и пересылает в нужные чаты:
 * chat.staff.bot - чаты стаффа, chat.staff.admins - чаты админов, chat.players.bot - чаты игроков.
 */
public final class BotController {

    /**
     * The payload is the plain text "emoji message". channel is the Redis channel name, for
     * example chat.staff.bot.
     */
    public static void sendStaffMessage(String emoji, String message, String channel) {
        Redis.getJedis().publish(channel, emoji + " " + message);
    }

    private BotController() {
        throw new UnsupportedOperationException();
    }
}

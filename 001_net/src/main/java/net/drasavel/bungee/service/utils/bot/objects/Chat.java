package net.drasavel.bungee.service.utils.bot.objects;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Беседа бота (таблица bot_chats): id беседы и её настройки (greeting, trusted, notify-kick...)
 */
@Data
@AllArgsConstructor
public class Chat {

    /**
     * The constructor takes id, then properties; field order defines it.
     */
    private int id;
    private Properties properties;

}

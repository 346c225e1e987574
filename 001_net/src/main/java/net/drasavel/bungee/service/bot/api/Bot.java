package net.drasavel.bungee.service.bot.api;

import java.io.File;

/**
 * Sends text, photos and stickers to a chat identified by a Long id.
 */
public interface Bot {
    String version = "1.9.4";

    void sendMessage(Long chatId, String text);

    void sendPhoto(Long chatId, File photo);

    void sendSticker(Long chatId, Integer sticker);

}

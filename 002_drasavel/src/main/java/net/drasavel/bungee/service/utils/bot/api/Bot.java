/*
 * Shared contract for the platform bots: send text, photos or stickers to a chat id.
 */
package net.drasavel.bungee.service.utils.bot.api;

import java.io.File;

public interface Bot {

    String version = "1.9.4";

    void sendMessage(Long player, String message);

    void sendPhoto(Long chatId, File photo);


    void sendSticker(Long chatId, Integer stickerId);
}

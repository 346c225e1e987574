/*
 * Chat and bot ids for one named bot, read from config keys that start with the bot's name.
 */
package net.drasavel.bungee.service.utils.bot.api;

import net.drasavel.core.api.Config;

public class BotData {
    private final String name;
    private final long playerChatId;
    private final long staffChatId;
    private final long staffAdminsChatId;
    private final long botId;

    /**
     * For the name "vk" this reads keys such as "vk-player-chat-id" and "vk-bot-id", using "1" as
     * each default. A value that is not a valid long makes Long.parseLong throw, so construction
     * fails.
     */
    public BotData(String name, Config config) {
        this.name = name;
        this.playerChatId = Long.parseLong(config.getOrSet(name + "-player-chat-id", "1"));
        this.staffChatId = Long.parseLong(config.getOrSet(name + "-staff-chat-id", "1"));
        this.staffAdminsChatId = Long.parseLong(config.getOrSet(name + "-admin-chat-id", "1"));
        this.botId = Long.parseLong(config.getOrSet(name + "-bot-id", "1"));
    }

    @Override
    public String toString() {
        return "BotData{" +
                "name='" + name + '\'' +
                ", playerChatId=" + playerChatId +
                ", staffChatId=" + staffChatId +
                ", staffAdminsChatId=" + staffAdminsChatId +
                ", botId=" + botId +
                '}';
    }

    public String getName() {
        return name;
    }

    public long getPlayerChatId() {
        return playerChatId;
    }

    public long getStaffChatId() {
        return staffChatId;
    }

    public long getStaffAdminsChatId() {
        return staffAdminsChatId;
    }

    public long getBotId() {
        return botId;
    }
}

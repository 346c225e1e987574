/*
 * Holds shared string keys for bot features, with the nested Config class grouping configuration
 * key names. Private constructors keep both classes from being instantiated.
 */
package net.drasavel.bungee.service.utils.bot;

public class BotConstants {
    public static final String BOT = "bot";
    public static final String BOT_UPDATE = "bot-update";
    public static final String BOT_LINK = "bot-link";
    public static final String BOT_NOTIFY = "bot-notify";
    public static final String BOT_IMPORTANT = "bot-important";
    public static final String BLACKLIST = "blacklist";
    private BotConstants() {

    }

    public static class Config {
        /**
         * Configuration key for the name of the main proxy.
         */
        public static final String MAIN_BUNGEE_NAME = "main-bungee-name";
        private Config() {

        }
    }
}

/*
 * String constants for bot-related keys, plus a nested Config holder for configuration key names.
 * The private constructors keep both classes from being instantiated.
 */
package net.drasavel.bungee.service.utils.bot;

public class Constants {
    public static final String BOT = "bot";
    public static final String IS_MAIN_BOT = "is-main-bot";
    public static final String MAX_DAILY_REWARD_COINS = "max-daily-reward-coins";
    public static final String BOT_UPDATE = "bot-update";
    public static final String BOT_LINK = "bot-link";
    public static final String BOT_NOTIFY = "bot-notify";
    public static final String BOT_IMPORTANT = "bot-important";
    public static final String BLACKLIST = "blacklist";

    public static class Config {
        public static final String MAIN_BUNGEE_NAME = "main-bungee-name";

        private Config() {
        }

    }

    private Constants() {
    }
}

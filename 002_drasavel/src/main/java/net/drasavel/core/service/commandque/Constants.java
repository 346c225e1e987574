/*
 * Holds shared constants: a default proxy server name and integer codes for when a queued command
 * runs.
 */
package net.drasavel.core.service.commandque;

public class Constants {

    private Constants() {
    }

    public static final String DEFAULT_BUNGEE_SERVER_NAME = "bungeecord-25566";

    public static class CommandType {
        private CommandType() {}

        public static final int ON_JOIN = 0;
        public static final int AT_ONCE = 1;
    }
}

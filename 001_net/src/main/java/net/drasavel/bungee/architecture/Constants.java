/*
 * Holds shared string constants: a proxy name, a test server name, command labels and permission
 * nodes, grouped in nested holder classes whose private constructors prevent instantiation.
 */
package net.drasavel.bungee.architecture;

public class Constants {

    public static final String BUNGEE = "bungee";
    public static final String TEST_SERVER_NAME = "pre_release";

    private Constants() {

    }

    public static class Command {

        public static final String CHAT_CONTROL = "chatcontrol";
        public static final String ACCEPT_VOTE = "acceptvote";

        private Command() {

        }

    }

    public static class Permission {

        private Permission() {

        }

        public static class Command {

            public static final String COMMAND_PERM = "drasavel.permission.command.bungee";

            /**
             * Permission nodes extend COMMAND_PERM, so this one resolves to
             * drasavel.permission.command.bungee.chatcontrol.
             */
            public static final String CHAT_CONTROL = COMMAND_PERM + ".chatcontrol";
            public static final String ACCEPT_VOTE = COMMAND_PERM + ".acceptvote";

            private Command() {

            }

        }

    }
}

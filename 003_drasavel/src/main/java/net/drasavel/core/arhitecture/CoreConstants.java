/*
 * Gathers the string constants used across the code: translation keys, metadata and permission
 * names, command words and placeholder tokens. Each group is a static nested class with a private
 * constructor, so the values are reached by qualified name, such as
 * CoreConstants.Translation.Error.NOT_FOUND, and no instance is created. Every field is a
 * compile-time constant, so its value is copied into each class that uses it, and changing a value
 * requires recompiling those classes.
 */
package net.drasavel.core.arhitecture;

public class CoreConstants {

    /**
     * KEY and LANG include a trailing colon in the value itself, unlike the other top-level names.
     */
    public static final String ADMIN = "admin";
    public static final String KEY = "key:";
    public static final String LANG = "lang:";
    public static final String DRASAVEL = "drasavel";
    public static final String GUI = "gui";
    /**
     * Suffix appended to other constants to form plurals, as in Command.Argument.ITEMS.
     */
    public static final String S = "s";

    /**
     * Holds message keys. Most nested groups put their root constant before a dot: Error.ERROR is
     * "error" and Error.NOT_FOUND is "error.не_найдено". The values are plain literals, not built
     * from the roots, so changing one character produces a different key and renaming a root
     * leaves its children untouched.
     */
    public static class Translation {
        public static final String MAIN_MENU = "main_menu";
        public static final String CHOOSE_NICK = "выбрать_ник";
        public static final String SELECT_VALUE_IN_RANGE = "выбери_значение_в_диапазоне";
        public static final String SELECT_ONE_FROM_VARIANTS = "укажите_одно_из_перечисленных";

        /**
         * Translation.Command is a separate class from the top-level CoreConstants.Command, and
         * both hold a "command" value, so only the qualified name tells the groups apart.
         */
        public static class Command {
            public static final String COMMAND = "command";
            public static final String COMMAND_HELP = "command.help";

            /**
             * Private, so the holder cannot be instantiated from outside; every nested group and
             * the top-level class repeat this pattern.
             */
            private Command() {
            }
        }

        /**
         * Holds keys for failure messages; each _CHOOSE variant is a key of its own beside its
         * plain form, not a suffix added at runtime.
         */
        public static class Error {
            public static final String ERROR = "error";
            public static final String COMMAND = "error.команда";
            public static final String POINT = "error.наведи";
            public static final String NOT_FOUND = "error.не_найдено";
            public static final String NOT_HAVE_PAGE = "errornot_have_page";
            public static final String INVALID_VALUE = "error.некорректное_значение";
            public static final String VALUE_ALREADY_USE = "error.значение_уже_есть";
            public static final String ARGUMENT_NOT_FOUND = "error.аргумент_не_найден";
            public static final String NOT_HAVE_PERMISSION = "error.нет_прав";
            public static final String WRONG_COUNT_ARGUMENT = "error.неправильное_количество_аргументов";
            public static final String MATERIAL_NOT_FOUND = "error.материал_не_найден";
            public static final String BLOCK_NOT_FOUND = "error.блок_не_найден";
            public static final String SEE_ON_MATERIAL = "error.смотри_на_материал";
            public static final String PLAYER_NOT_ONLINE = "error.этот_игрок_не_онлайн";
            public static final String PLAYER_NOT_FOUND = "error.игрок_не_найден";
            public static final String PLAYER_NOT_FOUND_CHOOSE = "error.игрок_не_найден_выбор";
            public static final String THIS_PLAYER_NOT_HAVE = "error.этого_игрока_никогда_не_было";
            public static final String THIS_PLAYER_NOT_HAVE_CHOOSE = "error.этого_игрока_никогда_не_было_выбор";
            public static final String FILE_NOT_FOUND = "error.файл_не_найден";

            private Error() {
            }
        }

        /**
         * Help, Success and Action share one layout: a root constant followed by keys that begin
         * with that root and a dot.
         */
        public static class Help {
            public static final String HELP = "help";
            public static final String ENTER_NUMBER = "help.введи_число";

            private Help() {
            }
        }

        public static class Success {
            public static final String SUCCESS = "success";
            public static final String SUCCESSFUL = "success.успешно";
            public static final String FOUNDED = "success.найдено";
            public static final String COMPLETE = "success.выполнено";

            private Success() {
            }
        }

        public static class Action {
            public static final String ACTION = "action";
            public static final String CANCEL = "action.действие_отменено";

            private Action() {
            }
        }

        /**
         * Each key starts with "main_menu.", the value of Translation.MAIN_MENU, but is not built
         * from that constant, so changing one does not change the other.
         */
        public static class MainMenu {
            public static final String TRADE_GOLD = "main_menu.trade_gold";
            public static final String PVP = "main_menu.pvp";
            public static final String SHOP = "main_menu.shop";
            public static final String MINE = "main_menu.mine";
            public static final String ENCHANT = "main_menu.enchant";
            public static final String HOME = "main_menu.home";
            public static final String ARENA = "main_menu.arena";
            public static final String KIT = "main_menu.kit";
            public static final String WARP = "main_menu.warp";
            public static final String WORKBENCH = "main_menu.workbench";
            public static final String DONATE_SHOP = "main_menu.donate_shop";
            public static final String RG_GUI = "main_menu.rg_gui";
            public static final String HELP = "main_menu.help";

            private MainMenu() {
            }
        }

        /**
         * Status words carry no group prefix and stay bare keys such as "enabled"; ON and OFF hold
         * the same values as Command.Argument.ON and OFF.
         */
        public static class Status {
            public static final String ENABLED = "enabled";
            public static final String ENABLING = "enabling";
            public static final String DISABLED = "disabled";
            public static final String DISABLING = "disabling";
            public static final String LOADING = "loading";
            public static final String LOADED = "loaded";
            public static final String UPDATING = "updating";
            public static final String UPDATED = "updated";
            public static final String ON = "on";
            public static final String OFF = "off";
            public static final String OPEN = "open";
            public static final String OPENING = "opening";
            public static final String CLOSE = "close";
            public static final String CLOSING = "closing";

            private Status() {
            }
        }

        /**
         * TITLE is a bare "title", not prefixed with CoreConstants.GUI.
         */
        public static class Gui {
            public static final String TITLE = "title";

            private Gui() {
            }
        }

        private Translation() {
        }
    }

    /**
     * Holds a single metadata key, VANISH.
     */
    public static class Metadata {
        public static final String VANISH = "vanish";

        private Metadata() {
        }
    }

    /**
     * Command permission nodes are concatenated from PERMISSION, so changing the root renames
     * every node built from it.
     */
    public static class Permission {
        public static final String PERMISSION = "drasavel.permission";

        public static class Command {
            public static final String COMMAND_PERM = PERMISSION + ".command";
            /**
             * Extends COMMAND_PERM ("drasavel.permission.command"), giving
             * "drasavel.permission.command.bypass.delay".
             */
            public static final String BYPASS_DELAY = COMMAND_PERM + ".bypass.delay";


            private Command() {
            }
        }

        /**
         * Other has no constants, only its private constructor.
         */
        public static class Other {
            private Other() {
            }
        }

        private Permission() {
        }
    }

    /**
     * All values in Argument and Actions are lowercase; Argument entries contain no separators,
     * while Actions entries use underscores.
     */
    public static class Command {
        public static final String COMMAND_TEXT = "command";

        /**
         * Some values repeat in other groups: INFO and LIST have the same values in Actions, and
         * ON and OFF match Translation.Status. A string comparison alone therefore cannot tell
         * which group a value came from.
         */
        public static class Argument {
            public static final String CREATE = "create";
            public static final String SET = "set";
            public static final String REMOVE = "remove";
            public static final String DELETE = "delete";
            public static final String SET_NAME = "setname";
            public static final String REMOVE_NAME = "removename";
            public static final String ADD = "add";
            public static final String TAKE = "take";
            public static final String CHECK = "check";
            public static final String ACCEPT = "accept";
            public static final String CANCEL = "cancel";
            public static final String SAVE = "save";
            public static final String CHANGE = "change";
            public static final String RELOAD = "reload";
            public static final String DISABLE = "disable";
            public static final String ENABLE = "enable";
            public static final String OFF = "off";
            public static final String ON = "on";
            public static final String INFO = "info";
            public static final String LIST = "list";
            public static final String ALL = "all";
            public static final String TOP = "top";
            public static final String ADD_TOP = "addtop";
            public static final String REMOVE_TOP = "removetop";
            public static final String LIST_TOP = "listtop";
            public static final String SET_TOP = "settop";
            public static final String NPC = "npc";
            public static final String ADD_NPC = "addnpc";
            public static final String REMOVE_NPC = "removenpc";
            public static final String LIST_NPC = "listnpc";
            public static final String SET_NPC = "setnpc";
            public static final String NAME = "name";
            public static final String NAMES = "names";
            public static final String REWARD = "reward";
            public static final String REWARDS = "rewards";
            public static final String BUYSCORE = "buyscore";
            public static final String SHOP = "shop";
            public static final String TP = "tp";
            public static final String TPHERE = "tphere";
            public static final String ITEM = "item";
            /**
             * Evaluates to "items"; the plural is derived from ITEM rather than spelled out.
             */
            public static final String ITEMS = ITEM + S;
            public static final String POTION = "potion";
            public static final String PARTICLE = "particle";
            public static final String ENTITY = "entity";
            public static final String BLOCK = "block";
            public static final String SOUND = "sound";


            private Argument() {
            }
        }

        public static class Actions {
            public static final String INFO = "info";
            public static final String LIST = "list";
            public static final String LIMIT = "limit";
            public static final String LENGTH = "length";
            public static final String SEATED = "seated";
            public static final String DELETED = "deleted";
            public static final String NOT_YOU = "not_you";
            public static final String YOU_LIST = "you_list";
            public static final String NOT_HAVE = "not_have";
            public static final String DUPLICATE = "duplicate";
            public static final String NOT_FOUND = "not_found";
            public static final String ENTER_NAME = "enter_name";
            public static final String CHOOSE_POINT_AMOUNT = "choose_point_amount";

            private Actions() {
            }
        }

        private Command() {
        }
    }

    /**
     * The braces are part of each value, for example NAME is "{name}", so a search for the bare
     * word "name" does not match a token.
     */
    public static class Replace {

        public static final String MAX = "{max}";
        public static final String NAME = "{name}";
        public static final String SIZE = "{size}";
        public static final String LIST = "{list}";
        public static final String OWNER = "{owner}";
        public static final String PRICE = "{price}";
        public static final String SCORE = "{score}";
        public static final String VALUE = "{value}";
        public static final String AMOUNT = "{amount}";
        public static final String STATUS = "{status}";
        public static final String CURRENT = "{current}";

        private Replace() {
        }
    }

    private CoreConstants() {
    }
}

/*
 * Wraps one command invocation: the sender, the raw argument array and the command object. It
 * offers argument access, parsing and precondition checks. Each require and parse helper first
 * sends the sender a message, usually translated, and then throws CommandException, so a handler
 * can chain checks and stop at the first failure without reporting anything itself. Translations
 * follow the sender's session language and fall back to Russian for non-player senders. Player
 * lookup, online names and tab-complete use static services, which must be injected through the
 * setters before those methods run.
 */
package net.drasavel.bungee.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.drasavel.bungee.service.command.TabCompleteHook;
import net.drasavel.bungee.service.ignore.IgnoreService;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.arhitecture.CoreConstants.Translation;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.protocol.packet.TabCompleteResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Вызов команды: отправитель, аргументы и проверки, которые прерывают команду через {@link CommandException},
 * предварительно сообщив отправителю причину.
 */
public class CommandEvent {
    /**
     * Static services shared by every instance. They stay null until the matching static setter is
     * called, which must happen before getPlayerData or getGlobalPlayers is used.
     */
    private static PlayerService playerService;
    private static DisplayNameService displayNameService;
    private static IgnoreService ignoreService;
    private static BukkitServerService serverService;

    private final BungeeCommand command;
    private final String[] args;
    private final CommandSender sender;

    public CommandEvent(BungeeCommand command, String[] args, CommandSender sender) {
        this.command = command;
        this.args = args;
        this.sender = sender;
    }

    public BungeeCommand getCommand() {
        return command;
    }

    public String[] getArgs() {
        return args;
    }

    public CommandSender getSender() {
        return sender;
    }

    public int size() {
        return args.length;
    }

    /**
     * There is no bounds check: an index at or past size() throws ArrayIndexOutOfBoundsException,
     * so call requireSize first or use has().
     */
    public String arg(int index) {
        return args[index];
    }

    /**
     * @return true если аргумент с этим номером есть и равен значению без учета регистра
     */
    public boolean has(int index, String value) {
        // The length check comes first, so an index past the end returns false instead of
        // throwing.
        return index < args.length && args[index].equalsIgnoreCase(value);
    }

    public String joinArguments(int from) {
        return joinArguments(from, args.length);
    }

    /**
     * Works on the given array instead of this event's arguments, and returns "" when from is past
     * the end; from 1 on ["a","b","c"] gives "b c".
     */
    public String joinArguments(int from, String[] args) {
        return from >= args.length ? "" : String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    /**
     * The end is clamped to the argument count, so joinArguments(1, 10) on three arguments joins
     * only indexes 1 and 2; from >= to gives "".
     */
    public String joinArguments(int from, int to) {
        return from >= to ? "" : String.join(" ", Arrays.copyOfRange(args, from, Math.min(to, args.length)));
    }

    /**
     * @return сессия отправителя, если отправитель игрок, иначе прерывает команду
     */
    public Session getSession() {
        // Goes through getPlayer, so a console sender gets the player-only message and the command
        // aborts.
        return Session.getSession(getPlayer());
    }

    public Session getSessionOrNull() {
        // Returns null for console and other non-player senders instead of aborting.
        return sender instanceof ProxiedPlayer ? Session.getSession((ProxiedPlayer) sender) : null;
    }

    public ProxiedPlayer getPlayer() {
        requireSenderPlayer();
        return (ProxiedPlayer) sender;
    }

    public Lang getSenderLang() {
        Session session = getSessionOrNull();
        // Non-player senders always get Russian translations.
        return session == null ? Lang.RU : session.getLang();
    }

    public void requireSenderPlayer() {
        if (!(sender instanceof ProxiedPlayer)) {
            // Sent as plain text, without a translation lookup.
            sender.sendMessage("Эту команду может выполнить только игрок");
            throw new CommandException("отправитель не игрок");
        }
    }

    /**
     * Требует авторизацию отправителя-игрока
     */
    public void requireAuthorization() {
        Session session = getSessionOrNull();
        // Only player senders are checked; console and other non-player senders pass because they
        // have no session.
        if (session != null && !session.isAuthorized()) {
            sender.sendMessage("key:необходимо_авторизоваться");
            throw new CommandException("игрок не авторизован");
        }
    }

    /**
     * Требует не меньше указанного количества аргументов
     */
    public void requireSize(int size) {
        // The size is a minimum, so extra arguments are allowed; requireSize(2) with one argument
        // sends the argument-count message naming this command and aborts.
        if (args.length < size) {
            sender.sendMessage(Message.getTranslation(Translation.Error.WRONG_COUNT_ARGUMENT, getSenderLang(),
                    "%cmd%", command.getName()));
            throw new CommandException("мало аргументов");
        }
    }

    public void requireRange(double value, double min, double max) {
        // Both bounds are inclusive, so value == min and value == max pass.
        if (value < min || value > max) {
            sender.sendMessage(Message.getTranslation(Translation.SELECT_VALUE_IN_RANGE, getSenderLang(),
                    "%min%", format(min), "%max%", format(max)));
            throw new CommandException("значение вне диапазона");
        }
    }

    private static String format(double value) {
        // Whole numbers print without a decimal part: 5.0 becomes "5" while 2.5 stays "2.5", so
        // the range message reads naturally.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    public int parseInt(String value) {
        try {
            // Values outside the int range also fail here and abort with the bad-value message,
            // the same as non-numeric text.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            sendBadValue(value);
            throw new CommandException("не число: " + value);
        }
    }

    public boolean parseBoolean(String value) {
        // The match ignores case; any other word, such as "yes" or "1", is rejected.
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        sendBadValue(value);
        throw new CommandException("не true/false: " + value);
    }

    /**
     * Разбирает время вида 1d12h30m
     *
     * @return миллисекунды
     */
    public long parseTime(String value) {
        long time = TimeUtils.parseTime(value);
        // Any non-positive result from TimeUtils.parseTime is treated as unparseable and aborts
        // the command.
        if (time <= 0) {
            sendBadValue(value);
            throw new CommandException("неверное время: " + value);
        }
        return time;
    }

    /**
     * Ищет данные игрока асинхронно, если игрока не было на сервере - сообщает отправителю
     */
    public void getPlayerData(String name, Consumer<PlayerData> consumer) {
        getPlayerData(name, false, consumer);
    }

    /**
     * Ищет данные игрока асинхронно
     *
     * @param nullable true - передать null, если игрока нет, false - сообщить отправителю и ничего не передавать
     */
    public void getPlayerData(String name, boolean nullable, Consumer<PlayerData> consumer) {
        // The lookup and the consumer both run on the async scheduler, not on the caller's thread,
        // and this method returns before the data is found.
        AsyncScheduler.run(() -> {
            PlayerData playerData = playerService.getPlayer(name);
            if (playerData == null && !nullable) {
                // The missing-player notice goes out as a "key:"-prefixed translation key, and the
                // consumer is not called.
                sender.sendMessage("key:" + Translation.Error.THIS_PLAYER_NOT_HAVE);
                return;
            }
            consumer.accept(playerData);
        });
    }

    /**
     * Ники игроков онлайн на всех серверах
     */
    public List<String> getGlobalPlayers() {
        List<String> names = new ArrayList<>();
        // Servers with no known status are skipped. Names are concatenated without removing
        // duplicates, so a name reported by two servers appears twice.
        for (BukkitServer server : serverService.getServers()) {
            BukkitServerStatus status = serverService.getStatus(server.getName());
            if (status != null) {
                names.addAll(status.getOnlineNames());
            }
        }
        return names;
    }

    /**
     * Подсказки по умолчанию: ники игроков онлайн
     */
    public Collection<String> defaultTabComplete() {
        // With no arguments nothing is suggested; otherwise every online name is returned
        // unfiltered, and filtering happens later in the tab-complete path.
        return args.length == 0 ? Collections.emptyList() : getGlobalPlayers();
    }

    /**
     * Отправляет подсказки игроку позже, когда они найдены асинхронно, в ответ на его последний запрос подсказок
     */
    public void tabComplete(Collection<String> suggestions) {
        Session session = getSessionOrNull();
        // Sends only while TabCompleteHook still holds a tab-complete request for this player;
        // otherwise the late suggestions are dropped.
        if (session == null || TabCompleteHook.getLastTabCompleteRequest(session) == null) {
            return;
        }
        // BungeeCommand.filterTabResponse filters the suggestions against the current arguments
        // before the packet is built.
        List<String> filtered = BungeeCommand.filterTabResponse(suggestions, args);
        // The response packet is written directly to the player's connection through the unsafe
        // API.
        session.getPlayer().unsafe().sendPacket(new TabCompleteResponse(filtered));
    }

    /**
     * Следующее использование команды отправителем не раньше чем через указанное время
     */
    public void setNextUseAfter(long millis) {
        Session session = getSessionOrNull();
        if (session != null) {
            // Stores an absolute deadline keyed by session id: millis 3000 at time T allows the
            // next use from T+3000. Console senders have no session and get no cooldown.
            command.setNextUseTime(session.getId(), System.currentTimeMillis() + millis);
        }
    }

    public void sendArgumentNotFound() {
        sender.sendMessage(Message.getTranslation(Translation.Error.ARGUMENT_NOT_FOUND, getSenderLang(),
                "%cmd%", command.getName()));
    }

    public void sendBadValue(String value) {
        sender.sendMessage(Message.getTranslation(Translation.Error.INVALID_VALUE, getSenderLang(), "%value%", value));
    }

    public void sendValueNotFound(String value) {
        sender.sendMessage(Message.getTranslation(Translation.Error.NOT_FOUND, getSenderLang(), "%value%", value));
    }

    public void sendValueAlreadyExists(String value) {
        sender.sendMessage(Message.getTranslation(Translation.Error.VALUE_ALREADY_USE, getSenderLang(), "%value%", value));
    }

    public static void setPlayerService(PlayerService playerService) {
        CommandEvent.playerService = playerService;
    }

    public static void setDisplayNameService(DisplayNameService displayNameService) {
        CommandEvent.displayNameService = displayNameService;
    }

    public static void setIgnoreService(IgnoreService ignoreService) {
        CommandEvent.ignoreService = ignoreService;
    }

    public static void setServerService(BukkitServerService serverService) {
        CommandEvent.serverService = serverService;
    }

    @Override
    public String toString() {
        // Rebuilds the command line for logs, for example "/msg Bob hi", followed by the sender's
        // name.
        return "CommandEvent{/" + command.getName() + " " + StringUtils.join(args, ' ') + ", sender=" + sender.getName() + '}';
    }
}

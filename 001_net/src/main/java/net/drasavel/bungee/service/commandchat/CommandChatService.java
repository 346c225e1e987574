/*
 * Runs configurable command chats across proxies: at startup it subscribes to the "command-chat"
 * Redis channel and loads chat definitions from config, registering one command per chat. A sent
 * message goes through publishCommandChatMessage, which fires a chat event, logs the text and
 * publishes a JSON packet. Each subscribed proxy then gets the packet in
 * handleChatPacketRedisMessage, formats it per locale and delivers it to its own sessions that may
 * read it. Whether a player has a chat turned on is cached in session metadata under
 * "is-enabled-chat-<name>", backed by the player_chat_settings table, loaded in bulk on a cache
 * miss and treated as on when no row exists.
 */
package net.drasavel.bungee.service.commandchat;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.Getter;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionChatMessageEvent;
import net.drasavel.bungee.service.chat.ChatService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerLoggerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.Listener;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Record;
import org.jooq.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
@Getter
public class CommandChatService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(CommandChatService.class.getName());

    @Autowired
    private PlayerLoggerService playerLoggerService;
    @Autowired
    private ChatService chatService;

    private final Pattern onlyLetter = Pattern.compile("[^\\p{L}]");

    /**
     * Starts empty, so the first loadChats has nothing to unregister; each reload assigns a new
     * list and fills it chat by chat.
     */
    private List<CommandChat> chats = Collections.emptyList();
    /**
     * Chat name to chat_settings id, filled lazily by getEnabledChatSettingId so each name reaches
     * the database once; concurrent because computeIfAbsent runs on it.
     */
    private final Map<String, Integer> enabledChatSettingIds = new ConcurrentHashMap<>();

    /**
     * The subscription is set up before the first config load, so a packet handled while chats is
     * still empty finds no chat and is dropped.
     */
    @PostConstruct
    public void init() {
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // Every packet on the channel takes this path, including ones this proxy published
            // itself, so the sender's own proxy also delivers through
            // handleChatPacketRedisMessage.
            CommandChatPacket chatPacket = CommandChatPacket.fromJson(message);
            handleChatPacketRedisMessage(chatPacket);
        }, "command-chat");

        afterConfigReload();
    }

    /**
     * Called from init: writes the commented example layout as the config description, then
     * rebuilds every chat from the current config.
     */
    @Override
    public void afterConfigReload() {
        Config config = getConfig();
        config.setDescription(
                "chats:\n" +
                "  examplechat:\n" +
                "    # имя команды чата\n" +
                "    command-name: 'examplechat'\n" +
                "    # алиасы команды чата\n" +
                "    command-aliases: ['/exc']\n" +
                "    # отображаемое имя чата\n" +
                "    display-name-message: 'ExampleChat'\n" +
                "    # право на написание сообщений в чат\n" +
                "    # пустая строка = нет права\n" +
                "    permission-write: 'drasavel.command.examplechat'\n" +
                "    # право на чтение сообщений чата\n" +
                "    # пустая строка = нет права\n" +
                "    permission-read: 'drasavel.command.examplechat'\n" +
                "    # сообщение, которое пишется, если у игрока нет прав на чат\n" +
                "    not-permission-message: 'key:нет_прав'\n" +
                "    # сообщение формата чата\n" +
                "    # вместо переменной {player} будет подставлено имя игрока\n" +
                "    # вместо переменной {message} будет подставлено сообщение\n" +
                "    # вместо переменной {chat.name} будет подставлено имя чата\n" +
                "    # пример мультиязычного формата: key:chat.format.examplechat\n" +
                "    # пример обычного формата: '§2{chat.name} §6▸ {player}§7: {message}'\n" +
                "    format-message: 'key:chat.format.examplechat'\n" +
                "    # regex-выражение имен серверов, на которых будет работать этот чат\n" +
                "    # выражение '.*' соответствует всем серверам\n" +
                "    server-name-pattern: '.*'\n" +
                "    # можно ли использовать цвета в этом чате\n" +
                "    # если true, тогда цветовые коды & будут работать\n" +
                "    colored: false\n" +
                "    # Лимит в миллисекундах на частоту отправки сообщений в этот чат.\n" +
                "    # Если значение 0 или ниже, тогда лимит отключен.\n" +
                "    # Вне зависимости от этой настройки, на донат чат также будет распространяться общий лимит.\n" +
                "    limit-milliseconds: 0");
        // загружаем чаты
        loadChats();
    }

    /**
     * Unregisters the commands of the previously loaded chats before building new ones, so a
     * reload does not leave stale commands behind. Each key under chats becomes a CommandChat with
     * the defaults shown: command and display name equal to the key, empty permissions, server
     * pattern '.*', colour off and limit 0.
     */
    private void loadChats() {
        // удаляем старые
        for (CommandChat chat : chats) {
            log.info("Удаляем чат " + chat.getName());
            BungeeUtils.unregisterCommand(chat.getCommandName());
        }
        // создаём новые
        chats = new ArrayList<>();
        Config config = getConfig();
        // A chat that fails to load, for example when Pattern.compile throws on an invalid
        // server-name-pattern, is logged and skipped; the remaining chats still load.
        for (String chatName : config.getKeys("chats")) {
            try {
                // Names are stored lower-case; findChat compares them ignoring case.
                chatName = chatName.toLowerCase();
                log.info("Загружаем чат " + chatName);
                CommandChat chat = new CommandChat();
                chat.setName(chatName);
                chat.setCommandName(config.getOrSet("chats." + chatName + ".command-name", chatName));
                chat.setDisplayName(config.getOrSet("chats." + chatName + ".display-name-message", chatName));
                chat.setReadPermission(config.getOrSet("chats." + chatName + ".permission-read", ""));
                chat.setWritePermission(config.getOrSet("chats." + chatName + ".permission-write", ""));
                chat.setNotPermissionMessage(config.getOrSet("chats." + chatName + ".not-permission-message", "key:error.нет_прав"));
                chat.setFormatMessage(config.getOrSet("chats." + chatName + ".format-message", "§2{chat.name} §6▸ {player}§7: {message}"));
                chat.setCommandAliases(config.getOrSet("chats." + chatName + ".command-aliases", Collections.emptyList()));
                chat.setServerNamePattern(Pattern.compile(config.getOrSet("chats." + chatName + ".server-name-pattern", ".*")));
                chat.setColored(config.getOrSet("chats." + chatName + ".colored", false));
                // The configured number is narrowed with intValue, so 1500 stays 1500 ms; per the
                // description, 0 or below switches the limit off.
                chat.setLimitMilliseconds(config.getOrSetNumber("chats." + chatName + ".limit-milliseconds", 0).intValue());

                chats.add(chat);
                BungeeUtils.registerCommand(new CommandChatCommand(chat, this));
            } catch (Exception e) {
                log.severe("Ошибка при загрузке чата " + chatName);
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders one packet for every Lang and delivers it on this proxy. Each locale's format is
     * translated by Message.executeMBL, then {player}/%player% become the sender's display name,
     * {color}/%color% become §7 and {chat.name} becomes the translated display name. Example:
     * format '§2{chat.name} §6▸ {player}§7: {message}', display name 'Trade', sender 'Bob',
     * message 'hi' gives '§2Trade §6▸ Bob§7: hi'.
     */
    public void handleChatPacketRedisMessage(CommandChatPacket packet) {
        CommandChat chat = findChat(packet.getChatName());
        if (chat == null) return;

        String message = packet.getMessage();
        String senderDisplayName = packet.getSenderDisplayName();
        String langName = packet.getSenderLangName();
        Map<Lang, String> format = new EnumMap<>(Lang.class);
        // 1) обрабатываем и создаём message для каждой локали для формата чата
        for (Lang lang : Lang.getValues()) {
            String translate = Message.executeMBL(chat.getFormatMessage(), lang);
            translate = StringUtils.replace(translate, "{player}", senderDisplayName);
            translate = StringUtils.replace(translate, "%player%", senderDisplayName);
            translate = StringUtils.replace(translate, "{color}", "§7");
            translate = StringUtils.replace(translate, "%color%", "§7");
            translate = StringUtils.replace(translate, "{chat.name}", Message.executeMBL(chat.getDisplayName(), lang));
            // Without a message placeholder the text is appended after §7, so format 'Trade: '
            // with 'hi' becomes 'Trade: §7hi'.
            if (translate.contains("{message}") || translate.contains("%message%")) {
                translate = StringUtils.replace(translate, "{message}", message);
                translate = StringUtils.replace(translate, "%message%", message);
            } else {
                translate += "§7" + message;
            }
            format.put(lang, translate);
        }

        // One ChatComponent per locale from chatService.checkTranslate; other players get this
        // component, while the sender gets the plain formatted string.
        Map<Lang, ChatComponent> text = format.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> chatService.checkTranslate(entry.getKey(), entry.getValue(), message)));

        // 2) распределяем сообщение отправки
        String chatName = chat.getName();
        // Sessions whose flag is already cached go straight to send; the rest go to doLoad,
        // created lazily, so the database is queried only when at least one flag is missing.
        List<Session> send = new ArrayList<>();  // отправке сразу
        List<Session> doLoad = null; // загрузить и отправить
        for (Session session : Session.getSessions()) {
            // A blank read permission lets everyone read; otherwise the session must hold it.
            if (StringUtils.isNotBlank(chat.getReadPermission()) && !session.hasPermission(chat.getReadPermission())) {
                continue;
            }
            // Only sessions with the sender's locale receive the message, unless they hold the spy
            // permission, which lets them see senders of every locale.
            if (!session.getLang().getName().equals(langName)
                    && !session.hasPermission("drasavel.commandchat.spy")) {
                continue;
            }
            Server server = session.getPlayer().getServer();
            // Players without a backend server or on a server whose whole name does not match the
            // chat's pattern are skipped; matches() needs a full match, not a substring.
            if (server == null || !chat.getServerNamePattern().matcher(server.getInfo().getName()).matches()) {
                continue;
            }
            // Cached per chat name: true means deliver, false means the player turned this chat
            // off, null means not yet loaded.
            Boolean value = (Boolean) session.getMetadata("is-enabled-chat-" + chatName);
            if (value != null) {
                if (value) {
                    send.add(session);
                }
            } else {
                if (doLoad == null) {
                    doLoad = new ArrayList<>();
                }
                doLoad.add(session);
            }
        }

        // 3) отправляем игрокам загруженным из метадаты
        for (Session session : send) {
            // The sender is recognised by id and receives the formatted string through sendMessage
            // instead of the component.
            if (session.getId() == packet.getSenderId()) {
                // отправка самому себе sendMessage
                session.getPlayer().sendMessage(format.get(session.getLang()));
            } else {
                // отправка другим
                text.get(session.getLang()).send(session.getPlayer());
            }
        }

        // 4) если есть люди с незагруженной метадатой, то загружаем, а потом тоже отправляем
        if (doLoad != null) {
            // One query fetches the flags of all pending sessions.
            Map<Integer, Boolean> enableChatSettings = bulkLoadEnableChat(doLoad, chatName);
            for (Session session : doLoad) {
                // No stored row means the chat was never switched off, so it counts as on; the
                // value is cached so the next message skips the query.
                boolean value = enableChatSettings.getOrDefault(session.getId(), true);
                session.setMetadata("is-enabled-chat-" + chatName, value);
                if (value) {
                    if (session.getId() == packet.getSenderId()) {
                        session.getPlayer().sendMessage(format.get(session.getLang()));
                    } else {
                        text.get(session.getLang()).send(session.getPlayer());
                    }
                }
            }
        }
    }

    /**
     * Fires a SessionChatMessageEvent first: a cancelled event returns false and publishes
     * nothing, and a listener may rewrite the text. True means the packet was published, not that
     * anyone received it; delivery happens later in handleChatPacketRedisMessage on each
     * subscribed proxy.
     */
    public boolean publishCommandChatMessage(Session sender, CommandChat chat, String message) {
        SessionChatMessageEvent chatMessageEvent = new SessionChatMessageEvent(sender, message, false);
        BungeeCord.getInstance().getPluginManager().callEvent(chatMessageEvent);
        if (chatMessageEvent.isCancelled()) return false;

        message = chatMessageEvent.getMessage();

        // Colouring runs after the event, so listeners see and change the uncoloured text.
        if (chat.isColored()) {
            message = ColorUtils.colored(sender, message);
        }

        // формируем пакет отправки
        CommandChatPacket chatPacket = new CommandChatPacket();
        chatPacket.setSenderId(sender.getId());
        chatPacket.setSenderDisplayName(sender.getDisplayName());
        chatPacket.setSenderLangName(sender.getLang().getName());
        chatPacket.setChatName(chat.getName());
        chatPacket.setMessage(message);

        // The log entry records the final text, after any rewrite by the event and any colouring.
        playerLoggerService.log(sender.getId(), "chat " + chat.getName() + ": " + chatPacket.getMessage());

        Redis.getJedis().publish("command-chat", CommandChatPacket.toJson(chatPacket));
        return true;
    }

    // выключенные чаты
    public void setEnabledCommandChat(int playerId, String chatName, boolean enable) {
        Session session = Session.getSession(playerId);
        if (session != null) {
            session.setMetadata("is-enabled-chat-" + chatName, enable);
        }

        int settingId = getEnabledChatSettingId(chatName);
        if (SQL.getJooq().execute("UPDATE `player_chat_settings` SET `enable`=? WHERE `player_id`=? AND `setting_id`=?", enable, playerId, settingId) == 0) {
            SQL.getJooq().execute("INSERT INTO `player_chat_settings` (`player_id`, `setting_id`, `enable`) VALUES (?, ?, ?)", playerId, settingId, enable);
        }
    }

    /**
     * Returns the cached flag if present; otherwise loads it through bulkLoadEnableChat with a
     * one-element list, defaults to true when no row exists, and caches the result for later
     * checks and message delivery.
     */
    public boolean isEnabledCommandChat(Session session, String chatName) {
        Boolean value = (Boolean) session.getMetadata("is-enabled-chat-" + chatName);
        if (value != null) {
            return value;
        }

        Map<Integer, Boolean> result = bulkLoadEnableChat(Collections.singletonList(session), chatName);
        Boolean loadedValue = result.getOrDefault(session.getId(), true);
        session.setMetadata("is-enabled-chat-" + chatName, loadedValue);
        return loadedValue;
    }

    /**
     * Returns stored flags only for players that have a row; callers apply getOrDefault(id, true)
     * for the rest. Ids are joined into the IN list, e.g. sessions 5 and 9 give 'player_id in (5,
     * 9)', so the list must hold at least one session, which both callers here ensure. The enable
     * column is read as an int: 1 means on, any other value off.
     */
    public Map<Integer, Boolean> bulkLoadEnableChat(List<Session> doLoad, String chatName) {
        int settingId = getEnabledChatSettingId(chatName);
        String playerIds = doLoad.stream()
                .map(session -> String.valueOf(session.getId()))
                .collect(Collectors.joining(", "));
        Result<Record> records = SQL.getJooq().fetch("select player_id, enable from player_chat_settings where player_id in (" + playerIds + ") and setting_id = " + settingId);
        Map<Integer, Boolean> result = Maps.newHashMapWithExpectedSize(records.size());
        for (Record record : records) {
            int playerId = record.get("player_id", int.class);
            int enable = record.get("enable", int.class);
            result.put(playerId, enable == 1);
        }
        return result;
    }

    /**
     * Linear search ignoring case; null when no loaded chat has the name, and the packet handler
     * then drops the packet.
     */
    private CommandChat findChat(String chatName) {
        return chats.stream()
                .filter(chat -> chat.getName().equalsIgnoreCase(chatName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Maps a chat name to the id of its 'view_chat_<name>' row in chat_settings, creating that row
     * on first use; the id stays cached for the life of the service.
     */
    public int getEnabledChatSettingId(String chatName) {
        return enabledChatSettingIds.computeIfAbsent(chatName, (key) -> {
            String settingName = "view_chat_" + chatName;
            Record record = SQL.getJooq().fetchOne("select id from chat_settings where name = ?", settingName);
            if (record != null) {
                return record.get("id", int.class);
            }
            // Inserting with IGNORE and then reading the id back means the id is taken from
            // whichever insert stored the row; requireNonNull turns a row that is still missing
            // into a NullPointerException instead of a bad id.
            SQL.getJooq().execute("INSERT IGNORE INTO `chat_settings` (`name`) VALUES (?)", settingName);
            Record newRecord = SQL.getJooq().fetchOne("select id from chat_settings where name = ?", settingName);
            return Objects.requireNonNull(newRecord, "newRecord").get("id", int.class);
        });
    }
}

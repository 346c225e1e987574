/*
 * Carries player chat and private messages between proxies over Redis pub/sub. sendPM publishes on
 * "send.pm". The subscriber to that channel echoes the text to the sender, delivers it to the
 * recipient unless the recipient ignores the sender, and republishes it on "pm.socialspy" for
 * sessions that carry "socialspy" metadata. Chat packets on PlayerChatPacket.CHANNEL are either
 * dispatched as commands or broadcast through chatMessage to players on the sender's server. The
 * ChatEvent handlers rate-limit chat and commands with per-session timestamps and delays taken
 * from config.
 */
package net.drasavel.bungee.service.chat;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionChatMessageEvent;
import net.drasavel.bungee.service.ignore.IgnoreService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.bungee.util.chatcomponent.Click;
import net.drasavel.bungee.util.chatcomponent.Hover;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerChatPacket;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerLoggerService;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.LangUtils;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Cancellable;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.BinaryJedisPubSubListener;
import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class ChatService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(ChatService.class.getName());
    @Autowired
    private PlayerLoggerService serverLoggerService;
    @Autowired
    private DisplayNameService displayNameService;
    @Autowired
    private IgnoreService ignoreService;
    /**
     * Milliseconds compared against System.currentTimeMillis differences in checkSpam. Both delays
     * are set by onEnable and again by afterConfigReload.
     */
    private int delayMessage;
    private int delayCommand;
    /**
     * Matches every character that is not a letter in any script, so removing all matches leaves
     * only the letters.
     */
    private final Pattern onlyLetter = Pattern.compile("[^\\p{L}]");

    @Autowired
    private PlayerService playerService;

    @PostConstruct
    public void onInit() {

        // Отменённые сообщения помечаются и всё равно передаются на сервер
        BungeeUtils.registerListener(new NotifyBukkitOnDisallowChat());

        // The payload is the sender's name, the recipient's name and the text joined by ☭, as
        // published by the send.pm handler below.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            String[] data = message.split("☭");
            Session.getSessions().stream().filter(session -> session.hasMetadata("socialspy")).forEach(session -> {
                String msg = Message.getTranslation("личное_сообщение", session.getLang(), "%sender1%", data[0], "%sender2%", data[1], "%msg%", data[2]);
                session.getPlayer().sendMessage(msg);
            });
        }, "pm.socialspy");

        Redis.getJedis().
                subscribe((JedisPubSubListener) (channel, message) -> {
                    // The payload comes from sendPM: recipient id first, then sender id, then
                    // text.
                    String[] data = message.split("☭");
                    int senderId = Integer.parseInt(data[1]);
                    int playerId1 = Integer.parseInt(data[0]);
                    String mess = data[2];
                    Session to = Session.getSession(playerId1);
                    Session session1 = Session.getSession(senderId);
                    // The sender's echo reads "you to recipient" and is sent even when the
                    // recipient ignores the sender, so the sender cannot tell the message was not
                    // delivered.
                    if (session1 != null) {
                        PlayerData playerData = playerService.getPlayer(playerId1);
                        session1.sendTranslation("личное_сообщение", "%sender1%", Message.getTranslation("вы", session1.getLang()), "%sender2%", playerData.getName(), "%msg%", mess);
                    }
                    // игроку, который игнорирует отправителя, сообщение не доставляется
                    if (to != null && !ignoreService.getIgnore(playerId1).contains(senderId)) {
                        PlayerData senderData = playerService.getPlayer(senderId);
                        // The recipient's session remembers who wrote last, under the key
                        // "last_message".
                        to.setMetadata("last_message", senderData.getName());
                        String message1 = Message.getTranslation("личное_сообщение", to.getLang(), "%sender1%", senderData.getName(), "%sender2%", Message.getTranslation("вам", to.getLang()), "%msg%", mess);
                        // The recipient's copy may get a translate link, depending on the
                        // recipient's language.
                        checkTranslate(to.getLang(), message1, mess).send(to.getPlayer());
                        PlayerUtils.sendActionBar(to.getPlayer(), Message.getTranslation("ответить_на_последнее", to.getLang()));
                        // Social spy is notified only for messages that were actually delivered.
                        Redis.getJedis().publish("pm.socialspy", senderData.getName() + "☭" + to.getName() + "☭" + mess);
                    }
                }, "send.pm");
        // Loads the delays and subscribes to the chat packet channel.
        this.onEnable(); // init config vars
    }

    public void sendPM(int pid, int sid, String message) {
        // Publishes off the calling thread. pid is the recipient and sid the sender, matching the
        // parse order in the send.pm handler.
        AsyncScheduler.run(() -> Redis.getJedis().publish("send.pm", pid + "☭" + sid + "☭" + message));
    }

    @Override
    public void afterConfigReload() {
        // A reload only refreshes the delays (defaults 1500 and 500 ms). The Redis subscriptions
        // made at startup are kept.
        delayMessage = getConfig().getOrSet("delay-message", 1500);
        delayCommand = getConfig().getOrSet("delay-command", 500);
    }

    public void onEnable() {
        delayMessage = getConfig().getOrSet("delay-message", 1500);
        delayCommand = getConfig().getOrSet("delay-command", 500);

        Redis.getJedis().subscribe((BinaryJedisPubSubListener) (channel, message) -> {
            try {
                PlayerChatPacket playerChatPacket = PlayerChatPacket.deserialize(message);

                // Packets with any other direction, or whose session is not held by this proxy,
                // are ignored.
                if (playerChatPacket.getMessageDirection().equals(PlayerChatPacket.Direction.BUNGEE)) {
                    Session session = Session.getSession(playerChatPacket.getSessionId());
                    if (session != null) {
                        ProxiedPlayer proxiedPlayer = session.getPlayer();
                        String playerText = playerChatPacket.getMessage();

                        // The leading slash is removed and the rest runs as the player's own
                        // command, so "/spawn home" dispatches "spawn home".
                        if (playerText.startsWith("/")) {
                            playerText = StringUtils.removeStart(playerText, "/");
                            BungeeCord.getInstance().getPluginManager().dispatchCommand(proxiedPlayer, playerText);
                        } else {
                            // Recipients are sessions whose player is on the same server info as
                            // the sender, minus anyone ignoring the sender. The sender passes the
                            // server check and so gets a copy too.
                            List<Session> send = Session.getSessions().stream().filter(check -> (Objects.equals(PlayerUtils.getServerInfo(check.getPlayer()), PlayerUtils.getServerInfo(proxiedPlayer)) && !checkIgnore(session, check))).collect(Collectors.toList());

                            chatMessage(playerChatPacket.getSessionId(),
                                    send, "чат.формат.глобальный", playerText, "", "чат: ");
                        }
                    }
                }
            } catch (Exception e) {
                log.severe("Ошибка обработки пакета чата");
                e.printStackTrace();
            }
        }, PlayerChatPacket.CHANNEL);
    }

    /**
     * Returns true when taker's ignore list holds sender. Senders with the ignore.none permission
     * are never filtered out.
     */
    private boolean checkIgnore(Session sender, Session taker) {
        if (!sender.hasPermission("drasavel.libs.command.ignore.none")) {
            return ignoreService.getIgnore(taker.getId()).contains(sender.getId());
        }
        return false;
    }

    @EventHandler
    public void logicSessionChatMessageEvent(ChatEvent event) {
        if (event.isCommand()) {
            return;
        }
        Session session = Session.getSession((ProxiedPlayer) event.getSender());

        SessionChatMessageEvent chatMessageEvent = new SessionChatMessageEvent(
                session,
                event.getMessage(),
                event.isCancelled()
        );

        BungeeCord.getInstance().getPluginManager().callEvent(chatMessageEvent);
        event.setMessage(chatMessageEvent.getMessage());
        event.setCancelled(chatMessageEvent.isCancelled());
    }

    @EventHandler
    public void logicDelayCommand(ChatEvent event) {
        if (!event.isCommand()) {
            return;
        }
        Connection sender = event.getSender();
        if (!event.isCancelled() && sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            Session session = Session.getSession(player);
            // Unauthorized sessions are always rate-limited. Authorized players skip the limit
            // only if they hold the delay permission.
            if (!session.isAuthorized() || !session.getPlayer().hasPermission("drasavel.libs.command.delay")) {
                checkSpam(event, delayCommand, "last_chat_command", session);
            }
        }
    }

    @EventHandler
    public void logicDelayMessage(SessionChatMessageEvent event) {
        Session session = event.getSender();
        if (!event.isCancelled() && (!session.isAuthorized() || !session.getPlayer().hasPermission("drasavel.libs.chat.delay"))) {
            checkSpam(event, delayMessage, "last_chat", session);
        }
    }

    /**
     * Example with delay 1500: the last accepted message was at 10000. A message at 11200 gives
     * 1200 ≤ 1500, so it is cancelled and the stored time stays unchanged. One at 11600 gives
     * 1600, so it passes and 11600 is stored. With no stored time, the message always passes.
     */
    private void checkSpam(Cancellable event, int delay, String key, Session session) {
        Long time = (Long) session.getMetadata(key);
        long current = System.currentTimeMillis();
        if (time != null && current - time <= delay) {
            session.sendTranslation("нельзя_часто_писать");
            event.setCancelled(true);
        } else {
            session.setMetadata(key, current);
        }
    }

    /**
     * Resolves the display name, builds the format text for every language with %message% and
     * %player% filled in, then hands off to the overload below on another async task.
     */
    public void chatMessage(int playerId, Collection<Session> send, String formatKey, String message, String logPrefix, String logName) {
        AsyncScheduler.run(() -> {
            String name = displayNameService.getDisplayName(playerId);

            Map<Lang, String> format = Message.getAllTranslations(formatKey, "%message%", message, "%player%", name);
            chatMessage(playerId, send, format, message, logPrefix, logName);
        });
    }

    public void chatMessage(int playerId, Collection<Session> send, Map<Lang, String> format, String message, String logPrefix, String logName) {
        AsyncScheduler.run(() -> {
            String name = displayNameService.getDisplayName(playerId);
            // Each language's format gets its own translate check, using that language's alphabet.
            Map<Lang, ChatComponent> text = format.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                return checkTranslate(entry.getKey(), entry.getValue(), message);
            }));
            send.forEach(player -> {
                if (player.getId() == playerId) {
                    // The sender receives the plain formatted string, with no translate link.
                    player.getPlayer().sendMessage(format.get(player.getLang()));
                } else {
                    text.get(player.getLang()).send(player.getPlayer());
                }
            });

            log.info(logPrefix + name + ": " + message);

            // The player logger receives logName, then logPrefix, then the raw text. For broadcast
            // chat that is "чат: " plus the message.
            serverLoggerService.log(playerId, logName + logPrefix + message);
        });
    }
    public ChatComponent checkTranslate(Lang lang, String text, String message) {
        ChatComponent component = new ChatComponent(text);
        checkTranslate(component, lang, message);
        return component;
    }

    public void checkTranslate(ChatComponent component, Lang lang, String message) {
        // Counts how many of the message's letters belong to the alphabet of lang. Non-letters are
        // not counted at all.
        char[] letter = onlyLetter.matcher(message).replaceAll("").toCharArray();
        int count = 0;
        for (char c : letter) {
            if (ArrayUtils.contains(LangUtils.getLetters(lang), c)) {
                count++;
            }
        }

        // A link is added when there are at least two letters and no more than half of them are in
        // lang's alphabet. For example, 4 letters with 2 in the alphabet gives 2 ≤ 2, so the link
        // is added; 3 of 4 gives 3 ≤ 1, so it is not. The § signs are stripped from the command
        // text.
        if (letter.length > 1 && count <= letter.length - count) {
            component.addText(" ");
            component.addText(Message.getTranslation("перевести", lang), Hover.show_text, Message.getTranslation("перевести.подсказка", lang), Click.run_command, "/translate " + message.replace("§", ""));
        }

    }
}

/*
 * Helpers that act on proxy connections and players: kicking with a log line, building and sending
 * titles from translated keys, showing action-bar text that repeats on a timer, and reading
 * connection details such as the client IP, the handshake host and the private Netty channel.
 * Action-bar repeats share state through the session metadata key "action_bar", which holds the
 * running task so that a later call can cancel it before it starts its own. The reflective handle
 * to the handler's channel field is resolved once, when the class loads.
 */
package net.drasavel.bungee.util;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.md_5.bungee.BungeeTitle;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.netty.ChannelWrapper;

@UtilityClass
public final class PlayerUtils {
    private static final Logger log = Logger.getLogger(PlayerUtils.class.getName());
    /**
     * Reflective handle to InitialHandler's private "ch" field, made accessible in the static
     * block; a lookup failure is only printed and leaves it null.
     */
    private static Field ch;

    static {
        try {
            ch = InitialHandler.class.getDeclaredField("ch");
            ch.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A plain connection gets the string reason as is. An InitialHandler gets the reason converted
     * from legacy colour codes into components, and the kick is logged at info level with the
     * player name, host address and reason.
     */
    public static void disconnect(Connection connection, String reason) {
        if (!(connection instanceof InitialHandler))
            connection.disconnect(reason);
        else {
            InitialHandler initialHandler = (InitialHandler) connection;
            initialHandler.disconnect(TextComponent.fromLegacyText(reason));

            String name = initialHandler.getName();
            log.info("Кикаем игрока " + name + "/" + connection.getAddress().getHostString() + " с причиной: " + reason);
        }
    }

    /**
     * Resolves the key in the session's language and splits it on line breaks. The first line
     * becomes the title and the second the subtitle, so "Hello\nWelcome back" shows "Hello" over
     * "Welcome back". Lines past the second are dropped, and a one-line text gets an empty
     * subtitle.
     */
    public static void sendTitleKey(Session session, String key, int fadeIn, int stay, int fadeOut) {
        String[] message = Message.getTranslation(key, session.getLang()).split("\n");

        BungeeTitle title = new BungeeTitle();
        title.title(new TextComponent(message[0]));
        title.subTitle(new TextComponent(message.length > 1 ? message[1] : ""));
        title.fadeIn(fadeIn);
        title.stay(stay);
        title.fadeOut(fadeOut);

        session.getPlayer().sendTitle(title);
    }

    /**
     * Builds the same two-line title as sendTitleKey for an explicit language, but returns it
     * instead of sending it, so the caller can reuse it.
     */
    public static Title createTitle(Lang lang, String key, int fadeIn, int stay, int fadeOut) {
        String[] message = Message.getTranslation(key, lang).split("\n");

        BungeeTitle title = new BungeeTitle();
        title.title(new TextComponent(message[0]));
        title.subTitle(new TextComponent(message.length > 1 ? message[1] : ""));
        title.fadeIn(fadeIn);
        title.stay(stay);
        title.fadeOut(fadeOut);

        return title;
    }

    public static void sendTitle(ProxiedPlayer player, String title, String sub, int fadeIn, int stay, int fadeOut) {
        BungeeTitle bungeeTitle = new BungeeTitle();
        bungeeTitle.title(new TextComponent(title));
        bungeeTitle.subTitle(new TextComponent(sub));
        bungeeTitle.fadeIn(fadeIn);
        bungeeTitle.stay(stay);
        bungeeTitle.fadeOut(fadeOut);

        player.sendTitle(bungeeTitle);
    }

    /**
     * Uses a count of 2, so the text appears now and once more two seconds later.
     */
    public static void sendActionBar(ProxiedPlayer player, String message) {
        sendActionBar(Session.getSession(player), message, 2);
    }

    /**
     * Sends the framed text at once, then repeats it count - 1 more times every two seconds. Any
     * repeat still running from an earlier call on the same session is cancelled first, so only
     * the newest text keeps refreshing. With count 3 the text is shown at 0, 2 and 4 seconds; with
     * count 1 or less only the immediate send happens and no new task is stored.
     */
    public static void sendActionBar(Session session, String message, int count) {
        // §1❉ [Сообщение] ❉
        String select = "§1❉ " + message + " §1❉";
        sendActionBar0(session.getPlayer(), select);

        ScheduledFuture task = (ScheduledFuture) session.getMetadata("action_bar");
        BungeeUtils.cancelTask(task);

        if (count > 1)
            session.setMetadata("action_bar", new ActionBarRepeat(count - 1, select, session).start());
    }

    /**
     * Timer task that resends one action-bar text until it has run count times or the session is
     * no longer active, then cancels its own future.
     */
    private static class ActionBarRepeat implements Runnable {
        private final int count;
        private int i = 0;

        private final String message;
        private final Session session;
        private ScheduledFuture task;

        public ActionBarRepeat(int count, String message, Session session) {
            // Clamped to at least 1 so that the counter check in run can always be reached.
            this.count = Math.max(count, 1);
            this.message = message;
            this.session = session;
        }

        @Override
        public void run() {
            boolean active = session.isActive();
            if (active)
                sendActionBar0(session.getPlayer(), message);

            // The increment counts every run, including a final run in which the session was found
            // inactive; either condition ends the timer.
            if (++i == count || !active) BungeeUtils.cancelTask(task);
        }

        ScheduledFuture start() {
            // The first run comes after two seconds, the same as the period, so it does not double
            // the immediate send in sendActionBar. The future is kept so that run can cancel
            // itself.
            return task = AsyncScheduler.timer(this, 2L, 2L, TimeUnit.SECONDS);
        }
    }

    public static String getIp(Connection connection) {
        return connection.getAddress().getHostString();
    }

    /**
     * Returns the host name the client put in its handshake, not the proxy's own address. The
     * connection must be an InitialHandler, or the cast throws ClassCastException.
     */
    public static String getServerIp(PendingConnection connection) {
        return ((InitialHandler) connection).getHandshake().getHost();
    }

    /**
     * Reads the private channel field by reflection; SneakyThrows rethrows any reflection
     * exception unchecked.
     */
    @SneakyThrows
    public static ChannelWrapper getChannel(PendingConnection connection) {
        return ((ChannelWrapper) ch.get(connection));
    }

    private static void sendActionBar0(ProxiedPlayer player, String message) {
        player.sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message));
    }

    /**
     * Returns null while the player is not yet connected to a backend server.
     */
    public static ServerInfo getServerInfo(ProxiedPlayer player) {
        Server server = player.getServer();
        return server == null ? null : server.getInfo();
    }
}

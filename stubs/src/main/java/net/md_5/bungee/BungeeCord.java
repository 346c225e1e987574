// Stand-in for the BungeeCord proxy class net.md_5.bungee.BungeeCord (not the real proxy), written for this
// project: it hosts a plugin with the real PluginManager of bungeecord-api and drives it from console lines,
// without any Minecraft networking.
package net.md_5.bungee;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.DatagramPacket;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;
import net.md_5.bungee.conf.Configuration;
import net.md_5.bungee.conf.YamlConfig;
import net.md_5.bungee.connection.InitialHandler;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.protocol.packet.Chat;
import net.md_5.bungee.protocol.packet.ClientSettings;
import net.md_5.bungee.protocol.packet.TabCompleteRequest;
import net.md_5.bungee.query.QueryHandler;
import net.md_5.bungee.scheduler.BungeeScheduler;

public class BungeeCord extends ProxyServer {
    /** Protocol a joining player or a ping uses when the host line names none (1.16.4/1.16.5). */
    public static final int DEFAULT_PROTOCOL = 754;
    private static final int MAX_OUTPUT = 10_000;

    /** Everything the host printed (newest last, the oldest dropped past 10 000 lines); also printed to stdout. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    /** The listener channels (one per configured listener, each with a QueryHandler); filled by startListeners(). */
    public Collection<Channel> listeners = Collections.synchronizedSet(new HashSet<>());
    /** The proxy configuration; a plugin sets its private field "favicon" by reflection. */
    public Configuration config;

    private final File workDir;
    private final Logger logger;
    private ConfigurationAdapter configurationAdapter;
    private final PluginManager pluginManager;
    private final BungeeScheduler scheduler;
    private final ConsoleCommandSender console;
    private final Map<String, UserConnection> players = new ConcurrentHashMap<>();
    private final Map<UUID, UserConnection> playersByUuid = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextPort = new AtomicInteger(50000);
    private final AtomicBoolean running = new AtomicBoolean(true);
    private volatile ReconnectHandler reconnectHandler;
    private volatile boolean listenersStarted;
    private volatile long asyncEventTimeoutSeconds = 30;
    private volatile Runnable exitAction = () -> { };

    /** A proxy whose working folder is the current directory. */
    public BungeeCord() {
        this(null);
    }

    /** A proxy whose working folder (config.yml, plugins/) is {@code workDir}; null means the current directory. */
    public BungeeCord(File workDir) {
        this.workDir = workDir;
        this.logger = Logger.getLogger("BungeeCord");
        if (logger.getHandlers().length == 0) {
            logger.addHandler(new ShortLogHandler());
        }
        logger.setUseParentHandlers(false);
        this.configurationAdapter = new YamlConfig(file("config.yml"));
        this.config = new Configuration();
        config.load(configurationAdapter, file("server-icon.png"));
        this.console = new ConsoleCommandSender(this);
        this.scheduler = new BungeeScheduler(logger);
        this.pluginManager = new PluginManager(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    /** Makes this proxy ProxyServer.getInstance(), replacing an earlier one (setInstance allows only one per JVM). */
    public void install() {
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(this);
            return;
        }
        try {
            Field field = ProxyServer.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private File file(String name) {
        return workDir == null ? new File(name) : new File(workDir, name);
    }

    // ---------------------------------------------------------------- start / stop

    /** What a real proxy does on start: detect, load and enable plugins from plugins/, start listeners, "Done". */
    public void start() {
        File plugins = getPluginsFolder();
        plugins.mkdirs();
        pluginManager.detectPlugins(plugins);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
        startListeners();
        logger.info("Done (stand-in proxy; type !help for host lines)");
    }

    public void startListeners() {
        for (ListenerInfo info : config.getListeners()) {
            EmbeddedChannel channel = new EmbeddedChannel();
            channel.pipeline().addLast(new QueryHandler(this, info));
            listeners.add(channel);
            logger.info("Listening on " + info.getHost() + " (stand-in, no socket)");
        }
        listenersStarted = true;
    }

    public void stopListeners() {
        synchronized (listeners) {
            for (Channel channel : new ArrayList<>(listeners)) {
                logger.info("Closing listener " + channel);
                synchronized (channel) {
                    channel.close();
                }
            }
            listeners.clear();
        }
        listenersStarted = false;
    }

    public boolean isListenersStarted() {
        return listenersStarted;
    }

    public boolean isRunning() {
        return running.get();
    }

    /** What stop() runs last, once plugins are disabled (the launcher exits the JVM; default: nothing). */
    public void setExitAction(Runnable exitAction) {
        this.exitAction = exitAction == null ? () -> { } : exitAction;
    }

    public void setAsyncEventTimeoutSeconds(long seconds) {
        this.asyncEventTimeoutSeconds = seconds;
    }

    @Override
    public void stop() {
        stop(getTranslation("restart"));
    }

    @Override
    public void stop(String reason) {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        logger.info("Stopping the proxy: " + reason);
        if (listenersStarted) {
            stopListeners();
        }
        for (UserConnection user : new ArrayList<>(players.values())) {
            user.disconnect(reason);
        }
        List<Plugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            try {
                logger.info("Disabling plugin " + plugin.getDescription().getName());
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            scheduler.cancel(plugin);
        }
        scheduler.shutdown();
        logger.info("Stopped");
        exitAction.run();
    }

    // ---------------------------------------------------------------- printing

    /** Prints a host line to stdout and keeps it in {@link #output}. */
    public void print(String line) {
        synchronized (output) {
            output.add(line);
            if (output.size() > MAX_OUTPUT) {
                output.subList(0, output.size() - MAX_OUTPUT).clear();
            }
        }
        System.out.println(line);
        System.out.flush();
    }

    /** Short one-line log format on stdout. */
    static final class ShortLogHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            String message = record.getMessage();
            if (record.getParameters() != null && record.getParameters().length > 0 && message != null) {
                try {
                    message = java.text.MessageFormat.format(message, record.getParameters());
                } catch (IllegalArgumentException ignored) {
                    // keep the raw message
                }
            }
            StringBuilder line = new StringBuilder()
                    .append(new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis())))
                    .append(" [").append(record.getLevel().getName()).append("] ").append(message);
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append('\n').append(trace.toString().trim());
            }
            synchronized (System.out) {
                System.out.println(line);
                System.out.flush();
            }
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
        }
    }

    // ---------------------------------------------------------------- console lines

    /** Handles one console line: "!..." is a host line, "end" stops, anything else is a console command. */
    public void handleLine(String raw) {
        if (raw == null) {
            return;
        }
        String line = raw.stripLeading();
        if (line.isBlank()) {
            return;
        }
        try {
            if (line.startsWith("!")) {
                hostLine(line.substring(1));
            } else if (line.trim().equals("end")) {
                stop();
            } else if (!pluginManager.dispatchCommand(console, line.trim())) {
                print("Unknown command: " + line.trim());
            }
        } catch (IllegalArgumentException e) {
            print("[error] " + e.getMessage());
        } catch (Exception e) {
            print("[error] " + e);
            logger.log(Level.WARNING, "Error handling line: " + line, e);
        }
    }

    private void hostLine(String body) {
        String[] head = body.split(" ", 2);
        String cmd = head[0].toLowerCase(Locale.ROOT);
        String rest = head.length > 1 ? head[1] : "";
        String[] args = rest.trim().isEmpty() ? new String[0] : rest.trim().split("\\s+");
        switch (cmd) {
            case "join":
                need(args, 1, "!join <name> [ip] [virtualHost] [protocolVersion]");
                join(args[0], arg(args, 1, "127.0.0.1"), arg(args, 2, "localhost"),
                        Integer.parseInt(arg(args, 3, String.valueOf(DEFAULT_PROTOCOL))));
                break;
            case "chat": {
                String[] p = rest.split(" ", 2);
                need(p, 2, "!chat <name> <text>");
                UserConnection user = user(p[0]);
                user.getCh().writeInbound(new PacketWrapper(new Chat(p[1]), Unpooled.EMPTY_BUFFER));
                break;
            }
            case "tab": {
                String[] p = rest.split(" ", 2);
                need(p, 2, "!tab <name> <cursor text>");
                UserConnection user = user(p[0]);
                user.getCh().writeInbound(new PacketWrapper(new TabCompleteRequest(1, p[1]), Unpooled.EMPTY_BUFFER));
                break;
            }
            case "settings": {
                need(args, 2, "!settings <name> <locale> [viewDistance]");
                UserConnection user = user(args[0]);
                ClientSettings settings = new ClientSettings(args[1], Byte.parseByte(arg(args, 2, "10")), 0, true,
                        (byte) 0, (byte) 127, 1);
                user.getCh().writeInbound(new PacketWrapper(settings, Unpooled.EMPTY_BUFFER));
                break;
            }
            case "ping":
                ping(arg(args, 0, "127.0.0.1"), Integer.parseInt(arg(args, 1, String.valueOf(DEFAULT_PROTOCOL))));
                break;
            case "connect": {
                need(args, 2, "!connect <name> <server>");
                UserConnection user = user(args[0]);
                ServerInfo target = getServerInfo(args[1]);
                if (target == null) {
                    print("[error] no server named " + args[1]);
                    return;
                }
                user.connect(target, ServerConnectEvent.Reason.PLUGIN);
                break;
            }
            case "quit":
                need(args, 1, "!quit <name>");
                user(args[0]).quit();
                break;
            case "players":
                print("[players] " + players.size() + " online" + (players.isEmpty() ? "" : ": "
                        + players.values().stream()
                        .map(p -> p.getName() + " (" + (p.getServer() == null ? "-" : p.getServer().getInfo().getName()) + ")")
                        .sorted().collect(Collectors.joining(", "))));
                break;
            case "query":
                if (args.length > 0) {
                    queryGameSpy("full".equalsIgnoreCase(args[0]));
                } else {
                    query();
                }
                break;
            case "help":
                print("[help] !join <name> [ip] [virtualHost] [protocol] | !chat <name> <text> | !tab <name> <cursor>"
                        + " | !settings <name> <locale> [viewDistance] | !ping [ip] [protocol] | !connect <name> <server>"
                        + " | !quit <name> | !players | !query [basic|full] | end");
                break;
            default:
                print("[error] unknown host line !" + cmd + " (try !help)");
        }
    }

    private static void need(String[] args, int count, String usage) {
        if (args.length < count) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }

    private static String arg(String[] args, int index, String def) {
        return args.length > index ? args[index] : def;
    }

    private UserConnection user(String name) {
        UserConnection user = players.get(name.toLowerCase(Locale.ROOT));
        if (user == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return user;
    }

    private ListenerInfo firstListener() {
        return config.getListeners().iterator().next();
    }

    // ---------------------------------------------------------------- joining, quitting, pinging

    /** Fires an AsyncEvent through the PluginManager and waits until every plugin intent completed. */
    public <T extends AsyncEvent<T>> T callAsync(Function<Callback<T>, T> factory) {
        CountDownLatch done = new CountDownLatch(1);
        T event = factory.apply((result, error) -> done.countDown());
        pluginManager.callEvent(event);
        try {
            if (!done.await(asyncEventTimeoutSeconds, TimeUnit.SECONDS)) {
                logger.warning(event.getClass().getSimpleName() + ": intents still open after "
                        + asyncEventTimeoutSeconds + " s, going on");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return event;
    }

    private InetSocketAddress clientAddress(String ip) {
        return new InetSocketAddress(ip, nextPort.getAndIncrement());
    }

    /** A player logs in as through a real proxy; returns the player, or null when the login was refused. */
    public UserConnection join(String name, String ip, String virtualHost, int protocol) {
        ListenerInfo listener = firstListener();
        InitialHandler handler = new InitialHandler(this, listener, name, clientAddress(ip), virtualHost, protocol);
        if (getPlayer(name) != null) {
            handler.disconnect(getTranslation("already_connected_proxy"));
            return null;
        }
        PreLoginEvent preLogin = callAsync(callback -> new PreLoginEvent(handler, callback));
        if (preLogin.isCancelled()) {
            handler.disconnect(reason(preLogin.getCancelReasonComponents()));
            return null;
        }
        if (!handler.isConnected()) {
            return null;
        }
        LoginEvent login = callAsync(callback -> new LoginEvent(handler, callback));
        if (login.isCancelled()) {
            handler.disconnect(reason(login.getCancelReasonComponents()));
            return null;
        }
        if (!handler.isConnected()) {
            return null;
        }
        UserConnection user = new UserConnection(this, handler);
        user.init();
        players.put(name.toLowerCase(Locale.ROOT), user);
        playersByUuid.put(user.getUniqueId(), user);
        handler.getBridge().setUser(user);
        pluginManager.callEvent(new PostLoginEvent(user));
        if (!user.isConnected()) {
            return user;
        }
        ServerInfo target = defaultServer(user);
        if (target == null) {
            user.disconnect(getTranslation("fallback_kick", "no default server"));
            return user;
        }
        user.connect(target, ServerConnectEvent.Reason.JOIN_PROXY);
        return user;
    }

    private BaseComponent[] reason(BaseComponent[] given) {
        return given != null ? given : TextComponent.fromLegacyText(getTranslation("kick_message"));
    }

    private ServerInfo defaultServer(UserConnection user) {
        ReconnectHandler reconnect = reconnectHandler;
        if (reconnect != null) {
            ServerInfo server = reconnect.getServer(user);
            if (server != null) {
                return server;
            }
        }
        InitialHandler pending = user.getPendingConnection();
        ListenerInfo listener = pending.getListener();
        String forced = listener.getForcedHosts() == null ? null
                : listener.getForcedHosts().get(pending.getVirtualHost().getHostString());
        return getServerInfo(forced != null ? forced : listener.getDefaultServer());
    }

    /** Called by the player's "inbound-boss" when its channel closed: the quit path of a real proxy. */
    public void playerDisconnected(UserConnection user) {
        pluginManager.callEvent(new PlayerDisconnectEvent(user));
        players.remove(user.getName().toLowerCase(Locale.ROOT), user);
        playersByUuid.remove(user.getUniqueId(), user);
        print("[quit " + user.getName() + "] disconnected");
    }

    /** A status ping from {@code ip}; fires ProxyPingEvent and prints the answer. */
    public ServerPing ping(String ip, int protocol) {
        ListenerInfo listener = firstListener();
        InitialHandler handler = new InitialHandler(this, listener, null, clientAddress(ip),
                listener.getHost().getHostString(), protocol);
        ServerPing ping = new ServerPing(
                new ServerPing.Protocol(getName() + " " + getGameVersion(), protocol),
                new ServerPing.Players(listener.getMaxPlayers(), getOnlineCount(), null),
                new TextComponent(TextComponent.fromLegacyText(listener.getMotd())),
                config.getFaviconObject());
        ProxyPingEvent event = callAsync(callback -> new ProxyPingEvent(handler, ping, callback));
        ServerPing answer = event.getResponse();
        handler.getCh().close();
        if (answer == null) {
            print("[ping] no answer");
            return null;
        }
        String description = answer.getDescriptionComponent() == null ? ""
                : answer.getDescriptionComponent().toLegacyText();
        String count = answer.getPlayers() == null ? "?/?"
                : answer.getPlayers().getOnline() + "/" + answer.getPlayers().getMax();
        String version = answer.getVersion() == null ? "?"
                : answer.getVersion().getName() + " (" + answer.getVersion().getProtocol() + ")";
        print("[ping] " + description + " | " + count + " | " + version);
        return answer;
    }

    /** Writes a query datagram into each listener channel and prints what its handler answered. */
    public void query() {
        List<Channel> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        if (snapshot.isEmpty()) {
            print("[query] no listeners started");
        }
        for (Channel channel : snapshot) {
            if (!(channel instanceof EmbeddedChannel)) {
                continue;
            }
            EmbeddedChannel embedded = (EmbeddedChannel) channel;
            synchronized (channel) {
                InetSocketAddress sender = clientAddress("127.0.0.1");
                embedded.writeInbound(new DatagramPacket(Unpooled.copiedBuffer("query", StandardCharsets.UTF_8),
                        new InetSocketAddress("127.0.0.1", 25577), sender));
                Object answer;
                while ((answer = embedded.readOutbound()) != null) {
                    if (answer instanceof DatagramPacket) {
                        DatagramPacket packet = (DatagramPacket) answer;
                        byte[] bytes = new byte[packet.content().readableBytes()];
                        packet.content().readBytes(bytes);
                        packet.release();
                        print("[query] " + new String(bytes, StandardCharsets.UTF_8)
                                .replaceAll("[\\x00-\\x1f]", " ").trim());
                    } else {
                        print("[query] " + answer);
                    }
                }
            }
        }
    }

    /**
     * "!query basic|full": a query client's exchange in the GameSpy4 protocol that real listeners speak (handshake,
     * then a basic or full stat request with the challenge token) on each listener channel; prints the answer decoded.
     */
    public void queryGameSpy(boolean full) {
        List<Channel> snapshot;
        synchronized (listeners) {
            snapshot = new ArrayList<>(listeners);
        }
        for (Channel channel : snapshot) {
            if (!(channel instanceof EmbeddedChannel)) {
                continue;
            }
            synchronized (channel) {
                EmbeddedChannel embedded = (EmbeddedChannel) channel;
                InetSocketAddress sender = clientAddress("127.0.0.1");
                int sessionId = 0x01020304;
                byte[] handshake = queryExchange(embedded, sender, Unpooled.buffer()
                        .writeByte(0xFE).writeByte(0xFD).writeByte(0x09).writeInt(sessionId));
                if (handshake == null || handshake.length < 6 || handshake[0] != 0x09) {
                    print("[query] no handshake answer" + (handshake == null ? "" : ": " + printable(handshake)));
                    continue;
                }
                int token = Integer.parseInt(new String(handshake, 5, handshake.length - 6, StandardCharsets.US_ASCII));
                io.netty.buffer.ByteBuf request = Unpooled.buffer()
                        .writeByte(0xFE).writeByte(0xFD).writeByte(0x00).writeInt(sessionId).writeInt(token);
                if (full) {
                    request.writeInt(0);
                }
                byte[] stat = queryExchange(embedded, sender, request);
                if (stat == null || stat.length < 5 || stat[0] != 0x00) {
                    print("[query] no stat answer" + (stat == null ? "" : ": " + printable(stat)));
                    continue;
                }
                print("[query] " + (full ? decodeFullStat(stat) : decodeBasicStat(stat)));
            }
        }
    }

    private byte[] queryExchange(EmbeddedChannel channel, InetSocketAddress sender, io.netty.buffer.ByteBuf request) {
        channel.writeInbound(new DatagramPacket(request, new InetSocketAddress("127.0.0.1", 25577), sender));
        Object answer = channel.readOutbound();
        if (!(answer instanceof DatagramPacket)) {
            return null;
        }
        DatagramPacket packet = (DatagramPacket) answer;
        byte[] bytes = new byte[packet.content().readableBytes()];
        packet.content().readBytes(bytes);
        packet.release();
        return bytes;
    }

    private static String printable(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).replaceAll("[\\x00-\\x1f]", " ").trim();
    }

    /** Basic stat: motd, gametype, map, numplayers, maxplayers as strings, the port as a little-endian short, the ip. */
    private static String decodeBasicStat(byte[] stat) {
        List<String> fields = new ArrayList<>();
        int index = 5;
        for (int i = 0; i < 5; i++) {
            int end = index;
            while (end < stat.length && stat[end] != 0) {
                end++;
            }
            fields.add(new String(stat, index, end - index, StandardCharsets.UTF_8));
            index = end + 1;
        }
        int port = index + 1 < stat.length ? (stat[index] & 0xFF) | (stat[index + 1] & 0xFF) << 8 : -1;
        String ip = index + 2 < stat.length ? new String(stat, index + 2, stat.length - index - 3, StandardCharsets.UTF_8) : "";
        return "motd=" + fields.get(0) + " gametype=" + fields.get(1) + " map=" + fields.get(2)
                + " numplayers=" + fields.get(3) + " maxplayers=" + fields.get(4) + " hostport=" + port + " hostip=" + ip;
    }

    /** Full stat: 11 bytes of padding, key/value strings up to an empty key, 10 bytes of padding, player names. */
    private static String decodeFullStat(byte[] stat) {
        List<String> strings = new ArrayList<>();
        int index = 5 + 11;
        while (index < stat.length) {
            int end = index;
            while (end < stat.length && stat[end] != 0) {
                end++;
            }
            strings.add(new String(stat, index, end - index, StandardCharsets.UTF_8));
            index = end + 1;
        }
        StringBuilder line = new StringBuilder();
        int i = 0;
        for (; i + 1 < strings.size() && !strings.get(i).isEmpty(); i += 2) {
            line.append(strings.get(i)).append('=').append(strings.get(i + 1)).append(' ');
        }
        List<String> players = new ArrayList<>();
        for (int j = i + 1; j < strings.size(); j++) {
            String name = strings.get(j);
            if (!name.isEmpty() && !name.startsWith("\u0001player_")) {
                players.add(name);
            }
        }
        return line.append("players=").append(String.join(",", players)).toString();
    }

    // ---------------------------------------------------------------- ProxyServer

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "1.16-R0.4 (stand-in)";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        if (args == null || args.length == 0) {
            return name;
        }
        return name + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" "));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return uuid == null ? null : playersByUuid.get(uuid);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return config.getServers();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return name == null ? null : getServers().get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return configurationAdapter;
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        this.configurationAdapter = adapter;
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return reconnectHandler;
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        this.reconnectHandler = handler;
    }

    @Override
    public void registerChannel(String channel) {
        channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.unmodifiableCollection(channels);
    }

    @Override
    public String getGameVersion() {
        List<String> versions = ProtocolConstants.SUPPORTED_VERSIONS;
        return versions.get(0) + "-" + versions.get(versions.size() - 1);
    }

    @Override
    public int getProtocolVersion() {
        List<Integer> ids = ProtocolConstants.SUPPORTED_VERSION_IDS;
        return ids.get(ids.size() - 1);
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return new BungeeServerInfo(name, address, motd, restricted);
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return new BungeeServerInfo(name, address, motd, restricted);
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return file("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(String message) {
        broadcast(TextComponent.fromLegacyText(message));
    }

    @Override
    public void broadcast(BaseComponent... message) {
        console.sendMessage(message);
        for (ProxiedPlayer player : getPlayers()) {
            player.sendMessage(message);
        }
    }

    @Override
    public void broadcast(BaseComponent message) {
        broadcast(new BaseComponent[]{message});
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return config.getDisabledCommands();
    }

    @Override
    public Configuration getConfig() {
        return config;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        ProxiedPlayer exact = getPlayer(partialName);
        if (exact != null) {
            return Collections.singleton(exact);
        }
        String lower = partialName.toLowerCase(Locale.ROOT);
        return getPlayers().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower))
                .collect(Collectors.toList());
    }

    @Override
    public Title createTitle() {
        return new BungeeTitle();
    }

}

/*
 * Answers proxy server-list pings and checks client versions before login. Each ping gets a player
 * count (the real global online, or a value read off a daily graph image), multiplied by a factor,
 * and any new record maximum is saved. The description and hover sample come from per-address
 * state that is cached for an hour. Config is applied in onEnable, which runs at startup and after
 * each config reload; startup also swaps the proxy's query handlers for ones that get this
 * service. An override text, when set, replaces any description.
 */
package net.drasavel.bungee.service.motd;

import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ForwardingCollection;

import io.netty.channel.Channel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.utils.geoip.GeoIpService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.MyObject;
import net.drasavel.core.util.ProtocolVersion;
import net.drasavel.core.util.Try;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.md_5.bungee.query.QueryHandler;

import org.apache.commons.lang3.RandomUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("unused")
public class MotdService extends ConfigurableService implements Listener {
    private static final Logger log = Logger.getLogger(MotdService.class.getName());

    //минимальная версия игрока, чтобы вообще пытаться кикнуть его
    private ProtocolVersion minVersion;//из конфига
    private ProtocolVersion maxVersion;//из конфига
    //сообщение с возвращаемой версией клиенту если разница в версиях
    private String unsupportedProtocolError;//из конфига

    private String bungeeSupportVersion;//автоматически из бунжи

    /**
     * Read on every ping: when true, the description comes from maintenance-motd instead of the
     * text-keys list.
     */
    public Boolean isMaintenance = false;//флаг для включения сообщения "сервер на техническом обслуживании" такое сообщение взять из конфига
    private boolean autoCacheMaxOnline;//автоматическое кеширование онлайн макс
    /**
     * Starts at 5000, is replaced in onEnable from config or Redis, and is raised by pings
     * whenever the multiplied online is above it.
     */
    private int onlineMax = 5000;//максимальный онлайн для сервер-листа

    private boolean enableFakeOnline;
    /**
     * Holds one player count per column of the graph image, scaled into
     * fakeOnlineMin..fakeOnlineMax; getFakeOnline maps the time of day onto these columns.
     */
    private short[] fakeOnline;
    private File fakeOnlineImageGraph;
    private int fakeOnlineMin = 300;
    private int fakeOnlineMax = 1410;
    private double fakeOnlineRandomFactor = 0.01;//factor
    /**
     * A random offset kept between calls and moved a little on each call, so the fake count drifts
     * instead of jumping.
     */
    private double fakeOnlineRandomCurrent = 0.0;

    private String maintenanceMotd;
    private float onlineMultiplier;
    private float onlineMultiplierQuery;

    private List<String> texts;//список сообщений
    private List<String> hovers;//список ховеров

    /**
     * Keyed by client IP, with at most 10,000 entries, each dropped an hour after it is written.
     * The synchronizedMap wrapper makes computeIfAbsent in the ping handler and get in the
     * disconnect handler take the same lock.
     */
    private final Map<InetAddress, HasConnected> cache = Collections.synchronizedMap(CacheBuilder.newBuilder()
            .maximumSize(10_000)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .<InetAddress, HasConnected>build()
            .asMap());

    /**
     * Null means no override; it is set through setOverrideMotd.
     */
    private String overrideMotd = null;

    //для вывода разных гео сообщений
    @Autowired
    private GeoIpService geoIpService;

    @Autowired
    private BukkitServerService serverService;

    @SuppressWarnings("ConstantConditions")
    @PostConstruct
    public void onInit() {
        // Runs before onEnable, so query handlers are swapped even if the config checks below
        // throw.
        injectQuery();

        List<String> supportedVersions = ProtocolConstants.SUPPORTED_VERSIONS;
        // Joins the first and last supported version names with a dash, e.g. first "A" and last
        // "B" give "A-B"; this appears as the version name in pings.
        bungeeSupportVersion = supportedVersions.get(0) + "-" + supportedVersions.get(supportedVersions.size() - 1);

        onEnable();
    }

    @Override
    public void afterConfigReload() {
        onEnable();
    }

    public void onEnable() {
        // Resolved against the working directory; a failed read is only logged, and the proxy
        // keeps its current favicon.
        File serverIcon = new File(".", "server-icon.png");
        if (serverIcon.exists()) {
            Try.ignore(() -> {
                Favicon favicon = Favicon.create(ImageIO.read(serverIcon));
                // Writes the favicon straight into the proxy config's "favicon" field through the
                // reflection wrapper.
                MyObject.wrap(BungeeCord.getInstance().config).setField("favicon", favicon);
            }, (e) -> log.severe("server-icon.png"));
        } else {
            log.warning("server-icon.png сервера не определен, загрузить его невозможно");
        }

        Config config = getConfig();

        config.setDescription("в сообщениях можно вставить замену {player}, что будет заменяться на префикс и ник игрока\n" +
                "если игрока определить не удалось, то будет заменять на сообщение по ключу 'player'\n" +

                "text-keys - motd ключи к тексту / Поддерживается {host} для текущего IP адреса сервера\n" +
                "hover-keys - ключи текста при наведении на пинг в возле motd\n" +
                "online-multiplier - множитель онлайна (2 - увеличивает онлайн в 2 раза)\n" +
                "online-multiplier-query - множитель онлайна в топах (2 - увеличивает онлайн в 2 раза)");

        // Both bounds are inclusive below: a client is refused only if strictly before min or
        // strictly after max.
        minVersion = ProtocolVersion.valueOf(config.getOrSet("min-version", ProtocolVersion.MINECRAFT_1_8.getName()));
        maxVersion = ProtocolVersion.valueOf(config.getOrSet("max-version", ProtocolVersion.MINECRAFT_1_15_2.getName()));

        autoCacheMaxOnline = config.getOrSet("online.auto-cache", false);
        if (autoCacheMaxOnline) {
            // The Redis read runs asynchronously, so onlineMax keeps its previous value (5000 on
            // the first load) until the task finishes.
            AsyncScheduler.run(() -> {
                String lastMaxOnline = Redis.getJedis().get("motd:last-max-online");
                this.onlineMax = lastMaxOnline != null ? Integer.valueOf(lastMaxOnline) : config.getOrSet("online-max", 5000);
            });
        } else {
            this.onlineMax = config.getOrSet("online-max", 5000);
        }

        this.unsupportedProtocolError = config.getOrSet("mess-not-equal-protocol", "§4§n§l[1.9.4]");

        this.maintenanceMotd = config.getString("maintenance-motd");
        // Copied into an ArrayList so that removeIf can change it whatever list type the config
        // returns.
        this.texts = new ArrayList<>(config.getOrSet("text-keys", Arrays.asList("motd.message.1", "motd.message.2")));
        //не использовать motd если начинается на disabled
        this.texts.removeIf(text -> Message.getTranslation(text, Lang.RU).startsWith("disabled"));
        // Throwing here stops the rest of onEnable, so hovers, multipliers and fake online keep
        // the values from the last load.
        if (this.texts.isEmpty()) throw new RuntimeException("the list 'text-keys' is empty");

        this.hovers = new ArrayList<>(config.getOrSet("hover-keys", Arrays.asList("hover.message.1", "hover.message.2")));

        // The same keys and defaults are read again in loadFakeOnline, so both reads give the same
        // values.
        this.onlineMultiplier = config.getOrSetNumber("online-multiplier", 1.0F).floatValue();
        this.onlineMultiplierQuery = config.getOrSetNumber("online-multiplier-query", 1.0F).floatValue();

        loadFakeOnline();
    }

    @EventHandler
    public void on(PlayerDisconnectEvent event) {
        Session session = Session.getSession(event.getPlayer());
        // Unauthorized players are skipped, so only a logged-in session's language is stored for
        // the address.
        if (!session.isAuthorized()) return;

        //если игрок авторизирован используем локаль игрока для данного сервер-листа
        HasConnected connected = cache.get(event.getPlayer().getAddress().getAddress());
        // An entry exists only if this address pinged within the last hour; otherwise nothing is
        // stored.
        if (connected != null)
            connected.setLang(session.getLang());
    }

    @EventHandler(priority = EventPriority.LOWEST)
    @SuppressWarnings("deprecation")
    public void on(PreLoginEvent event) {
        // LOWEST priority runs before other handlers; events that are already cancelled are left
        // as they are.
        if (event.isCancelled()) return;

        ProtocolVersion version = ProtocolVersion.getVersion(event.getConnection().getVersion());
        if (version.isBefore(minVersion) || version.isAfter(maxVersion)) {
            log.info("Игрока " + event.getConnection().getName() +
                    " не впустили, т.к. у него неподдерживаемая версия клиента "+event.getConnection().getVersion());
            event.setCancelled(true);
            event.setCancelReason(unsupportedProtocolError);
        }
    }

    @EventHandler
    public void onServerListPingEvent(ProxyPingEvent event) {
        ServerPing serverPing = event.getResponse();

        ProtocolVersion version = ProtocolVersion.getVersion(event.getConnection().getVersion());

        // Out-of-range clients are shown the min version's protocol and the error text as the
        // version name.
        if (version.isBefore(minVersion) || version.isAfter(maxVersion)) {
            serverPing.getVersion().setProtocol(minVersion.getVersion());
            serverPing.getVersion().setName(unsupportedProtocolError);
        } else {
            //отображаемую версию подгоняем под версию бунжи
            serverPing.getVersion().setName("drasavelBungee " + bungeeSupportVersion);
        }

        int online = enableFakeOnline ? getFakeOnline() : serverService.getGlobalOnline();
        // Cast truncates: a real count of 401 with multiplier 1.5 gives 601.5, shown as 601.
        online = (int) (online * this.onlineMultiplier);
        //обновляем в редис макс онлайн
        if (online > this.onlineMax) {
            this.onlineMax = online;//если онлайн больше чем макс, то увеличиваем
            AsyncScheduler.run(() -> Redis.getJedis().set("motd:last-max-online", String.valueOf(this.onlineMax)));
        }

        serverPing.getPlayers().setOnline(online);//устанавливаем текущий онлайн
        serverPing.getPlayers().setMax(this.onlineMax);

        InetSocketAddress address = event.getConnection().getAddress();
        // The first ping from an address builds and inits a HasConnected with the geo service.
        // Later pings within the hour reuse it, so nextHover and nextText carry their state per
        // address.
        HasConnected value = cache.computeIfAbsent(address.getAddress(), playerAddress -> {
            HasConnected connected = new HasConnected(address, geoIpService);
            connected.init();
            return connected;
        });
        serverPing.getPlayers().setSample(value.nextHover(this.hovers));

        // A connection reporting version -1 gets a fixed description, and the supported range as
        // the version name.
        if (event.getConnection().getVersion() == -1) {
            serverPing.setDescriptionComponent(new TextComponent("drasavel Network " + bungeeSupportVersion));
            serverPing.getVersion().setName(bungeeSupportVersion);
        } else if (version.isBeforeOrEq(ProtocolVersion.MINECRAFT_1_6_4)) {
            serverPing.setDescriptionComponent(new TextComponent("§agoodmine Network - UPDATE YOUR MINECRAFT! "
                    + "                 A'M SERIOUS!     I AM WAITING!     §cMAZAFAKA!"));
        } else if (!isMaintenance) {
            serverPing.setDescriptionComponent(new TextComponent(value.nextText(this.texts)));
        } else {
            serverPing.setDescriptionComponent(new TextComponent(value.nextText(Collections.singletonList(maintenanceMotd))));
        }

        // Applied last, so it wins over every branch above, maintenance included.
        if (overrideMotd != null)
            serverPing.setDescriptionComponent(new TextComponent(overrideMotd));
    }

    @SuppressWarnings("unchecked")
    private void injectQuery() {
        MyObject bungeeWrap = MyObject.wrap(BungeeCord.getInstance());
        // Reads the proxy's private collection of listener channels through reflection.
        final Collection<Channel> listeners = (Collection<Channel>) bungeeWrap.getField("listeners").getObject();

        // Channels that are already bound are patched now; an exception on one channel is ignored
        // and the rest still go on.
        listeners.forEach(channel -> Try.ignore(() -> injectQueryInChannel(channel)));

        // Wraps the same collection and patches each channel before it is stored, so listeners
        // bound later get the handler too.
        ForwardingCollection<Channel> injectListeners = new ForwardingCollection<Channel>() {
            @Override
            protected Collection<Channel> delegate() {
                return listeners;
            }

            @Override
            public boolean add(@NotNull Channel channel) {
                injectQueryInChannel(channel);
                return super.add(channel);
            }
        };

        // Puts the wrapper back into the proxy, so the proxy's later adds pass through it.
        bungeeWrap.setField("listeners", injectListeners);
    }

    private void injectQueryInChannel(Channel channel) {
        QueryHandler handler = channel.pipeline().get(QueryHandler.class);
        // Channels without a QueryHandler are left alone.
        if (handler == null) return;

        ListenerInfo listener = MyObject.wrap(handler).getField("listener").getObject(ListenerInfo.class);
        log.info("Заменяем QueryHandler для " + listener.getHost());
        // replace keeps the handler's place in the pipeline; the new handler gets this service,
        // the server service and the original listener info.
        channel.pipeline().replace(handler, "QueryHandler#0",
                new InjectQueryHandler(this, BungeeCord.getInstance(), this.serverService, listener));
    }

    private void loadFakeOnline() {
        Config config = getConfig();
        this.onlineMultiplier = config.getOrSetNumber("online-multiplier", 1.0F).floatValue();
        this.onlineMultiplierQuery = config.getOrSetNumber("online-multiplier-query", 1.0F).floatValue();

        this.enableFakeOnline = config.getOrSet("enable-fake-online", false);
        this.fakeOnlineImageGraph = new File(getPlatform().getPluginDirectory(),
                config.getOrSet("fake-online-image", "fake_online.png"));
        this.fakeOnlineMin = config.getOrSet("fake-online-min", 300);
        this.fakeOnlineMax = config.getOrSet("fake-online-max", 1410);
        this.fakeOnlineRandomFactor = config.getOrSetNumber("fake-online-random-factor", 0.006).doubleValue();
        if (!this.enableFakeOnline) return;

        try {
            BufferedImage image = ImageIO.read(this.fakeOnlineImageGraph);
            int redRgb = Color.RED.getRGB();
            // A second color value also counts as part of the graph line.
            int redRgb2 = -1237980;

            // The first pass finds the vertical extent of the graph line, so the second pass can
            // scale it.
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int realY = 0; realY < image.getHeight(); realY++) {

                    int rgb = image.getRGB(x, realY);

                    if (rgb != redRgb && rgb != redRgb2) continue;

                    // Flips the row index so that pixels higher in the image give larger values.
                    int y = image.getHeight() - realY - 1;
                    maxY = Math.max(maxY, y);
                    minY = Math.min(minY, y);
                }
            }

            // Columns with no matching pixel stay 0. In a column with several matching pixels, the
            // last one scanned (the lowest in the image) wins.
            this.fakeOnline = new short[image.getWidth()];
            for (int x = 0; x < image.getWidth(); x++) {
                for (int realY = 0; realY < image.getHeight(); realY++) {

                    int rgb = image.getRGB(x, realY);

                    if (rgb != redRgb && rgb != redRgb2) continue;

                    int y = image.getHeight() - realY - 1;
                    int offY = y - minY;
                    // Example: minY 10, maxY 110, pixel y 60 gives offY 50, and 50/100 × (1410 −
                    // 300) + 300 = 855.
                    fakeOnline[x] = (short) ((double) offY / (double) (maxY - minY)
                            * (fakeOnlineMax - fakeOnlineMin) + fakeOnlineMin);
                }
            }

        } catch (Exception e) {
            // Any exception while reading or scanning turns fake online off, so pings fall back to
            // the real global online.
            this.enableFakeOnline = false;
            log.severe(String.format("Ошибка загрузки графика фейк онлайна по пути %s", this.fakeOnlineImageGraph.getAbsolutePath()));
            e.printStackTrace();
        }
    }

    public int getFakeOnline() {
        long daySeconds = TimeUnit.DAYS.toSeconds(1);
        long todaySeconds = Duration.between(LocalDate.now().atStartOfDay(), LocalDateTime.now()).getSeconds();

        // Maps the fraction of the day elapsed onto columns: with 1440 columns, noon gives
        // 43200/86400 × 1440 = 720.
        int index = (int) (fakeOnline.length * ((double) todaySeconds / daySeconds));
        short online = this.fakeOnline[index];

        // Steps by a fifth of factor × online with a random sign, then clamps to ±factor × online.
        // With online 1000 and factor 0.006, the step is 1.2 and the bound is ±6.
        this.fakeOnlineRandomCurrent += (this.fakeOnlineRandomFactor / 5D) * online * (RandomUtils.nextBoolean() ? -1 : 1);
        double maxAdd = this.fakeOnlineRandomFactor * online;
        if (this.fakeOnlineRandomCurrent > maxAdd)
            this.fakeOnlineRandomCurrent = maxAdd;
        else if (this.fakeOnlineRandomCurrent < -maxAdd)
            this.fakeOnlineRandomCurrent = -maxAdd;

        // Compound assignment narrows the sum back to short, dropping the fraction.
        online += this.fakeOnlineRandomCurrent;

        return online;
    }

    public int getOnlineMax() {
        return this.onlineMax;
    }

    public boolean isEnableFakeOnline() {
        return this.enableFakeOnline;
    }

    //множитель чисто на топы в онлайне
    public float getOnlineMultiplierQuery() {
        return this.onlineMultiplierQuery;
    }

    /**
     * Takes effect on the next ping; null restores the normal description.
     */
    public void setOverrideMotd(String overrideMotd) {
        this.overrideMotd = overrideMotd;
    }
}

/*
 * Screens player chat on a BungeeCord proxy by passing each chat event through an ordered chain of
 * filters, which can cancel the message or supply cleaned text to replace it. Settings and word
 * lists come from the "chatcontrol" config in onEnable. onEnable runs once after Spring injection
 * and again from afterConfigReload, rebuilding the filter chain each time. Filters get this
 * service and read thresholds and word lists through its getters. Each screened message, cancelled
 * or not, is appended to a per-session history kept in session metadata. Whitelist and blacklist
 * edits are saved to the config and then reloaded.
 */
package net.drasavel.bungee.service.protect.chatcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionChatMessageEvent;
import net.drasavel.bungee.service.protect.chatcontrol.data.MessageInfo;
import net.drasavel.bungee.service.protect.chatcontrol.data.SessionChatInfo;
import net.drasavel.bungee.service.protect.chatcontrol.filter.CapsFilter;
import net.drasavel.bungee.service.protect.chatcontrol.filter.FloodFilter;
import net.drasavel.bungee.service.protect.chatcontrol.filter.LimitFilter;
import net.drasavel.bungee.service.protect.chatcontrol.filter.MessageFilter;
import net.drasavel.bungee.service.protect.chatcontrol.filter.ProtectFilter;
import net.drasavel.bungee.service.protect.chatcontrol.filter.SpamFilter;
import net.drasavel.bungee.service.protect.chatcontrol.filter.SwearFilter;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.PlayerLoggerService;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChatControlService extends ConfigurableService implements Listener {

    /**
     * Empty until onEnable runs. The defaults stored for this key are regular expressions rather
     * than plain words, and SwearFilter reaches them through getSwear.
     */
    private List<String> swear = new ArrayList<>();
    private List<String> blacklist = new ArrayList<>();
    private List<String> whitelist = new ArrayList<>();
    @Autowired
    private PlayerLoggerService playerLoggerService;
    @Autowired
    private BukkitServerService serverService;
    /**
     * Final, so filters keep seeing the same list object, but registerFilters replaces its
     * contents. Its order is the order in which each message is screened.
     */
    private final List<MessageFilter> filters = new ArrayList<>();
    /**
     * These thresholds stay at zero until onEnable has read them, and filters read them through
     * the getters below.
     */
    private double similarityThreshold;
    private long floodThresholdMillis;
    private int repeatingCharsThreshold;
    private int messageLengthThreshold;
    private int limitPerTime;
    private int limitTimeMillis;
    private int limitBurst;

    @Override
    public String getConfigName() {
        return "chatcontrol";
    }

    @Override
    public void afterConfigReload() {
        // Re-running onEnable lets reloaded thresholds and word lists take effect. It also
        // rebuilds the filter chain from them.
        onEnable();
    }

    @PostConstruct
    public void onEnable() {
        Config config = getConfig();
        // The Russian description is written into the config to explain the swear, whitelist,
        // blacklist and limit keys to whoever edits the file.
        config.setDescription(
                "swear - словарь матов, не лезьте, если не знаете. \n " +
                        "whitelist - слова, которые не мат. \n blacklist - слова 100% мат\n" +
                        "limit-per-time - лимит сообщений в единицу времени limit-time-millis\n" +
                        "limit-time-millis - время, через которое лимит увеличивается на limit-per-time\n" +
                        "limit-burst - изначальное и максимальное значение запаса лимита"
        );
        // The patterns below are the default value for the "swear" key. Unlike the whitelist and
        // blacklist, the list is kept as the config returns it, without a copy.
        swear = config.getOrSet("swear", Arrays.asList(
                "[\u0445xh][\u0443yu]([\u0443y][a\u0430]|[\u0439ie\u0435\u0451\u044eu\u044f\u0438])",
                // хуй
                "([\u0437|3][\\,\\.]14|II|[\u043fp\u0440])([\u0438ui]|[\u04373z])([\u04373z]|[\u0434d6])([\u0434d6]|[\u0446\u0441c])",
                // пизда
                "[\u0431b6][\u043bl](\u044f|[\u0443y][a\u0430])",
                // бля
                "([\u043eo0]|[\u0430a]){0,1}[\u0451\u0435eu\u0438i][\u04316b]([y\u0443]|[\u0430a]|[\u043bl]|JI|[\u0438ui]){0,1}",
                // заебись
                "[\u0437z3][\u0431b6][\u0441cs]",
                // збс
                "[\u0435e\u0451][\u04316\u043fp\u0440][\u0442t]",
                // епт
                "(ch|[\u04474])[\u043cm][\u043eo0]",
                // Чмо
                "(II|[\u043fp\u0440])[\u0438ui][\u0434d6]([\u0440pr]|[\u043eo0]|[\u0430a])[\u0440pr]{0,1}",
                // пидор
                "[\u043fp\u0440][\u0435e][\u0434d6][\u0438e\u0435i][\u043ak]",
                // педик
                "[s\u0441c][\u0443yu](ch|4|\u0447){0,1}([\u043ak]|[a\u0430])([a\u0430]|[\u043eo0])",
                // сучка &&  сука
                "[\u043bl][o\u043e]([\u0445x]|[(\u0448|sh)[o\u043e]])",
                // лох & лошара
                "[b\u04316][i\u0438u][t\u0442][(ch|\u0447|4)]",
                // битч
                "[f\u0444][ua\u0430][c\u0441]{0,1}[k\u043a]",
                // фак & факк
                "[\u043cm][\u0443y][\u0434d6]([\u0430a]|[o\u043e]|[\u0438ui])",
                // муд
                "[\u0433g]([\u043eo]|[a\u0430])[\u0432vb|m\u043c][\u043dnh]",
                // гавн говн гомн
                "\ufeff[\u0445xh]+[^\u0430-\u044fa-z]*[\u0443yu]+[^\u0430-\u044fa-z]*([\u0443y][a\u0430]|[\u0439ie\u0435\u0451\u044eu\u044f\u0438])+",
                // хуй
                "[\u0445xh]+[^\u0430-\u044fa-z]*[\u0443yu]+[^\u0430-\u044fa-z]*[\u043bl1]+[^\u0430-\u044fa-z]*[\u0438ui]+",
                // хул
                "(II|[\u043fp\u0440])+[^\u0430-\u044fa-z]*[\u0438ui\u0435e]+[^\u0430-\u044fa-z]*[\u04373z]+[^\u0430-\u044fa-z]*[\u0434d]+",
                // пизд
                "[\u0431b6]+[^\u0430-\u044fa-z]*[\u043bl1]+[^\u0430-\u044fa-z]*(\u044f|[\u0443y\u0435e][^\u0430-\u044fa-z]*[a\u0430]|[\u0435e])+",
                // бля
                "([\u043eo0]|[\u0430a]|[\u0443y])*[^\u0430-\u044fa-z]*([\u0451\u0435eu\u0438i]|ye)+[^\u0430-\u044fa-z]*[\u04316b]+[^\u0430-\u044fa-z]*[\u043ak]*[^\u0430-\u044fa-z]*([y\u0443]|[\u0430a]|[\u043bl1]|JI|[\u0438ui]|[\u0451\u0435e]|[yi][\u043eo0]|[\u043dnh]|[\u043eo0])+",
                // заеб
                "[\u0451\u0435eu\u0438i]+[^\u0430-\u044fa-z]*[\u04316b]+[^\u0430-\u044fa-z]*[\u0430a]+",
                // еба
                "[\u0437z3]+[^\u0430-\u044fa-z]*[\u0431b6]+[^\u0430-\u044fa-z]*[\u0441cs]+",
                // збс
                "[\u0435e\u0451]+[^\u0430-\u044fa-z]*[\u04316\u043fp\u0440]+[^\u0430-\u044fa-z]*[\u0442t]+",
                // ерт
                "(ch|[\u04474])+[^\u0430-\u044fa-z]*[\u043cm]+[^\u0430-\u044fa-z]*[\u043eo0]+",
                // чмо
                "(II|[\u043fp\u0440])+[^\u0430-\u044fa-z]*[\u0438ui]+[^\u0430-\u044fa-z]*[\u0434d6]+[^\u0430-\u044fa-z]*([\u0440pr]|[\u043eo0]|[\u0430a])[\u0440pr]*",
                // пидор
                "[\u043fp\u0440]+[^\u0430-\u044fa-z]*[\u0435e]+[^\u0430-\u044fa-z]*[\u0434d6]+[^\u0430-\u044fa-z]*[\u0438e\u0435i]+[^\u0430-\u044fa-z]*[\u043ak]+",
                // педик
                "[s\u0441c]+[^\u0430-\u044fa-z]*[\u0443yu]+[^\u0430-\u044fa-z]*((ch|4|\u0447)+[^\u0430-\u044fa-z]*[\u043ak]*|[\u043ak]+)[^\u0430-\u044fa-z]*([a\u0430]|[\u043eo0])+",
                // сучк суко
                "[\u043bl1]+[^\u0430-\u044fa-z]*[o\u043e]+[^\u0430-\u044fa-z]*([\u0445x]+|((\u0448|sh)+[^\u0430-\u044fa-z]*([o\u043e]+|[a\u0430]+[^\u0430-\u044fa-z]*[\u0440pr]+)))",
                // лошок лох лошар
                "[b\u04316]+[^\u0430-\u044fa-z]*[i\u0438u]+[^\u0430-\u044fa-z]*[t\u0442]+[^\u0430-\u044fa-z]*(ch|\u0447|4)+",
                // битч
                "[f\u0444]+[^\u0430-\u044fa-z]*[ua\u0430]+[^\u0430-\u044fa-z]*[c\u0441]*[^\u0430-\u044fa-z]*[k\u043a]+",
                // факк фак
                "[\u043cm]+[^\u0430-\u044fa-z]*[\u0443yu]+[^\u0430-\u044fa-z]*[\u0434d6]+[^\u0430-\u044fa-z]*([\u0430a]|[o\u043e]|[\u0438ui])+",
                // муд
                "[\u0433g]+[^\u0430-\u044fa-z]*([\u043e0O]|[a\u0430])+[^\u0430-\u044fa-z]*[\u0432vm\u043c]+[^\u0430-\u044fa-z]*[\u043dnh]+",
                // гомн
                "[\u0433g]+[^\u0430-\u044fa-z]*([\u043e0o]|[a\u0430])+[^\u0430-\u044fa-z]*[\u043dnh]+[^\u0430-\u044fa-z]*[d\u0434]+[^\u0430-\u044fa-z]*[\u043e0o]+[^\u0430-\u044fa-z]*[\u043dnh]+",
                // гандон
                "[m\u043c]+[^\u0430-\u044fa-z]*[a\u0430]+[^\u0430-\u044fa-z]*[\u043dnh]+[^\u0430-\u044fa-z]*[d\u0434]+[^\u0430-\u044fa-z]*[a\u0430]+",
                // манда
                "[\u0433g]+[^\u0430-\u044fa-z]*[\u043dnh]+[^\u0430-\u044fa-z]*[\u0438ui]+[^\u0430-\u044fa-z]*[\u0434d6]+[^\u0430-\u044fa-z]*[a\u0430]+",
                // гнида
                "[\u0442t]+[^\u0430-\u044fa-z]*[v\u0432]+[^\u0430-\u044fa-z]*[a\u0430]+[^\u0430-\u044fa-z]*[\u0440pr]+[^\u0430-\u044fa-z]*[\u044cb]*",
                // тварь
                "\u0448+[^\u0430-\u044fa-z]*\u043b+[^\u0430-\u044fa-z]*\u044e+[^\u0430-\u044fa-z]*(\u0445|\u0448\u043a)+",
                // шлюха шлюшка
                "[\u043e0]+[^\u0430-\u044fa-z]*\u043d+[^\u0430-\u044fa-z]*\u0435+[^\u0430-\u044fa-z]*[\u0439\u0438]+[^\u0430-\u044fa-z]*\u043d+",
                // онеин
                "[o0]+[^\u0430-\u044fa-z]*n+[^\u0430-\u044fa-z]*e+[^\u0430-\u044fa-z]*[yi]+[^\u0430-\u044fa-z]*n+",
                // onein
                "j+[^\u0430-\u044fa-z]*a+[^\u0430-\u044fa-z]*l+[^\u0430-\u044fa-z]*a+[^\u0430-\u044fa-z]*[pb]+",
                // jalap
                "\u0436+[^\u0430-\u044fa-z]*\u0430+[^\u0430-\u044fa-z]*\u043b+[^\u0430-\u044fa-z]*[\u0430\u044f]+[^\u0430-\u044fa-z]*[\u043f\u0431]+",
                // жалоб жалап
                "(^|[\\s])\u043c\u043b\u044f",
                // млять
                "[\u0437z3]+[^\u0430-\u044fa-z]*[\u0430a]+[^\u0430-\u044fa-z]*[\u043bl1]+[^\u0430-\u044fa-z]*[\u0443yu]+[^\u0430-\u044fa-z]*[\u043fp\u0440]+[^\u0430-\u044fa-z]*[\u0430a]+",
                // залупа
                "[\u0432v]+[^\u0430-\u044fa-z]*[\u044bi]+[^\u0430-\u044fa-z]*(\u0439+|e+|y+e+)[^\u0430-\u044fa-z]*[\u04316b]+[^\u0430-\u044fa-z]*[\u0443yu]+"
                // выебу
        ));
        // Wrapping the config value in a new ArrayList gives addWhitelisted and removeWhitelisted
        // a resizable list of their own to change.
        whitelist = new ArrayList<>(config.getOrSet("whitelist", Arrays.asList(
                "факел",
                "тебя",
                "спасибо"
        )));
        blacklist = new ArrayList<>(config.getOrSet("blacklist", Arrays.asList(
                "бля",
                "сука",
                "ебать"
        )));

        similarityThreshold = config.getOrSetNumber("similarity-threshold", 0.9).doubleValue();
        // The default is TimeUnit.MINUTES.toMillis(3), that is 180000 ms.
        floodThresholdMillis = config.getOrSetNumber("flood-threshold-millis", TimeUnit.MINUTES.toMillis(3L)).longValue();
        repeatingCharsThreshold = config.getOrSetNumber("repeating-chars-threshold", 7).intValue();
        messageLengthThreshold = config.getOrSetNumber("message-length-threshold", 25).intValue();
        // Per the config description, the allowance grows by limit-per-time every
        // limit-time-millis, starting at and capped by limit-burst. With the defaults 1, 5000 and
        // 5, a player can send 5 messages at once and then about one every 5 seconds.
        limitPerTime = config.getOrSetNumber("limit-per-time", 1).intValue();
        limitTimeMillis = config.getOrSetNumber("limit-time-millis", 5000).intValue();
        limitBurst = config.getOrSetNumber("limit-burst", 5).intValue();
        // Runs only after every setting above has been read, so the new filters are built with the
        // current values.
        registerFilters();
    }

    private void registerFilters() {
        // Without this clear, each config reload would append a second copy of every filter to the
        // chain.
        filters.clear();
        // LimitFilter comes first and SwearFilter last. Because onPlayerChat stops at the first
        // filter that cancels, a message cancelled here is never checked by the later filters.
        filters.add(new LimitFilter(this));
        filters.add(new CapsFilter(serverService));
        filters.add(new FloodFilter(this));
        filters.add(new SpamFilter());
        filters.add(new ProtectFilter());
        filters.add(new SwearFilter(this, playerLoggerService));
    }

    public List<String> getSwear() {
        return swear;
    }
    public List<String> getWhitelist() {
        return whitelist;
    }

    public List<String> getBlacklist() {
        return blacklist;
    }

    /**
     * This is an exact, case-sensitive equals match on the whole word, so a word differing only in
     * case is not found.
     */
    public boolean isWhitelisted(String word) {
        return whitelist.contains(word);
    }

    public boolean isBlacklisted(String word) {
        return blacklist.contains(word);
    }

    /**
     * Duplicates are not checked, so adding an existing word stores it twice. The whole list is
     * saved and then the config is reloaded.
     */
    public void addWhitelisted(String word) {
        whitelist.add(word);
        getConfig().setAndSave("whitelist", whitelist);
        getConfig().reload();
    }

    /**
     * Only the first equal entry is removed. If the word is absent the list stays as it was, but
     * it is still saved and reloaded.
     */
    public void removeWhitelisted(String word) {
        whitelist.remove(word);
        getConfig().setAndSave("whitelist", whitelist);
        getConfig().reload();
    }

    public void addBlacklisted(String word) {
        blacklist.add(word);
        getConfig().setAndSave("blacklist", blacklist);
        getConfig().reload();
    }

    public void removeBlacklisted(String word) {
        blacklist.remove(word);
        getConfig().setAndSave("blacklist", blacklist);
        getConfig().reload();
    }

    /**
     * In BungeeCord, 64 is the highest event priority, so this handler runs after listeners with
     * lower priority values.
     */
    @EventHandler(priority = 64)
    public void onPlayerChat(SessionChatMessageEvent event) {
        // An event already cancelled by an earlier handler is neither filtered nor recorded in the
        // chat history.
        if (event.isCancelled()) return;
        Session session = event.getSender();
        // Sessions with this permission skip the filters entirely, and their messages are not
        // added to the history either.
        if (session.hasPermission("drasavel.libs.chat.ignore")) return;
        SessionChatInfo chatInfo = getChatInfo(session);
        // One MessageInfo is shared by every filter in turn, so each filter sees the cancel flag
        // and clean text left by those before it.
        MessageInfo info = new MessageInfo(event.getMessage());

        for (MessageFilter filer : filters)
        {
            filer.filter(session, info);
            if (info.isCancel()) break;
        }
        // The message is recorded even when a filter cancelled it, so blocked messages stay in the
        // session's history too.
        chatInfo.addMessage(info);
        // A cancelled message is dropped. Otherwise the clean text replaces the original only when
        // it is not null, empty or whitespace, so a blank clean text lets the original message
        // through unchanged.
        if (info.isCancel())
        {
            event.setCancelled(true);
        }
        else if (StringUtils.isNotBlank(info.getCleanMessage()))
        {
            event.setMessage(info.getCleanMessage());
        }
    }


    public SessionChatInfo getChatInfo(Session session) {
        // The per-session history is stored under the "chat-info" metadata key. The supplier
        // builds a SessionChatInfo bound to this session when the key is first needed.
        return session.getMetadata("chat-info", () -> new SessionChatInfo(session));
    }

    public PlayerLoggerService getPlayerLoggerService()
    {
        return playerLoggerService;
    }

    public BukkitServerService getServerService()
    {
        return serverService;
    }


    /**
     * This returns the live list, so changes made through it alter screening until the next
     * registerFilters call replaces its contents.
     */
    public List<MessageFilter> getFilters()
    {
        return filters;
    }

    public double getSimilarityThreshold() {
        return similarityThreshold;
    }

    /**
     * FloodFilter gets this service in its constructor, so it can read this window, which defaults
     * to 180000 ms.
     */
    public long getFloodThresholdMillis() {
        return floodThresholdMillis;
    }

    public int getRepeatingCharsThreshold() {
        return repeatingCharsThreshold;
    }

    public int getMessageLengthThreshold() {
        return messageLengthThreshold;
    }

    public int getLimitPerTime() {
        return limitPerTime;
    }

    public int getLimitTimeMillis() {
        return limitTimeMillis;
    }

    /**
     * This is the starting and maximum allowance, 5 messages by default.
     */
    public int getLimitBurst() {
        return limitBurst;
    }
}

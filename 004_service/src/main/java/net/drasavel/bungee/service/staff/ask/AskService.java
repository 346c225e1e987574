/*
 * Handles player questions for moderators. ask stores a question in the asks table and publishes
 * it on the Redis channel "new.ask"; the subscriber set up in onInit turns each payload into a
 * broadcast to online moderators whose language matches. A moderator's session carries an Ask
 * under the "ask" metadata key, and their next chat message is taken as the reply and mailed to
 * the asker in the asker's language. Moderators are also told of unanswered questions in their
 * language shortly after logging in.
 */
package net.drasavel.bungee.service.staff.ask;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.service.player.mail.MailService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.MessageUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class AskService extends ConfigurableService implements Listener {

    public static final String askMetadata = "ask";
    private final MailService mailService;
    private Integer askCount;
    @Autowired private BukkitServerService serverService;


    @PostConstruct
    public void onInit() {
        // payload: server ☭ player ☭ lang ☭ text
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // The order matches the publish in ask: index 0 is the server name, 1 the display
            // name, 2 the language name, and 3 the question text. The text comes last, so the
            // separator inside it leaves the first three parts unchanged.
            String[] data = message.split("☭");
            // The received payload is replaced by a translation key before broadcasting; only the
            // server and player are substituted.
            message = "новый_вопрос";
            MessageUtils.broadcast(getModers(data[2]), message, "{server}", data[0], "%player%", data[1]);
        }, "new.ask");
        onEnable();
    }

    @Override
    public void afterConfigReload() {
        // Disabling before enabling means the command is unregistered before a fresh AskCommand is
        // registered on reload.
        onDisable();
        onEnable();
    }

    public AskService(MailService mailService) {
        this.mailService = mailService;
    }

    public void onEnable() {
        BungeeUtils.registerCommand(new AskCommand(this));
    }

    @PreDestroy
    public void onDisable() {
        BungeeUtils.disablePackage(this);
        BungeeUtils.unregisterCommand(new AskCommand(this));
    }

    // returns the last known count and refreshes it in the background
    public Integer getAsksCount() {
        // Until the first query finishes, askCount is still null, so the earliest callers get
        // null.
        AsyncScheduler.run(() -> {
            Record record = SQL.getJooq().fetchOne("SELECT COUNT(*) as count FROM `asks`");
            if (record != null) {
                askCount = record.get("count", int.class);
            }
        });
        return askCount;
    }

    @EventHandler(priority = -64)
    public void onChatEvent(ChatEvent event) {
        if (event.getSender() instanceof ProxiedPlayer) {
            Session session = Session.getSession((ProxiedPlayer) event.getSender());
            if (session.isAuthorized()) {
                // The Ask is removed as it is read, so only the first chat message after it was
                // set becomes the reply.
                Ask answerAsk = session.removeMetadata(askMetadata, Ask.class);
                if (answerAsk != null) {
                    // Cancelling keeps the reply from reaching normal chat.
                    event.setCancelled(true);
                    AsyncScheduler.run(() -> {
                        // The language is looked up for the asker, not the moderator, so the mail
                        // uses the asker's language.
                        Record record = SQL.getJooq().fetchOne("SELECT `lang` FROM `players` WHERE `id`=?", answerAsk.getPlayerId());
                        Lang lang = Lang.indexOf(record.get("lang", int.class));
                        String reply = event.getMessage();
                        answerAsk(answerAsk, Message.getTranslation("репорт.ответ.почта", lang, "{text}", answerAsk.getText(), "{reply}", reply, "{name}", answerAsk.getModer().getPlayer().getDisplayName()));
                        session.sendTranslation("вопрос_отвечен");
                    });
                }
            }
        }
    }

    public void answerAsk(Ask ask, String message) {
        // The ask is removed before the mail is sent to the asker's player id, with 0 as the
        // sender id.
        ask.remove();
        mailService.send(0, ask.getPlayerId(), message);
    }

    @EventHandler(priority = 32)
    public void onPlayerAuthorizationJoinEvent(SessionPostAuthorizationEvent event) {
        final Session session = event.getSession();
        if (session.hasPermission("drasavel.skyblock.moder")) {
            AsyncScheduler.run(() -> {
                // Only questions in the moderator's own language are counted.
                Record record = SQL.getJooq().fetchOne("SELECT COUNT(*) as count FROM `asks` WHERE `lang` = ?", session.getLang().getName());
                if (record != null) {
                    int count = record.get("count", int.class);
                    if (count > 0) {
                        // If the count is zero, no message is sent; otherwise it is sent five
                        // seconds later.
                        AsyncScheduler.later(() -> session.sendTranslation("не_отвеченные_репорты", "%size%", String.valueOf(count)), 5, TimeUnit.SECONDS);
                    }
                }
            });
        }
    }


    public void ask(final Session session, String text) {
        ServerInfo server = PlayerUtils.getServerInfo(session.getPlayer());
        // The server is resolved on the calling thread; when it is unknown, bukkitServer stays
        // null.
        BukkitServer bukkitServer = server == null ? null : serverService.getServer(server.getName());

        AsyncScheduler.run(() -> {
            // kick players repeating the same question too often
            int countDuplicate = SQL.getJooq().fetchOne("SELECT count(player_id) FROM `asks` WHERE `text` = ? ", text).get(0, Integer.class);
            // This counts rows from any player with identical text. With 5 such rows the insert
            // still goes through and makes 6, so the next identical question disconnects the
            // sender, and nothing is stored or published.
            if (countDuplicate > 5) {
                PlayerUtils.disconnect(session.getPendingConnection(), Message.getTranslation("вы_были_кикнут_без_причины", session.getLang()));
                return;
            }
            // An unknown server stores a null server_id and publishes "???" as the server name.
            SQL.getJooq().execute("INSERT INTO `asks`(`player_id`, `server_id`, `text`, `lang`) VALUES (?,?,?,?)", session.getId(),
                    Optional.ofNullable(bukkitServer).map(BukkitServer::getId).orElse(null), text, session.getLang().getName());
            Redis.getJedis().publish("new.ask",
                    Optional.ofNullable(bukkitServer).map(BukkitServer::getName).orElse("???") + "☭" + session.getPlayer().getDisplayName() + "☭" + session.getLang().getName() + "☭" + text);
        });
    }

    public BukkitServerService getServerService() {
        return serverService;
    }

    private List<Session> getModers(String lang) {
        // Language names are compared ignoring case, against the name taken from the Redis
        // payload.
        return Session.getSessions().stream().filter(session -> session.getPlayer().hasPermission("drasavel.skyblock.moder") &&
                session.getLang().getName().equalsIgnoreCase(lang)).collect(Collectors.toList());
    }


}

/*
 * Stores player mail in the SQL mail table and keeps sessions in step through Redis channels.
 * send, deleteMail and clear write to the database on the async scheduler, then publish on
 * mail.new, mail.delete or mail.clear. Each subscriber drops the affected session's cached
 * mail_mails metadata, so the next getMails reloads it through read. mail.new also tells the
 * recipient who wrote, and send forwards the letter to the recipient's VK bot chat when that is
 * enabled. On authorization, a player with waiting mail gets a summary seven seconds later.
 */
package net.drasavel.bungee.service.player.mail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Record;
import org.jooq.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class MailService implements ReloadableService, Listener {

    @Autowired
    private BotService botService;

    @Autowired
    private DisplayNameService displayNameService;

    @Autowired
    private PlayerService playerService;

    @PostConstruct
    public void onInit() {
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, packet) -> {
            // The payload is senderId☭recipientId, as published by send; nothing happens when the
            // recipient has no session here.
            String[] data = packet.split("☭");
            int senderSession = Integer.parseInt(data[0]);
            int recipient = Integer.parseInt(data[1]);
            Session recipientSession = Session.getSession(recipient);
            if (recipientSession != null) {
                // Dropping the cache makes the next getMails re-read the database, so the new
                // letter appears.
                recipientSession.removeMetadata("mail_mails");
                AsyncScheduler.run(() -> {

                    PlayerData playerData = playerService.getPlayer(senderSession);
                    String senderName = playerData.getName();
                    Consumer<String> send = senderMail -> recipientSession.sendTranslation("вы_получили_письмо", "%player%", senderMail);

                    // A sender whose account name is admin is shown as the translated moderator
                    // label instead of a display name.
                    if (senderName.equals("admin"))
                        send.accept(Message.getTranslation("ответ_модератора", recipientSession.getLang()));
                    else {
                        String name = displayNameService.getDisplayName(playerData.getId());
                        recipientSession.sendTranslation("вы_получили_письмо", "%player%", name);
                    }
                });
            }
        }, "mail.new");

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            Session session = Session.getSession(Integer.parseInt(message));
            if (session != null) {
                session.removeMetadata("mail_mails");
            }
        }, "mail.clear");

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // mail.delete carries userId☭mailId; only the user part is needed to drop that
            // player's cache.
            Session session = Session.getSession(Integer.parseInt(message.split("☭")[0]));
            if (session != null) {
                session.removeMetadata("mail_mails");
            }
        }, "mail.delete");
    }

    @PreDestroy
    public void onDisable() {
        BungeeUtils.unregisterCommand("mail");
    }

    public void deleteMail(int userId, int mailId) {
        AsyncScheduler.run(() -> {
            // Matching recipient_id as well as id limits the delete to a letter addressed to that
            // user.
            SQL.getJooq().execute("DELETE FROM `mail` WHERE `recipient_id`=? AND `id`=?", userId, mailId);
            Redis.getJedis().publish("mail.delete", userId + "☭" + mailId);
        });
    }

    public void send(int sender, int recipient, String text) {
        AsyncScheduler.run(() -> {
            SQL.getJooq().execute("INSERT INTO `mail`(`sender_id`, `recipient_id`, `text`, `time`) VALUES (?,?,?,?);", sender, recipient, text, new Timestamp(System.currentTimeMillis()));
            Redis.getJedis().publish("mail.new", sender+"☭"+recipient);

            BotPlayer botPlayer = botService.getBotPlayerById(recipient);
            // The mailnotify property is read with true as fallback, so bot users are notified
            // unless it is set to false.
            if (botPlayer != null && botPlayer.getProperties().get("mailnotify", true)) {
                PlayerData recipientData = playerService.getPlayer(recipient);
                String recipientName = displayNameService.getDisplayName(recipientData.getId());

                PlayerData senderData = playerService.getPlayer(sender);
                String senderName = displayNameService.getDisplayName(senderData.getId());

                botService.getVkBotApi().sendMessage(botPlayer.getVk(), "\uD83D\uDCE9 Новое письмо | "+senderName+" >> "+recipientName+" | "+text);
            }
        });
    }

    public void clear(Session session) {
        AsyncScheduler.run(() -> {
            SQL.getJooq().execute("DELETE FROM `mail` WHERE `recipient_id`=?", session.getId());
            Redis.getJedis().publish("mail.clear", String.valueOf(session.getId()));
        });
    }

    void getMails(Session session, Consumer<List<Mail>> consumer) {
        // read is passed as the loader for the mail_mails metadata, and consumer receives the
        // resulting list.
        session.getMetadata("mail_mails", consumer, load -> read(session.getId(), load));
    }

    public void read(int id, Consumer<List<Mail>> consumer) {
        AsyncScheduler.run(() -> {
            // The join with players supplies the sender's account name; at most 1000 letters are
            // loaded.
            Result<Record> records = SQL.getJooq().fetch("SELECT * \n" +
                    "FROM `mail` \n" +
                    "JOIN `players` ON `players`.`id` = `sender_id`\n" +
                    "WHERE `recipient_id`=?\n" +
                    "LIMIT 1000;", id);
            // Display names for all sender ids are fetched in one batch rather than once per row.
            Map<Integer, String> names = displayNameService.getDisplayNames(records.map(record -> record.get("sender_id", int.class)));
            List<Mail> mails = new ArrayList<>();
            records.forEach(record -> {
                String name = record.get("name", String.class);
                String displayName = names.get(record.get("sender_id", int.class));
                // Admin senders keep the raw name "admin" so callers can swap in the translated
                // label, as onPlayerJoinEvent does.
                mails.add(new Mail(record.get("id", Integer.class), name.equals("admin") ? name : displayName, record.get("text", String.class), record.get("time", Timestamp.class).getTime()));
            });

            // The consumer runs on the async thread after all rows are built and gets an empty
            // list when there is no mail.
            consumer.accept(mails);
        });
    }

    @EventHandler
    public void onPlayerJoinEvent(SessionPostAuthorizationEvent event) {
        Session session = event.getSession();
        getMails(session, mails -> {
            if (!mails.isEmpty()) {
                String admin = Message.getTranslation("ответ_модератора", session.getLang());
                // Collecting into a set lists each sender once; three letters from two senders
                // give a size of 3 but two names, joined with the translated separator.
                String players = StringUtils.join(mails.stream().map(mail -> mail.getSender().equals("admin") ? admin : mail.getSender()).collect(Collectors.toSet()), Message.getTranslation("separator", session.getLang()));
                AsyncScheduler.later(() -> session.sendTranslation("вам_пришли_письма", "%size%", String.valueOf(mails.size()), "%players%", players), 7, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * Nothing is reloaded; the method body is empty.
     */
    @Override
    public void reload() {

    }
}

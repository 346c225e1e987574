/*
 * Sends mail over SMTP and runs actions confirmed by a code. SMTP settings are read from config,
 * with defaults written when missing, at startup and after every reload, and each read rebuilds
 * the shared mail session. setConfirm stores a random code with a callback in the player's session
 * metadata and mails the code. A chat handler intercepts "/code <code>" and, on a match, removes
 * the pending confirmation and runs the callback. A new setConfirm replaces any pending
 * confirmation for that session.
 */
package net.drasavel.bungee.service.javamail;

import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.springframework.stereotype.Service;

/**
 * Отправка писем по SMTP и подтверждение действий кодом с почты (игрок вводит его командой /code).
 */
@Service
public class JavaMailService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(JavaMailService.class.getName());
    private static final SecureRandom random = new SecureRandom();
    private static final String KEY_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final int KEY_LENGTH = 6;

    /**
     * Replaced as a whole on each reload. Queued send tasks read the field when they run, so a
     * mail queued before a reload may use the new settings.
     */
    private javax.mail.Session mailSession;
    private String from;

    @PostConstruct
    public void onInit() {
        onEnable();
    }

    @Override
    public void afterConfigReload() {
        onEnable();
    }

    private void onEnable() {
        Config config = getConfig();
        String host = config.getOrSet("smtp.host", "localhost");
        int port = config.getOrSetNumber("smtp.port", 25).intValue();
        boolean ssl = config.getOrSet("smtp.ssl", false);
        String username = config.getOrSet("smtp.username", "");
        String password = config.getOrSet("smtp.password", "");
        from = config.getOrSet("smtp.from", "noreply@drasavel.net");

        Properties properties = new Properties();
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", String.valueOf(port));
        properties.put("mail.smtp.ssl.enable", String.valueOf(ssl));
        // Authentication is enabled only when a username is configured; with an empty username no
        // Authenticator is passed.
        properties.put("mail.smtp.auth", String.valueOf(!username.isEmpty()));
        // Both timeouts are in milliseconds, so each blocks an async send for at most 10 seconds.
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        mailSession = javax.mail.Session.getInstance(properties, username.isEmpty() ? null : new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
        log.info("Почта отправляется через " + host + ":" + port);
    }

    /**
     * Почта для показа игроку: ivan@yandex.ru -> iv**@yandex.ru
     */
    public static String getDisplayEmail(String email) {
        int at = email.indexOf('@');
        if (at < 0) return email;
        int visible = Math.min(2, at);
        StringBuilder builder = new StringBuilder(email.substring(0, visible));
        for (int i = visible; i < at; i++) builder.append('*');
        return builder.append(email.substring(at)).toString();
    }

    public static String generateRandomKey() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < KEY_LENGTH; i++) builder.append(KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length())));
        return builder.toString();
    }

    public void sendMessage(String subject, String text, String email) {
        // Sending runs on the async scheduler; failures are only logged, and the caller gets no
        // result.
        AsyncScheduler.run(() -> {
            try {
                MimeMessage message = new MimeMessage(mailSession);
                message.setFrom(new InternetAddress(from));
                message.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(email));
                message.setSubject(subject, "UTF-8");
                message.setText(text, "UTF-8");
                Transport.send(message);
                log.info("Письмо \"" + subject + "\" отправлено на " + email);
            } catch (MessagingException e) {
                log.severe("Ошибка отправки письма на " + email);
                e.printStackTrace();
            }
        });
    }

    /**
     * Подтверждение кодом, отправленным на текущую почту игрока
     */
    public void setConfirm(Session session, Message message, Runnable onConfirm) {
        setConfirm(session, session.getPlayerData().getEmail(), message, onConfirm);
    }

    /**
     * Отправляет код на почту email, onConfirm выполнится, когда игрок введет этот код командой /code
     * @param message что подтверждается (тема письма)
     */
    public void setConfirm(Session session, String email, Message message, Runnable onConfirm) {
        String code = generateRandomKey();
        // Stored before the mail is sent, so the code works as soon as it arrives; a newer call
        // overwrites the earlier code.
        session.setMetadata("email_confirm", new EmailConfirm(code, onConfirm));
        sendMessage(
            message.translate(session.getLang()),
            Message.getTranslation("email_code.text", session.getLang(),
                "%code%", code,
                "{name}", session.getName(),
                "%ip%", session.getPendingConnection().getAddress().getHostString()),
            email
        );
        session.sendTranslation("введите_код_отправленный_на_email", "{email}", getDisplayEmail(email));
    }

    /**
     * LOW priority runs before normal-priority chat listeners, so the /code message is already
     * cancelled when they see it.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void on(ChatEvent event) {
        if (!(event.getSender() instanceof ProxiedPlayer)) return;
        Session session = Session.getSession((ProxiedPlayer) event.getSender());
        EmailConfirm confirm = session.getMetadata("email_confirm");
        String[] args = event.getMessage().split(" ");
        // Only an exact two-word message such as "/code ABC123" is handled; any other message, or
        // one sent with no confirmation pending, passes through untouched.
        if (confirm == null || args.length != 2 || !args[0].equalsIgnoreCase("/code")) return;

        event.setCancelled(true);
        // The comparison ignores case, so a lower-case entry matches. A wrong code keeps the
        // confirmation pending for another try.
        if (confirm.code.equalsIgnoreCase(args[1])) {
            // Removed before the callback runs, so the same code cannot trigger it twice, even if
            // the callback throws.
            session.removeMetadata("email_confirm");
            confirm.onConfirm.run();
        } else {
            session.sendTranslation("код_неверный");
        }
    }

    private static class EmailConfirm {
        private final String code;
        private final Runnable onConfirm;

        private EmailConfirm(String code, Runnable onConfirm) {
            this.code = code;
            this.onConfirm = onConfirm;
        }
    }

}

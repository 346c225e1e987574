/*
 * Stores each player's authenticator secret in the player_2fa_codes table, counting 2FA as enabled
 * as soon as a row exists. Enabling inserts a new secret and flags the session to wait for a
 * six-digit code, which the chat listener checks against the stored secret until it matches;
 * disconnecting while still waiting deletes the row. The same listener hands codes from sessions
 * flagged for login checking to their GoogleAuthenticatorStage.
 */
package net.drasavel.bungee.service.two_factor_auth;

import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;

import java.util.function.Consumer;

import javax.annotation.PreDestroy;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.session.stage.GoogleAuthenticatorStage;
import net.drasavel.bungee.service.player.session.stage.Stage;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.jooq.Record;
import org.springframework.stereotype.Service;

@Service
public class TwoFactorAuthenticationService implements ReloadableService, Listener {

    @PreDestroy
    public void onDisable() {
        BungeeUtils.unregisterCommand("2fa");
    }

    public void enable2FA(Session session) {
        GoogleAuthenticator gAuth = new GoogleAuthenticator();
        final GoogleAuthenticatorKey key = gAuth.createCredentials();
        // The secret is shown and saved before any code confirms it, so isGoogle2FAEnabled reports
        // true from this point.
        session.sendTranslation("2fa_введите_код_для_включения", "{key}", key.getKey());
        session.setMetadata("2fa_wait_6digit_to_enable", true);
        SQL.getJooq().execute("INSERT INTO `player_2fa_codes`(`player_id`,`code`) VALUES(?,?);", session.getId(), key.getKey());
    }

    public void disable2FA(Session session) {
        SQL.getJooq().execute("DELETE FROM `player_2fa_codes` WHERE `player_id`=?", session.getId());
        session.sendTranslation("2fa_выключена");
    }

    @EventHandler(priority = -64)
    public void disconnect(PlayerDisconnectEvent event) {
        Session session = Session.getSession(event.getPlayer());
        // Unauthorized sessions are skipped, so only an enable left unconfirmed at disconnect is
        // rolled back.
        if (!session.isAuthorized()) { // если сессия не успела авторизоваться
            return;
        }
        if (session.hasMetadata("2fa_wait_6digit_to_enable")) {
            disable2FA(session);
        }
    }

    @EventHandler(priority = -64)
    public void chat(ChatEvent event) {
        Session sender = Session.getSession((ProxiedPlayer) event.getSender());

        String message = event.getMessage();

        // Commands pass through; any other chat line is cancelled and read as the code, and a
        // non-numeric line throws, which the catch turns into the bad-code message.
        if (sender.hasMetadata("2fa_wait_6digit_to_enable") && !event.isCommand()) {
            event.setCancelled(true);

            get2FACode(sender, secretCode -> {
                try {
                    GoogleAuthenticator gAuth = new GoogleAuthenticator();
                    // The lookup and check run on the async thread, so the reply comes after the
                    // event handler returns.
                    if (gAuth.authorize(secretCode, Integer.parseInt(message))) {
                        sender.sendTranslation("2fa_успешно");
                        sender.removeMetadata("2fa_wait_6digit_to_enable");
                    } else {
                        sender.sendTranslation("2fa_неверный_код");
                    }
                } catch (Throwable e) {
                    sender.sendTranslation("плохой_2fa_код");
                }
            });
        }

        if (sender.hasMetadata("2fa_wait_6digit_to_check")) {
            event.setCancelled(true);
            // The session's auth metadata must hold a GoogleAuthenticatorStage while this flag is
            // set; anything thrown by parsing or checking gives the bad-code message.
            Stage stage = (Stage) sender.getMetadata("auth");
            GoogleAuthenticatorStage googleAuthericator = (GoogleAuthenticatorStage) stage;
            try {
                googleAuthericator.check(Integer.parseInt(message));
            } catch (Throwable e) {
                sender.sendTranslation("плохой_2fa_код");
            }
        }
    }

    public void get2FACode(Session session, Consumer<String> consumer) {
        AsyncScheduler.run(() -> {
            // Runs on the async scheduler and hands the stored secret to the consumer on that
            // thread.
            String code = SQL.getJooq().fetchOne("SELECT `code` FROM `player_2fa_codes` WHERE `player_id`=?", session.getId()).get("code", String.class);
            consumer.accept(code);
        });
    }

    public void isGoogle2FAEnabled(Session session, Consumer<Boolean> consumer) {
        AsyncScheduler.run(() -> {
            Record record = SQL.getJooq().fetchOne("SELECT `code` FROM `player_2fa_codes` WHERE `player_id`=?", session.getId());
            // Enabled means a row exists for the player, confirmed or not.
            consumer.accept(record != null);
        });
    }

    @Override
    public void reload() {

    }
}

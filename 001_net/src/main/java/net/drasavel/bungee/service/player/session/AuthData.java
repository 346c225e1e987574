/*
 * Carries one player's stored login data and runs the checks that need it. Password verification
 * picks the salted or unsalted hash check, a name mismatch with the session rewrites the stored
 * name, and disableLogout clears the logout flag. Database writes are handed to AsyncScheduler, so
 * these methods return before the update is done.
 */
package net.drasavel.bungee.service.player.session;

import java.util.function.Consumer;
import java.util.logging.Logger;

import net.drasavel.bungee.api.Session;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.apache.commons.lang3.StringUtils;

/**
 * Данные для входа игрока, загруженные при логине (см. {@link SessionService#syncLoadSession}).
 */
public class AuthData {

    private static final Logger log = Logger.getLogger(AuthData.class.getName());

    private final int id;
    private final String lastIp;
    private final String password;
    private final String salt;
    private final String name;
    private final boolean autoLogin;
    private final boolean premium;
    /**
     * Not final, because disableLogout flips it to false while the other fields stay as loaded.
     */
    private boolean logout;

    public AuthData(int id, String lastIp, String password, String salt, String name, boolean autoLogin, boolean premium, boolean logout) {
        this.id = id;
        this.lastIp = lastIp;
        this.password = password;
        this.salt = salt;
        this.name = name;
        this.autoLogin = autoLogin;
        this.premium = premium;
        this.logout = logout;
    }

    public String getLastIp() {
        return lastIp;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isLogout() {
        return logout;
    }

    public boolean hasPassword() {
        return StringUtils.isNotEmpty(password);
    }

    // старый формат хеша: sha-512 с солью
    public boolean hasSalt() {
        return StringUtils.isNotEmpty(salt);
    }

    public void checkPassword(char[] password, Consumer<Boolean> result) {
        // A non-empty salt selects the HashUtils check that takes the salt; otherwise the stored
        // hash is checked alone. Either way the outcome arrives through the result consumer.
        if (hasSalt()) {
            HashUtils.checkPassword(password, this.password, salt, result);
        } else {
            HashUtils.checkPassword(password, this.password, result);
        }
    }

    // ник в базе мог быть записан в другом регистре
    public void checkNameChange(Session session) {
        // The comparison is case-sensitive, so a stored name that differs only in letter case is
        // rewritten to the session's name.
        if (!name.equals(session.getName())) {
            log.info("Игрок " + name + " зашел под ником " + session.getName() + ", обновляем ник в базе.");
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `name`=? WHERE `id`=?", session.getName(), id));
        }
    }

    public void disableLogout() {
        // The field changes at once, so isLogout returns false before the row deletion has run.
        logout = false;
        AsyncScheduler.run(() -> SQL.getJooq().execute("DELETE FROM `player_logout` WHERE `player_id`=?", id));
    }

}

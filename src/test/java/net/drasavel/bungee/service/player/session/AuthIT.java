/*
 * Checks the account flow end to end. GreenMail runs an SMTP server for the suite, and each test
 * joins players through the shared ProxyHarness and waits for the lines the proxy prints. Expected
 * text is not hard-coded: text reads a key's Russian and English messages from the messages table
 * and builds a regex that accepts either, so a check holds whichever language the player gets.
 * sent, kicked and inHub build the regexes for a message to a player, a kick reason and arrival at
 * hub-1. awaitString and awaitHash poll the database for values the proxy writes asynchronously.
 */
package net.drasavel.bungee.service.player.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import net.drasavel.ProxyHarness;

import org.jooq.CloseableDSLContext;
import org.jooq.Record;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Accounts as a player meets them on the proxy: register, login/logout, passwords, e-mail with a code, 2FA and the
 * login checks. Mail goes to GreenMail, on the port java-mail.yml of the test proxy names.
 */
class AuthIT {
    private static ProxyHarness proxy;
    private static GreenMail mail;

    @BeforeAll
    static void start() {
        mail = new GreenMail(new ServerSetup(3025, null, ServerSetup.PROTOCOL_SMTP));
        // Started before any test, so codes mailed during the e-mail test are caught.
        mail.start();
        proxy = ProxyHarness.shared();
        // a kick shows its reason
        proxy.sql("INSERT IGNORE INTO messages(`key`, message, message_en) VALUES ('kick.format', '{kick.reason}', '{kick.reason}')");
        // The reload makes the kick.format row take effect; INSERT IGNORE keeps an existing row
        // untouched.
        proxy.sendAndAwait("bservice reload defaultMessageService", "\\[console\\]");
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    @Test
    void registerRefusesMismatchAndWeakPasswordsThenLetsThePlayerThrough() {
        int mark = proxy.mark();
        // The join is done by hand rather than through register, because the test needs the
        // unregistered state.
        proxy.send("!join Regina 10.40.0.1");
        proxy.await(mark, sent("Regina", "зарегайтесь"));
        proxy.await(mark, "\\[join Regina\\] connected to auth-1");
        // Each refused attempt is checked by its key, and the count below shows that none of them
        // created a player.
        says("Regina", "/register Secret77 Secret78", "пароли_не_совпадают");
        says("Regina", "/register abc12 abc12", "пароль_короткий");
        // A 33-character password is refused as too long.
        says("Regina", "/register " + "x".repeat(33) + " " + "x".repeat(33), "пароль_длинный");
        says("Regina", "/register Qwerty123 Qwerty123", "пароль_популярный");
        assertEquals(0, proxy.count("SELECT COUNT(*) FROM players WHERE name = 'Regina'"));

        mark = proxy.mark();
        says("Regina", "/register Secret77 Secret77", "вы.зарегались");
        proxy.await(mark, inHub("Regina"));
        // With previous null, awaitHash accepts the first hash it finds, since no string equals
        // null.
        assertTrue(awaitHash("Regina", null).startsWith("$s0$"));
    }

    @Test
    void logoutAsksThePasswordAtTheNextJoinAndCountsWrongOnes() {
        proxy.register("Logan", "10.41.0.1");
        // The logout ends in a kick with the logout.kick reason, and a player_logout row records
        // it.
        proxy.await(proxy.chat("Logan", "/logout"), kicked("Logan", "logout.kick"));
        assertEquals(1, proxy.count("SELECT COUNT(*) FROM player_logout JOIN players ON id = player_id WHERE name = 'Logan'"));

        join("Logan", "10.41.0.1", sent("Logan", "введите_пароль"));
        int mark = proxy.mark();
        says("Logan", "/login Wrong111", "пароль_неверный");
        // Only the second wrong password brings the reset hint; the count below checks that it
        // appeared once.
        says("Logan", "/login Wrong222", "подсказка_сброс_пароля");
        String hint = sent("Logan", "подсказка_сброс_пароля");
        assertEquals(1, proxy.linesSince(mark).stream().filter(line -> Pattern.compile(hint).matcher(line).find()).count());
        mark = proxy.mark();
        says("Logan", "/login " + ProxyHarness.PASSWORD, "вход_выполнен");
        proxy.await(mark, inHub("Logan"));
        // A successful login removes the logout row, so the count is polled until it reads 0.
        proxy.awaitCount(0, "SELECT COUNT(*) FROM player_logout JOIN players ON id = player_id WHERE name = 'Logan'");
    }

    @Test
    void changePasswordAndAdminChangePasswordSetTheHashAndTheStaffJoinIsAnnounced() {
        proxy.register("Chang", "10.42.0.1");
        String first = awaitHash("Chang", null);
        says("Chang", "/changepassword Another88", "пароль_изменен");
        // Passing the first hash makes awaitHash wait until the new one is stored.
        String second = awaitHash("Chang", first);

        proxy.register("Admiral", "10.42.1.1");
        proxy.quit("Admiral");
        for (String permission : new String[]{"drasavel.libsbungee.command.adminchangepassword", "drasavel.staff", "drasavel.command.a"}) {
            // The rights are written while Admiral is offline and followed by a reload, so they
            // are in place at the next join.
            proxy.sql("INSERT IGNORE INTO permissions(name) VALUES ('" + permission + "')");
            proxy.sql("INSERT INTO player_permissions(player_id, permission_id) SELECT p.id, perm.id FROM players p, permissions perm "
                    + "WHERE p.name = 'Admiral' AND perm.name = '" + permission + "'");
        }
        proxy.sendAndAwait("bservice reload defaultPermissionService", "\\[console\\]");
        // This mark is taken before the join, so the staff-join announcement can still be found at
        // the end of the test.
        int joined = proxy.mark();
        join("Admiral", "10.42.1.1", inHub("Admiral")); // the same address: logged in without a password

        int mark = proxy.chat("Admiral", "/adminchangepassword Chang Third999");
        proxy.await(mark, "\\[to Admiral\\] .*Chang успешно изменен");
        // Changing another player's password kicks that player.
        proxy.await(mark, kicked("Chang", "logout.kick"));
        awaitHash("Chang", second);
        join("Chang", "10.42.0.1", sent("Chang", "введите_пароль"));
        // not logged in: each try is told to log in first
        says("Chang", "/changepassword Fourth99", "changepass.необходимо_авторизоваться");
        says("Chang", "/changepassword Fourth99", "changepass.необходимо_авторизоваться");
        says("Chang", "/login Third999", "вход_выполнен");

        // Waits up to 40 s for the announcement of Admiral's join.
        proxy.await(joined, sent("Admiral", "зашёл.ip"), 40_000);
    }

    @Test
    void emailIsConfirmedByTheMailedCodeAndTheCodeIsAskedAtLoginFromANewNetwork() throws Exception {
        proxy.register("Mailo", "10.43.0.1");
        says("Mailo", "/email not-an-address", "error.некорректное_значение");
        // The refused domain sends no mail, so the code read next comes from mail number one.
        says("Mailo", "/email mailo@mailinator.com", "недопустимый_домен_почты");
        says("Mailo", "/email mailo@gmail.com", "введите_код_отправленный_на_email");
        String code = mailedCode("mailo@gmail.com", 1);
        says("Mailo", "/code WRONG9", "код_неверный");
        // A wrong code leaves the email column empty.
        assertEquals(0, proxy.count("SELECT COUNT(*) FROM players WHERE name = 'Mailo' AND email <> ''"));
        says("Mailo", "/code " + code, "почта.изменена");
        proxy.awaitCount(1, "SELECT COUNT(*) FROM players WHERE name = 'Mailo' AND email = 'mailo@gmail.com'");

        proxy.quit("Mailo");
        // A new network address brings the password prompt and, with the confirmed e-mail, a
        // mailed code after login.
        join("Mailo", "10.97.0.1", sent("Mailo", "введите_пароль"));
        says("Mailo", "/login " + ProxyHarness.PASSWORD, "введите_код_отправленный_на_email");
        // The second mail to the address holds the login code.
        code = mailedCode("mailo@gmail.com", 2);
        says("Mailo", "/code WRONG9", "код_неверный");
        int mark = proxy.mark();
        says("Mailo", "/code " + code, "код_введен_успешно");
        proxy.await(mark, inHub("Mailo"));
    }

    @Test
    void twoFactorAuthIsAskedAtLoginFromANewNetwork() {
        proxy.register("Twofa", "10.44.0.1");
        says("Twofa", "/2fa enable", "2fa_введите_код_для_включения");
        // Once the secret is stored, the authenticator computes the current TOTP from it.
        String secret = awaitString("SELECT code FROM player_2fa_codes JOIN players ON id = player_id WHERE name = 'Twofa'");
        GoogleAuthenticator authenticator = new GoogleAuthenticator();
        // The code is typed as a plain chat line, not as a command.
        says("Twofa", String.valueOf(authenticator.getTotpPassword(secret)), "2fa_успешно");

        proxy.quit("Twofa");
        join("Twofa", "10.96.0.1", sent("Twofa", "введите_пароль"));
        says("Twofa", "/login " + ProxyHarness.PASSWORD, "введите_код_2fa");
        int right = authenticator.getTotpPassword(secret);
        // (right + 1) mod 1 000 000 is a wrong code with the same six digits: 999999 becomes
        // 000000 through %06d.
        says("Twofa", String.format("%06d", (right + 1) % 1_000_000), "2fa_неверный_код");
        int mark = proxy.mark();
        says("Twofa", String.format("%06d", right), "2fa_успешно");
        proxy.await(mark, inHub("Twofa"));
    }

    @Test
    void loginChecksRefuseABadNameAndLetAPremiumAccountInByItsLicence() {
        // The name Ab is kicked at join with the некорректный_ник reason.
        join("Ab", "10.45.0.1", kicked("Ab", "некорректный_ник"));

        proxy.register("Premier", "10.46.0.1");
        proxy.quit("Premier");
        proxy.sql("UPDATE players SET premium = 1 WHERE name = 'Premier'");
        // Once premium is set, the next join is kicked with a request to rejoin for the licence
        // check.
        join("Premier", "10.46.0.1", kicked("Premier", "проверка_лицензии_перезайдите"));
        // the name is now checked by licence: no password is asked, and the lobby fix sends the player to the hub
        int mark = proxy.mark();
        join("Premier", "10.46.0.1", inHub("Premier"));
        String askPassword = sent("Premier", "введите_пароль");
        // No password prompt may appear after the mark.
        assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> Pattern.compile(askPassword).matcher(line).find()));
    }

    // ---------------------------------------------------------------- helpers

    private static void join(String name, String ip, String regex) {
        proxy.sendAndAwait("!join " + name + " " + ip, regex);
    }

    /** The player types a line and is sent the message of the key */
    private static void says(String name, String text, String key) {
        // proxy.chat returns the mark taken before the line, so the awaited message must come
        // after it.
        proxy.await(proxy.chat(name, text), sent(name, key));
    }

    /** What the proxy prints when the player reaches the hub, on joining or later */
    private static String inHub(String name) {
        // Both join and connect are accepted, because the player reaches the hub either on joining
        // or after logging in.
        return "\\[(join|connect) " + name + "\\] connected to hub-1";
    }

    private static String sent(String name, String key) {
        // .* skips any prefix before the message text.
        return "\\[to " + name + "\\] .*" + text(key);
    }

    /** The reason as the player reads it: the text after its colours */
    private static String kicked(String name, String key) {
        // (§.)* skips colour pairs before the reason text.
        return "\\[kick " + name + "\\] (§.)*" + text(key);
    }

    /** The message of the key in either language: its text after the leading colour, up to a placeholder or colour */
    private static String text(String key) {
        try (CloseableDSLContext db = proxy.db()) {
            Record record = db.fetchOne("SELECT message, message_en FROM messages WHERE `key` = ?", key);
            // Both texts are quoted literally and joined as alternatives, so either language
            // matches.
            return "(" + Pattern.quote(plain(record.get(0, String.class))) + "|" + Pattern.quote(plain(record.get(1, String.class))) + ")";
        }
    }

    private static String plain(String message) {
        // Drops the leading colour pairs and cuts at the first %, {, newline or §: §a§lHello
        // {name}! yields Hello followed by a space.
        return message.replaceFirst("^(§.)+", "").split("[%{\n§]")[0];
    }

    /** The code in the count-th mail to the address */
    private static String mailedCode(String to, int count) throws Exception {
        // Waits up to 10 s until at least count mails have arrived in total.
        assertTrue(mail.waitForIncomingEmail(10_000, count));
        MimeMessage[] messages = mail.getReceivedMessagesForDomain(to);
        // The code is the word after either label; getContent is cast to String, so the mail body
        // must be plain text.
        Matcher matcher = Pattern.compile("(Ваш код|Your code): (\\w+)").matcher((String) messages[count - 1].getContent());
        assertTrue(matcher.find());
        return matcher.group(2);
    }

    private static String awaitString(String sql) {
        // Polls up to 50 times, 100 ms apart, about 5 s in all.
        for (int i = 0; i < 50; i++) {
            try (CloseableDSLContext db = proxy.db()) {
                Record record = db.fetchOne(sql);
                if (record != null) return record.get(0, String.class);
            }
            ProxyHarness.sleep(100);
        }
        throw new AssertionError("nothing from " + sql);
    }

    /** The player's password hash, once it differs from {@code previous} (it is written asynchronously) */
    private static String awaitHash(String name, String previous) {
        for (int i = 0; i < 50; i++) {
            // Each round calls awaitString, so a single round can itself wait about 5 s for the
            // row.
            String hash = awaitString("SELECT password FROM player_passwords JOIN players ON id = player_id WHERE name = '" + name + "'");
            if (!hash.equals(previous)) return hash;
            ProxyHarness.sleep(100);
        }
        throw new AssertionError("the password of " + name + " did not change");
    }
}

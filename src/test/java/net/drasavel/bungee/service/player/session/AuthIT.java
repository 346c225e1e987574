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
        mail.start();
        proxy = ProxyHarness.shared();
        // a kick shows its reason
        proxy.sql("INSERT IGNORE INTO messages(`key`, message, message_en) VALUES ('kick.format', '{kick.reason}', '{kick.reason}')");
        proxy.sendAndAwait("bservice reload defaultMessageService", "\\[console\\]");
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    @Test
    void registerRefusesMismatchAndWeakPasswordsThenLetsThePlayerThrough() {
        int mark = proxy.mark();
        proxy.send("!join AuthReg 10.40.0.1");
        proxy.await(mark, sent("AuthReg", "зарегайтесь"));
        proxy.await(mark, "\\[join AuthReg\\] connected to auth-1");
        says("AuthReg", "/register Secret77 Secret78", "пароли_не_совпадают");
        says("AuthReg", "/register abc12 abc12", "пароль_короткий");
        says("AuthReg", "/register " + "x".repeat(33) + " " + "x".repeat(33), "пароль_длинный");
        says("AuthReg", "/register Qwerty123 Qwerty123", "пароль_популярный");
        assertEquals(0, proxy.count("SELECT COUNT(*) FROM players WHERE name = 'AuthReg'"));

        mark = proxy.mark();
        says("AuthReg", "/register Secret77 Secret77", "вы.зарегались");
        proxy.await(mark, inHub("AuthReg"));
        assertTrue(awaitHash("AuthReg", null).startsWith("$s0$"));
    }

    @Test
    void logoutAsksThePasswordAtTheNextJoinAndCountsWrongOnes() {
        proxy.register("AuthLog", "10.41.0.1");
        proxy.await(proxy.chat("AuthLog", "/logout"), kicked("AuthLog", "logout.kick"));
        assertEquals(1, proxy.count("SELECT COUNT(*) FROM player_logout JOIN players ON id = player_id WHERE name = 'AuthLog'"));

        join("AuthLog", "10.41.0.1", sent("AuthLog", "введите_пароль"));
        int mark = proxy.mark();
        says("AuthLog", "/login Wrong111", "пароль_неверный");
        says("AuthLog", "/login Wrong222", "подсказка_сброс_пароля");
        String hint = sent("AuthLog", "подсказка_сброс_пароля");
        assertEquals(1, proxy.linesSince(mark).stream().filter(line -> Pattern.compile(hint).matcher(line).find()).count());
        mark = proxy.mark();
        says("AuthLog", "/login " + ProxyHarness.PASSWORD, "вход_выполнен");
        proxy.await(mark, inHub("AuthLog"));
        proxy.awaitCount(0, "SELECT COUNT(*) FROM player_logout JOIN players ON id = player_id WHERE name = 'AuthLog'");
    }

    @Test
    void changePasswordAndAdminChangePasswordSetTheHashAndTheStaffJoinIsAnnounced() {
        proxy.register("AuthChg", "10.42.0.1");
        String first = awaitHash("AuthChg", null);
        says("AuthChg", "/changepassword Another88", "пароль_изменен");
        String second = awaitHash("AuthChg", first);

        proxy.register("AuthAdm", "10.42.1.1");
        proxy.quit("AuthAdm");
        for (String permission : new String[]{"drasavel.libsbungee.command.adminchangepassword", "drasavel.staff", "drasavel.command.a"}) {
            proxy.sql("INSERT IGNORE INTO permissions(name) VALUES ('" + permission + "')");
            proxy.sql("INSERT INTO player_permissions(player_id, permission_id) SELECT p.id, perm.id FROM players p, permissions perm "
                    + "WHERE p.name = 'AuthAdm' AND perm.name = '" + permission + "'");
        }
        proxy.sendAndAwait("bservice reload defaultPermissionService", "\\[console\\]");
        int joined = proxy.mark();
        join("AuthAdm", "10.42.1.1", inHub("AuthAdm")); // the same address: logged in without a password

        int mark = proxy.chat("AuthAdm", "/adminchangepassword AuthChg Third999");
        proxy.await(mark, "\\[to AuthAdm\\] .*AuthChg успешно изменен");
        proxy.await(mark, kicked("AuthChg", "logout.kick"));
        awaitHash("AuthChg", second);
        join("AuthChg", "10.42.0.1", sent("AuthChg", "введите_пароль"));
        says("AuthChg", "/login Third999", "вход_выполнен");

        proxy.await(joined, sent("AuthAdm", "зашёл.ip"), 40_000);
    }

    @Test
    void emailIsConfirmedByTheMailedCodeAndTheCodeIsAskedAtLoginFromANewNetwork() throws Exception {
        proxy.register("AuthMail", "10.43.0.1");
        says("AuthMail", "/email not-an-address", "error.некорректное_значение");
        says("AuthMail", "/email authmail@mailinator.com", "недопустимый_домен_почты");
        says("AuthMail", "/email authmail@gmail.com", "введите_код_отправленный_на_email");
        String code = mailedCode("authmail@gmail.com", 1);
        says("AuthMail", "/code WRONG9", "код_неверный");
        assertEquals(0, proxy.count("SELECT COUNT(*) FROM players WHERE name = 'AuthMail' AND email <> ''"));
        says("AuthMail", "/code " + code, "почта.изменена");
        proxy.awaitCount(1, "SELECT COUNT(*) FROM players WHERE name = 'AuthMail' AND email = 'authmail@gmail.com'");

        proxy.quit("AuthMail");
        join("AuthMail", "10.97.0.1", sent("AuthMail", "введите_пароль"));
        says("AuthMail", "/login " + ProxyHarness.PASSWORD, "введите_код_отправленный_на_email");
        code = mailedCode("authmail@gmail.com", 2);
        says("AuthMail", "/code WRONG9", "код_неверный");
        int mark = proxy.mark();
        says("AuthMail", "/code " + code, "код_введен_успешно");
        proxy.await(mark, inHub("AuthMail"));
    }

    @Test
    void twoFactorAuthIsAskedAtLoginFromANewNetwork() {
        proxy.register("Auth2fa", "10.44.0.1");
        says("Auth2fa", "/2fa enable", "2fa_введите_код_для_включения");
        String secret = awaitString("SELECT code FROM player_2fa_codes JOIN players ON id = player_id WHERE name = 'Auth2fa'");
        GoogleAuthenticator authenticator = new GoogleAuthenticator();
        says("Auth2fa", String.valueOf(authenticator.getTotpPassword(secret)), "2fa_успешно");

        proxy.quit("Auth2fa");
        join("Auth2fa", "10.96.0.1", sent("Auth2fa", "введите_пароль"));
        says("Auth2fa", "/login " + ProxyHarness.PASSWORD, "введите_код_2fa");
        int right = authenticator.getTotpPassword(secret);
        says("Auth2fa", String.format("%06d", (right + 1) % 1_000_000), "2fa_неверный_код");
        int mark = proxy.mark();
        says("Auth2fa", String.format("%06d", right), "2fa_успешно");
        proxy.await(mark, inHub("Auth2fa"));
    }

    @Test
    void loginChecksRefuseABadNameAndLetAPremiumAccountInByItsLicence() {
        join("Ab", "10.45.0.1", kicked("Ab", "некорректный_ник"));

        proxy.register("AuthPrem", "10.46.0.1");
        proxy.quit("AuthPrem");
        proxy.sql("UPDATE players SET premium = 1 WHERE name = 'AuthPrem'");
        join("AuthPrem", "10.46.0.1", kicked("AuthPrem", "проверка_лицензии_перезайдите"));
        // the name is now checked by licence: no password is asked, and the lobby fix sends the player to the hub
        int mark = proxy.mark();
        join("AuthPrem", "10.46.0.1", inHub("AuthPrem"));
        String askPassword = sent("AuthPrem", "введите_пароль");
        assertFalse(proxy.linesSince(mark).stream().anyMatch(line -> Pattern.compile(askPassword).matcher(line).find()));
    }

    // ---------------------------------------------------------------- helpers

    private static void join(String name, String ip, String regex) {
        proxy.sendAndAwait("!join " + name + " " + ip, regex);
    }

    /** The player types a line and is sent the message of the key */
    private static void says(String name, String text, String key) {
        proxy.await(proxy.chat(name, text), sent(name, key));
    }

    /** What the proxy prints when the player reaches the hub, on joining or later */
    private static String inHub(String name) {
        return "\\[(join|connect) " + name + "\\] connected to hub-1";
    }

    private static String sent(String name, String key) {
        return "\\[to " + name + "\\] .*" + text(key);
    }

    private static String kicked(String name, String key) {
        return "\\[kick " + name + "\\] .*" + text(key);
    }

    /** The message of the key in either language: its text after the leading colour, up to a placeholder or colour */
    private static String text(String key) {
        try (CloseableDSLContext db = proxy.db()) {
            Record record = db.fetchOne("SELECT message, message_en FROM messages WHERE `key` = ?", key);
            return "(" + Pattern.quote(plain(record.get(0, String.class))) + "|" + Pattern.quote(plain(record.get(1, String.class))) + ")";
        }
    }

    private static String plain(String message) {
        return message.replaceFirst("^(§.)+", "").split("[%{\n§]")[0];
    }

    /** The code in the count-th mail to the address */
    private static String mailedCode(String to, int count) throws Exception {
        assertTrue(mail.waitForIncomingEmail(10_000, count));
        MimeMessage[] messages = mail.getReceivedMessagesForDomain(to);
        Matcher matcher = Pattern.compile("(Ваш код|Your code): (\\w+)").matcher((String) messages[count - 1].getContent());
        assertTrue(matcher.find());
        return matcher.group(2);
    }

    private static String awaitString(String sql) {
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
            String hash = awaitString("SELECT password FROM player_passwords JOIN players ON id = player_id WHERE name = '" + name + "'");
            if (!hash.equals(previous)) return hash;
            ProxyHarness.sleep(100);
        }
        throw new AssertionError("the password of " + name + " did not change");
    }
}

/*
 * Applies password rules, stores password hashes, registers new players and moves sessions to the
 * authorized state. Registration creates or loads the player row through SessionService, drops the
 * cached name lookup, stores an optional password and fires SessionRegistrationEvent.
 * Authorization fires AsyncSessionAuthorizationEvent to choose the lobby, then either sends a
 * connected player there or leaves the lobby in session metadata.
 */
package net.drasavel.bungee.service.player.session;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.logging.Logger;

import net.drasavel.bungee.api.AsyncSessionAuthorizationEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Регистрация, пароли и авторизация сессий игроков.
 */
public class AuthManager {

    private static final Logger log = Logger.getLogger(AuthManager.class.getName());

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 32;
    /**
     * Input is lowercased before the lookup, so "QWERTY" and "Minecraft" are rejected too.
     */
    private static final Set<String> POPULAR_PASSWORDS = ImmutableSet.of(
        "123456", "1234567", "12345678", "123456789", "1234567890", "123123", "123321", "111111", "000000",
        "654321", "666666", "121212", "112233", "password", "qwerty", "qwerty123", "qwertyuiop", "1q2w3e",
        "1q2w3e4r", "1qaz2wsx", "qweqwe", "qwe123", "asdasd", "asdfgh", "zxcvbn", "zxcvbnm", "minecraft",
        "йцукен", "пароль"
    );

    private final BukkitServerService serverService;

    public AuthManager(BukkitServerService serverService) {
        this.serverService = serverService;
    }

    /**
     * Проверяет пароль по правилам
     * @return ключ сообщения об ошибке или null, если пароль подходит
     */
    @Nullable
    public String isValidPassword(char[] password) {
        // Length is checked before popularity: "12345" returns the short key, while "qwerty"
        // passes both length checks and then returns the popular key.
        if (password.length < MIN_PASSWORD_LENGTH) return "пароль_короткий";
        if (password.length > MAX_PASSWORD_LENGTH) return "пароль_длинный";
        if (isPopularPassword(password)) return "пароль_популярный";
        return null;
    }

    public boolean isPopularPassword(char[] password) {
        return POPULAR_PASSWORDS.contains(new String(password).toLowerCase());
    }

    public void setPassword(Session session, char[] password) {
        setPassword(session.getId(), password);
    }

    public void setPassword(int playerId, char[] password) {
        // The salt column is written empty, so after a change hasSalt is false and the unsalted
        // check applies. REPLACE overwrites any earlier row for this player.
        HashUtils.hashPassword(password, hash ->
            SQL.getJooq().execute("REPLACE INTO `player_passwords`(`player_id`, `password`, `salt`) VALUES (?, ?, '')", playerId, hash));
    }

    /**
     * Создает игрока в базе (строка players) и ставит пароль, если он есть (у лицензии пароля нет)
     */
    public void registerSession(Session session, @Nullable char[] password) {
        // A null id stops registration with an exception before any password is stored.
        Integer id = SessionService.getInstance().createOrLoadIdByName(session);
        if (id == null) {
            throw new IllegalStateException("не удалось создать игрока " + session.getName() + " в базе");
        }
        session.setId(id);
        // до регистрации поиск по нику мог запомнить, что такого игрока нет
        SessionService.getInstance().getPlayerService().removeCache(session.getName());
        if (password != null) {
            setPassword(id, password);
        }
        log.info(session + " зарегистрирован.");
        BungeeCord.getInstance().getPluginManager().callEvent(new SessionRegistrationEvent(session));
    }

    /**
     * Авторизует сессию: выбирает лобби, оповещает слушателей, пропускает игрока дальше
     */
    public void authorization(Session session) {
        // The hub is passed in as the starting lobby, and the lobby actually used is read back
        // from the event afterwards.
        ServerInfo hub = BungeeCord.getInstance().getServerInfo(serverService.getHub().getName());
        AsyncSessionAuthorizationEvent event = BungeeCord.getInstance().getPluginManager()
            .callEvent(new AsyncSessionAuthorizationEvent(session, hub));
        // The session may have ended while listeners ran, so it is checked again before being
        // marked authorized.
        if (!session.isActive()) {
            log.info(session + " отключился во время авторизации.");
            return;
        }

        session.setAuthorized(true);
        log.info(session + " авторизован, лобби " + event.getLobby().getName());

        ProxiedPlayer player = session.getPlayer();
        if (player == null) {
            // игрок еще логинится: EventsFixLobby отправит его в лобби, EventsAuth вызовет SessionPostAuthorizationEvent
            session.setMetadata("lobby", event.getLobby());
        } else {
            // For a connected player, the post-authorization event fires before the connect to the
            // chosen lobby.
            BungeeCord.getInstance().getPluginManager().callEvent(new SessionPostAuthorizationEvent(session));
            player.connect(event.getLobby());
        }
    }

}

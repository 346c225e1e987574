/*
 * Session ties one player's proxy connection to their stored PlayerData and tracks whether that
 * player is authorized and whether a ProxiedPlayer exists yet. Static lookups find sessions by
 * connection, player, id or name through a resolver function installed with setSessionByPlayer,
 * and most variants drop sessions whose authorized flag is still false. Each setter changes the
 * in-memory PlayerData at once and, only when the value differs, queues an asynchronous SQL UPDATE
 * keyed by the player id. Permission checks ask the ProxiedPlayer when there is one and otherwise
 * fall back to a checker function installed with setPermissionChecker.
 */
package net.drasavel.bungee.api;

import com.google.common.collect.Collections2;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.drasavel.bungee.service.statistics.featurestatistic.StatisticSession;
import net.drasavel.bungee.service.player.permission.BungeePermissionService;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.AbstractSession;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.apache.commons.lang3.StringUtils;

public class Session extends AbstractSession {
    private static final Logger log=Logger.getLogger(Session.class.getName());

    /**
     * Resolver supplied from outside through setSessionByPlayer; until it is set, getSession0
     * returns null for every connection.
     */
    private static Function<PendingConnection,Session> sessionByPlayer;

    public static Session getSession(PendingConnection connection) {
        return getSession0(connection);
    }

    private static Session getSession0(PendingConnection connection){
        if (sessionByPlayer==null) return null;
        return sessionByPlayer.apply(connection);
    }

    public static Session getSession(ProxiedPlayer player) {
        return getSession(player.getPendingConnection());
    }

    /**
     * Scans every online player through getSessionsWithUnauthorized, so the cost grows with the
     * player count; if two sessions share an id, the first in iteration order wins, and null is
     * returned when none is authorized with that id.
     */
    public static Session getSession(int playerId) {
        return getSessionsWithUnauthorized().stream().filter((s) -> s.isAuthorized() && s.getId()==playerId).findFirst().orElse(null);
    }

    public static Session getSessionWithUnauthorized(int playerId) {
        return getSessionsWithUnauthorized().stream().filter((s) ->s.getId()==playerId).findFirst().orElse(null);
    }

    /**
     * Returns null both when no player has that name and when the player exists but is not yet
     * authorized, because getPlayer filters both cases.
     */
    public static Session getSession(String playerName) {
        ProxiedPlayer player = getPlayer(playerName);
        return player==null ? null : getSession(player);
    }

    /**
     * Unlike getSession(String), this returns the session whatever its authorized flag is.
     */
    public static Session getSessionWithUnauthorized(String playerName) {
        ProxiedPlayer player = BungeeCord.getInstance().getPlayer(playerName);
        return player==null ? null : getSession(player);
    }

    /**
     * Resolves the session for the online player, so a name is visible here only once
     * setAuthorized(true) has been called on its session.
     */
    public static ProxiedPlayer getPlayer(String playerName) {
        ProxiedPlayer player = BungeeCord.getInstance().getPlayer(playerName);
        if (player==null) return null;
        if (!getSession(player).isAuthorized()) return null;
        return player;
    }

    public static Collection<Session> getSessions() {
        // Builds a new list snapshot on each call, keeping only authorized sessions; later joins
        // or leaves do not change the returned list.
        return BungeeCord.getInstance().getPlayers().stream().map(Session::getSession).filter(Session::isAuthorized).collect(Collectors.toList());
    }

    public static Collection<Session> getSessionsWithUnauthorized() {
        // Guava's transform gives a lazy view, so each iteration re-applies getSession to the
        // proxy's current player collection; the unmodifiable wrapper stops callers removing
        // players through it.
        return Collections.unmodifiableCollection(Collections2.transform(BungeeCord.getInstance().getPlayers(), Session::getSession));
    }

    /**
     * Null until setPlayer is called; sendTranslation, getDisplayName and hasPermission each check
     * it and take another path while it is missing.
     */
    private ProxiedPlayer player;
    private final PendingConnection pendingConnection;
    /**
     * Starts false and changes only through setAuthorized.
     */
    private boolean authorized=false;

    // конфиг сохранения данных игрока
    private final PlayerData playerData;
    /**
     * Worked out once from the loaded id: a record with id -1 gives false, and a later setId(42)
     * does not turn it to true.
     */
    private final boolean hasPlayedBefore;
    /**
     * Captured at construction, so it keeps the IP from before this login even after setLastIp
     * updates PlayerData.
     */
    private final String previousIp;

    private final StatisticSession statisticSession;

    public Session(PendingConnection pendingConnection, PlayerData playerData) {
        this.pendingConnection = pendingConnection;
        this.playerData = playerData;
        previousIp = playerData.getLastIp();
        hasPlayedBefore = playerData.getId() != -1;
        statisticSession = new StatisticSession();
    }

    /**
     * Авторизован или нет
     * @return <b>true</b> авторизован, <b>false</b> не авторизован
     * @see SessionPostAuthorizationEvent
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Изменяет переменную авторизации
     * @param authorized - авторизовать или нет
     */
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public PendingConnection getPendingConnection() {
        return pendingConnection;
    }

    /**
     * Отправляет игроку <i>(если он в сети)</i> перевод по языку игрока
     * @param key ключ перевода
     * @param replaced <b>''</b> вместо <b>%''</b>
     */
    public void sendTranslation(String key, String ... replaced) {
        // The translation is resolved before the null check so that the log line below can include
        // the text.
        String translation = Message.getTranslation(key,getLang(),replaced);
        if (player!=null) {
            player.sendMessage(translation);
        } else {
            // With no ProxiedPlayer the message is not queued for later; it is only written to the
            // log at severe level.
            log.severe("Нельзя отправить сообщение "+pendingConnection.getName()+", ProxiedPlayer'a еще нет, сообщение: "+translation);
        }
    }

    /**
     * Отправляет игроку <i>(если он в сети)</i> перевод по языку игрока или стандартное значение, если такой перевод не найден
     * @param key ключ перевода
     * @param defaultValue стандартное значение
     * @param replaced <b>''</b> вместо <b>%''</b>
     */
    public void sendTranslationOrDefault(String key, String defaultValue, String ... replaced) {
        String translation = Message.getTranslationOrDefault(key,getLang(),defaultValue,replaced);
        if (player!=null) {
            player.sendMessage(translation);
        } else {
            log.severe("Нельзя отправить сообщение "+pendingConnection.getName()+", ProxiedPlayer'a еще нет, сообщение: "+translation);
        }
    }

    /**
     * Проверяет, в игре ли игрок
     * @return статус игрока
     * @see net.md_5.bungee.api.connection.PendingConnection#isConnected()
     */
    public boolean isActive() {
        // Reflects the connection state only, not the authorized flag, so an unauthorized but
        // connected player counts as active.
        return pendingConnection.isConnected();
    }

    public int getId() {
        return playerData.getId();
    }

    public void setId(int id) {
        playerData.setId(id);
    }

    public String getName(){
        return pendingConnection.getName();
    }

    public String getDisplayName(){
        // Before setPlayer runs, the login name from the pending connection is used instead.
        return player==null ? pendingConnection.getName() : player.getDisplayName();
    }

    public String getPreviousIp() {
        return previousIp;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }

    /**
     * Устанавливает <b>ProxiedPlayer</b> сессии
     * @param player игрок
     */
    public void setPlayer(ProxiedPlayer player) {
        this.player = player;
    }

    /**
     * Обновляет ip игрока <b>локально и в базе</b>
     * @param lastIp ip
     */
    @Deprecated
    public void setLastIp(String lastIp) {
        // Calls equals on the stored IP, so PlayerData must already hold a non-null last IP. The
        // local value changes at once, while getId() inside the task is read only when the task
        // runs, so an id set in between is the one written.
        if (!playerData.getLastIp().equals(lastIp)) {
            playerData.setLastIp(lastIp);
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `last_ip`=? WHERE `id`=?",lastIp, getId()));
        }
    }

    /**
     * Installed from outside and used only while the session has no ProxiedPlayer.
     */
    private static BiFunction<Session,String,Boolean> permissionChecker;

    public static void setPermissionChecker(BiFunction<Session, String, Boolean> permissionChecker) {
        Session.permissionChecker=permissionChecker;
    }

    public boolean hasPermission(String permission) {
        // A null, empty or whitespace-only permission is always granted, before any lookup.
        if (StringUtils.isBlank(permission)) return true;
        // Runs on every non-blank check, whichever path later answers it.
        BungeePermissionService.getInstance().checkPermissionIsCreated(permission);
        if (player!=null) return player.hasPermission(permission);
        // Reached only before setPlayer, so a check made at that point fails hard unless the
        // checker has been installed.
        if (permissionChecker==null) throw new IllegalStateException("Функция проверки прав не инициализирована. Это невозможно, что-то сломалось. Сервис прав должен был проинициализировать эту функцию во время своего создания.");
        return permissionChecker.apply(this,permission);
    }

    public PlayerData getPlayerData() {
        return playerData;
    }

    /**
     * Обновляет время последнего выхода игрока <b>локально и в базе</b>
     * @param lastOnline время
     */
    @Deprecated
    public void setLastOnline(Timestamp lastOnline) {
        // The local copy stores epoch milliseconds while the UPDATE receives the Timestamp object
        // itself; both change only when the milliseconds differ from the stored value.
        if (!Objects.equals(playerData.getLastOnline(),lastOnline.getTime())) {
            playerData.setLastOnline(lastOnline.getTime());
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `last_online`=? WHERE `id`=?",lastOnline, getId()));
        }
    }

    /**
     * Обновляет почту игрока <b>локально и в базе</b>
     * @param email почта
     */
    @Deprecated
    public void setEmail(String email) {
        // Null is normalized to an empty string, so null and "" count as the same email and this
        // method never writes null to the email column.
        email = StringUtils.defaultString(email);
        if (!Objects.equals(playerData.getEmail(), email)) {
            playerData.setEmail(email);
            // Copy needed because email was reassigned above, and the lambda can capture only
            // effectively final locals.
            String finalEmail = email;
            AsyncScheduler.run(() -> {
                SQL.getJooq().execute("UPDATE `players` SET `email`=? WHERE `id`=?", finalEmail, getId());
            });
        }
    }

    /**
     * Язык игрока
     * @return язык
     */
    public Lang getLang() {
        return playerData.getLang();
    }

    /**
     * Обновляет язык игрока <b>локально и в базе</b>
     * @param lang язык
     */
    @Deprecated
    public void setLang(Lang lang) {
        if (!Objects.equals(playerData.getLang(),lang)) {
            playerData.setLang(lang);
            // The language is stored as its enum ordinal, so reordering Lang constants would
            // change what existing rows mean.
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `lang`=? WHERE `id`=?", lang.ordinal(), getId()));
        }
    }

    /**
     * Обновляет регион игрока <b>локально и в базе</b>
     * @param region регион
     */
    @Deprecated
    public void setRegion(String region) {
        if (!Objects.equals(playerData.getRegion(), region)) {
            playerData.setRegion(region);
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `region`=? WHERE `id`=?", region, getId()));
        }
    }

    /**
     * Обновляет время онлайна игрока (в секундах) <b>локально и в базе</b>
     * @param addSeconds время онлайна
     */
    @Deprecated
    public void addSecondsOnline(int addSeconds) {
        // Zero or negative amounts are ignored. The database adds the delta to its own column
        // instead of writing the local total, so with a local 100 and addSeconds 30 the local
        // value becomes 130, while the row gains 30 on top of whatever it held.
        if (addSeconds>0) {
            playerData.setSecondsOnline(playerData.getSecondsOnline()+addSeconds);
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `seconds_online`=`seconds_online` + ? WHERE `id`=?", addSeconds, getId()));
        }
    }

    /**
     * Обновляет премиум статус игрока <b>локально и в базе</b>
     * @param premium премиум
     */
    @Deprecated
    public void setPremium(boolean premium) {
        if (!Objects.equals(playerData.isPremium(), premium)) {
            playerData.setPremium(premium);
            AsyncScheduler.run(() -> {
                SQL.getJooq().execute("UPDATE `players` SET `premium`=? WHERE `id`=?", premium, getId());
                // Published in the same task after the UPDATE, so subscribers hear of the change
                // only after the write has been issued; the payload is the player name and the
                // boolean joined by a separator character.
                Redis.getJedis().publish("premium.change", getName() + "☭" + premium);
            });
        }
    }

    /**
     * Обновляет версию игрока <b>локально и в базе</b>
     * @param version версия
     */
    @Deprecated
    public void setVersion(int version) {
        // Plain int comparison; an unchanged version schedules no write.
        if (playerData.getVersion()!=version) {
            playerData.setVersion(version);
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `version`=? WHERE `id`=?", version, getId()));
        }
    }

    /**
     * Обновляет последние клиентские настройки игрока <b>локально и в базе</b>
     * @param lastClientSettings последние настройки
     */
    @Deprecated
    public void setLastClientSettings(String lastClientSettings) {
        if(!Objects.equals(playerData.getLastClientSettings(),lastClientSettings)){
            playerData.setLastClientSettings(lastClientSettings);
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `last_client_settings`=? WHERE `id`=?", lastClientSettings, getId()));
        }
    }

    /**
     * Обновляет клиентские настройки при регистрации игрока <b>локально и в базе</b>
     * @param regClientSettings первые настройки
     */
    @Deprecated
    public void setRegClientSettings(String regClientSettings) {
        if(!Objects.equals(playerData.getRegClientSettings(),regClientSettings)){
            playerData.setRegClientSettings(regClientSettings);
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `reg_client_settings`=? WHERE `id`=?", regClientSettings, getId()));
        }
    }

    /**
     * Устанавливает последний айпи сервера, на который заходил игрок <b>локально и в базе</b>
     * @param lastServerIp последний сервер
     */
    @Deprecated
    public void setLastServerIp(String lastServerIp) {
        // Same pattern as the other setters: null is compared safely with Objects.equals and also
        // written when it differs.
        if (!Objects.equals(playerData.getLastServerIp(),lastServerIp)) {
            playerData.setLastServerIp(lastServerIp);
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players` SET `last_server_ip`=? WHERE `id`=?",lastServerIp, getId()));
        }
    }

    /**
     * Проверяет, играл ли игрок ранее
     * @return <b>true</b> - если играл, иначе <b>false</b>
     */
    public boolean hasPlayedBefore() {
        return hasPlayedBefore;
    }

    @Override
    public String toString() {
        // Also called for sessions without a ProxiedPlayer, since every field comes from the
        // pending connection or PlayerData.
        return "Session{" +
                "name="+pendingConnection.getName() +
                ", id=" + getId() +
                ", ip=" + PlayerUtils.getIp(pendingConnection) +
                ", serverIp=" + PlayerUtils.getServerIp(pendingConnection) +
                ", lang=" + playerData.getLang() +
                ", onlineMode=" + pendingConnection.isOnlineMode() +
                '}';
    }

    /**
     * Each call replaces the previous resolver; every static lookup above depends on this having
     * been called.
     */
    public static void setSessionByPlayer(Function<PendingConnection,Session> sessionByPlayer){
        Session.sessionByPlayer=sessionByPlayer;
    }

    /**
     * Сессия статистики игрока
     * @return сессия
     */
    public StatisticSession getStatisticSession() {
        // One StatisticSession per Session, created in the constructor and never replaced.
        return statisticSession;
    }

}

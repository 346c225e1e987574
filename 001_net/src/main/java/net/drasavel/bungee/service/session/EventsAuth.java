/*
 * Drives the proxy-side login and authorization flow for each player session. An async login
 * handler loads or creates the Session and re-fires it as an AsyncSessionLoginEvent. There the
 * player is either authorized directly (premium or auto-login) or handed a Stage such as login,
 * registration or method choice. Until the session is authorized, server connects are redirected
 * to the auth server, chat is counted against a message limit, and a 10-second timer disconnects
 * sessions that run past the join time limit measured from the "start_check_active" metadata.
 * After authorization and on disconnect, the handlers update IP, region, language, version and
 * online-time data on the session.
 */
package net.drasavel.bungee.service.session;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.drasavel.bungee.api.AsyncLoginEvent;
import net.drasavel.bungee.api.AsyncSessionLoginEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.service.geoip.GeoIpService;
import net.drasavel.bungee.service.session.stage.AddEmailStage;
import net.drasavel.bungee.service.session.stage.ChoseAuthMethodStage;
import net.drasavel.bungee.service.session.stage.LoginStage;
import net.drasavel.bungee.service.session.stage.RegisterStage;
import net.drasavel.bungee.service.session.stage.Stage;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.MojangService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerLoggerService;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.protocol.packet.ClientSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventsAuth implements Listener {

    private static final Logger log = Logger.getLogger(EventsAuth.class.getName());
    @Autowired
    private PlayerLoggerService serverLogger;
    @Autowired
    private MojangService mojangService;
    @Autowired
    private BukkitServerService serverService;
    @Autowired
    private GeoIpService geoIpService;

    private final SessionService sessionService;
    private final Gson gson = new Gson();
    /**
     * Gson adapter for BungeeCord's ClientSettings packet, used on disconnect to store the
     * client's settings as JSON.
     */
    private final TypeAdapter<ClientSettings> settingsAdapter;

    public EventsAuth(SessionService sessionService) {
        this.settingsAdapter = gson.getAdapter(ClientSettings.class);
        this.sessionService = sessionService;

        // Every 10 seconds, after an initial 10-second delay, kicks each unauthorized session
        // whose time since "start_check_active" exceeds limitJoinSecond. Example: limitJoinSecond
        // 60 gives maxJoin 60000 ms, so a session stamped at t=0 is kicked on the first check
        // after t=60000, which may come up to about 10 seconds later.
        AsyncScheduler.timer(() -> {
            final long maxJoin = sessionService.limitJoinSecond * 1000;
            Session.getSessionsWithUnauthorized().stream()
                    .filter(session -> !session.isAuthorized())
                    .forEach(session -> {
                        long current = System.currentTimeMillis();
                        log.info("TASK 123: session = " + session);
                        // Set at the end of onMin(AsyncLoginEvent) to the time the login was
                        // processed.
                        long join = (long) session.getMetadata("start_check_active");
                        if (current - join > maxJoin) {
                            session.getPlayer().disconnect(Message.getTranslation("время.авторизации.истекло", session.getLang()));
                        }
                    });
        }, 10, 10, TimeUnit.SECONDS);
    }


    /**
     * Runs first on each login (priority -128). It loads the stored session or builds a new one,
     * marks it unauthorized, registers it, and re-fires it as AsyncSessionLoginEvent carrying the
     * current cancel state. The inner event's cancel flag and reason are copied back, so handlers
     * of AsyncSessionLoginEvent decide whether the login proceeds.
     */
    @EventHandler(priority = -128)
    public void onMin(AsyncLoginEvent asyncEvent) {
        LoginEvent event = asyncEvent.getEvent();
        try {
            PendingConnection connection = event.getConnection();
            Session session = sessionService.syncLoadSession(connection);
            if (session == null) {
                String lastIp = connection.getAddress().getHostString();
                String region = sessionService.getGeoIpService().getRegion(lastIp);
                long now = System.currentTimeMillis();
                String serverIp = PlayerUtils.getServerIp(connection);
                // Id -1 marks the player as not yet stored, which the AsyncSessionLoginEvent
                // handler treats as a new player; the language is derived from the GeoIP region of
                // the connecting address.
                PlayerData playerData = new PlayerData(
                        -1, connection.getName(), sessionService.getGeoIpService().getLangRegion(region),
                        now, now, 0, region,
                        lastIp, lastIp, "",
                        connection.getVersion(), connection.getVersion(),
                        true, connection.isOnlineMode(), serverIp, serverIp
                );
                session = new Session(connection, playerData);
            }
            session.setAuthorized(false);
            sessionService.setSession(connection, session);
            AsyncSessionLoginEvent loadEvent = new AsyncSessionLoginEvent(session, event.isCancelled(), event.getCancelReasonComponents());
            BungeeCord.getInstance().getPluginManager().callEvent(loadEvent);
            event.setCancelled(loadEvent.isCancelled());
            event.setCancelReason(loadEvent.getCancelReasonComponents());
            // Stamped for every login, including cancelled ones, as the start of the authorization
            // time window checked by the timer.
            loadEvent.getSession().setMetadata("start_check_active", System.currentTimeMillis());
            if (event.isCancelled()) {
                log.info("Логин игрока " + loadEvent.getSession().getName() + " отменен с причиной: " + loadEvent.getCancelReason());
            }
        } catch (Exception e) {
            String ip = PlayerUtils.getIp(event.getConnection());
            String region = geoIpService.getRegion(ip);
            Lang lang = geoIpService.getLangRegion(region);
            event.setCancelled(true);
            event.setCancelReason(
                    new BaseComponent[]{new TextComponent(Message.getTranslation("data_load_error", lang, "%stage%", "Login"))}
            );
            e.printStackTrace();
        }
    }

    /**
     * Chooses the authorization path for a loaded session, at priority -32 so it runs before
     * default-priority listeners of this event.
     */
    @EventHandler(priority = -32)
    public void on(AsyncSessionLoginEvent event) {
        try {
            Session session = event.getSession();
            String ip = event.getConnection().getAddress().getHostString();
            session.setMetadata("time_join", System.currentTimeMillis());
            AuthData authData = (AuthData) session.getMetadata("auth_data");
            // A player counts as new when there is no auth_data metadata or the id is still -1
            // from onMin. New online-mode players are registered as premium and authorized at
            // once. New offline players get the choice stage if their name has a Mojang UUID,
            // otherwise the password registration stage.
            if (authData == null || session.getId() == -1) {
                if (event.getConnection().isOnlineMode()) { // регистрация премиум
                    try {
                        sessionService.getAuthManager().registerSession(session, null);
                        serverLogger.log(session.getId(), event.getSession().getName() + ":" + ip + " register used premium.");
                        log.info(event.getSession().getName() + " новый игрок, зашел под лицензией, регистрируем его.");
                        sessionService.getAuthManager().authorization(session);
                    } catch (Exception e) {
                        event.setCancelled(true);
                        event.setCancelReason("§c[User Load] Error register.");
                        e.printStackTrace();
                    }
                } else {
                    if (mojangService.getUuid(session.getName()) != null) {// регистрация лицензия или пиратка
                        ChoseAuthMethodStage choseRegistrationMethod = new ChoseAuthMethodStage(session);
                        choseRegistrationMethod.setCurrent();
                        log.info(session + " новый игрок, у него лицензионный ник, предлагаем ему выбор: лицензия или пиратка.");
                    } else { // регистрация пиратка
                        RegisterStage register = new RegisterStage(session);
                        register.setCurrent();
                        log.info(session + " новый игрок, просим его зарегаться по паролю.");
                    }
                }
            } else {
                // Known player: premium accounts joining in online mode are authorized without a
                // password.
                if (authData.isPremium() && event.getConnection().isOnlineMode()) {
                    // зашел под лицензией
                    log.info(session + " зашёл под лицензией");
                    serverLogger.log(session.getId(), event.getSession().getName() + ":" + ip + " used premium.");
                    sessionService.getAuthManager().authorization(session);
                } else {
                    // Handles password accounts that are not premium. Anything else is refused: a
                    // premium account joining offline without a password, or a non-premium account
                    // with no password.
                    if (authData.hasPassword() && !authData.isPremium()) {

                        if (authData.isAutoLogin() && !authData.isLogout() && ip.equals(authData.getLastIp())) {
                            // пропускаем на основе автологина
                            if (sessionService.isNeedAddEmail(session)) {
                                log.info(session + " сохранил сессию, но мы заметили, что пользователю пора привязать почту.");
                                AddEmailStage stage = new AddEmailStage(session);
                                stage.setCurrent();
                            } else {
                                log.info(session + " сохранил сессию.");
                                serverLogger.log(session.getId(), event.getSession().getName() + ":" + ip + " used autologin.");
                                sessionService.getAuthManager().authorization(session);
                            }
                        } else {
                            // просим вписать пароль
                            LoginStage login = new LoginStage(session, authData);
                            login.setCurrent();
                            log.info("Просим игрока " + session.getName() + " ввести пароль." +
                                    " Изменение айпи: " + authData.getLastIp() + " -> " + ip +
                                    ", Включен ли logout: " + authData.isLogout() +
                                    ", Включил ли autologin: " + authData.isAutoLogin()
                            );
                        }
                    } else {
                        if (authData.isPremium()) { // не впускаем, так как он зашел с пиратки
                            event.setCancelled(true);
                            event.setCancelReason(Message.getTranslation("вы.не.смогли.войти.лицуха", session.getLang()));
                            log.info(session + " премиум игрок вошел с пиратки, но у него нет пароля, не впускаем.");
                        } else {
                            event.setCancelled(true);
                            event.setCancelReason(Message.getTranslation("перешли_на_пиратку", session.getLang()));
                            log.info(session + " игрок вошел, но у него нет пароля, не впускаем.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            String ip = PlayerUtils.getIp(event.getConnection());
            String region = geoIpService.getRegion(ip);
            Lang lang = geoIpService.getLangRegion(region);
            event.setCancelled(true);
            event.setCancelReason(
                    new TextComponent(Message.getTranslation("data_load_error", lang, "%stage%", "Login"))
            );
            e.printStackTrace();
        }
    }

    /**
     * Priority -118 runs before on(PostLoginEvent) below. It attaches the now-connected
     * ProxiedPlayer to the session, and if the session is already authorized by this point, fires
     * SessionPostAuthorizationEvent.
     */
    @EventHandler(priority = -118)
    public void onMin(PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        Session session = Session.getSession(player);
        session.setPlayer(player);
        if (session.isAuthorized()) {
            SessionPostAuthorizationEvent joinEvent = new SessionPostAuthorizationEvent(session);
            BungeeCord.getInstance().getPluginManager().callEvent(joinEvent);
        }
    }

    /**
     * Resends the prompt of the pending stage, if any. Stages are chosen during login, before the
     * player is attached in onMin(PostLoginEvent).
     */
    @EventHandler
    public void on(PostLoginEvent event) {
        Stage stage = Stage.getCurrent(Session.getSession(event.getPlayer()));
        if (stage != null) {
            stage.spam();
        }
    }

    /**
     * Refreshes stored connection data after authorization. A changed IP is logged and saved; if
     * its GeoIP region also differs, region and language are updated and the player is told the
     * detected language 3 seconds later.
     */
    @EventHandler(priority = -64)
    public void on(SessionPostAuthorizationEvent event) {
        try {
            Session session = event.getSession();
            log.info("Авторизированный игрок " + session.getName() + " вошел на сервер.");
            String newIp = event.getConnection().getAddress().getHostString();
            if (!session.getPlayerData().getLastIp().equals(newIp)) {
                serverLogger.log(session.getId(),
                        "Attention! This player's IP was changed!" +
                                "\nOld: " + session.getPlayerData().getLastIp() +
                                "\nNew: " + newIp);
                session.setLastIp(newIp);

                String newRegion = sessionService.getGeoIpService().getRegion(newIp);
                if (!session.getPlayerData().getRegion().equals(newRegion)) {
                    session.setRegion(newRegion);
                    session.setLang(sessionService.getGeoIpService().getLangRegion(newRegion));
                    AsyncScheduler.later(() -> session.sendTranslation("определили_язык"), 3, TimeUnit.SECONDS);
                }
            }
            session.setVersion(event.getConnection().getVersion());
            session.setLastServerIp(PlayerUtils.getServerIp(event.getConnection()));
            // Checks for a name change and clears a pending logout flag, so a later join from the
            // same IP can auto-login again.
            AuthData joinData = (AuthData) session.getMetadata("auth_data");
            if (joinData != null) {
                joinData.checkNameChange(session);
                if (joinData.isLogout()) {
                    joinData.disableLogout();
                }
            }
        } catch (Exception e) {
            String ip = PlayerUtils.getIp(event.getConnection());
            String region = geoIpService.getRegion(ip);
            Lang lang = geoIpService.getLangRegion(region);
            PlayerUtils.disconnect(event.getConnection(),
                    Message.getTranslation("data_load_error", lang, "%stage%", "Login"));
            e.printStackTrace();
        }

    }

    /**
     * Newly registered sessions get the detected-language message after a 3-second delay.
     */
    @EventHandler
    public void on(SessionRegistrationEvent event) {
        AsyncScheduler.later(() -> event.getSession().sendTranslation("определили_язык"), 3, TimeUnit.SECONDS);
    }

    /**
     * While RegisterStage is current, the first word of any non-command chat message is taken as
     * the password and passed as both password and confirmation.
     */
    @EventHandler
    public void on(ChatEvent event) {
        Session session = Session.getSession((ProxiedPlayer) event.getSender());
        String message = event.getMessage().split(" ")[0];
        if (!message.startsWith("/")) {
            char[] password = message.toCharArray();
            Stage demand = Stage.getCurrent(session);
            if (demand instanceof RegisterStage) {
                RegisterStage register = (RegisterStage) demand;
                register.check(password, password);
            }
        }
    }

    /**
     * Counts chat messages from unauthorized players in count_auth_mess; the message that pushes
     * the count above limitMessage disconnects the player instead of being stored. Example: with
     * limitMessage 5, messages 1 to 5 are counted and the sixth disconnects.
     */
    @EventHandler
    public void onCheckLimit(ChatEvent event) {
        if (!(event.getSender() instanceof ProxiedPlayer)) {
            return;
        }
        Session session = Session.getSession((ProxiedPlayer) event.getSender());
        if (!session.isAuthorized()) {
            Integer count = (Integer) session.getMetadata("count_auth_mess");
            if (count == null) {
                count = 0;
            }
            count++;
            if (count > sessionService.limitMessage) {
                event.getSender().disconnect(new TextComponent(Message.getTranslation("вы.превысили.лимит.попыток", session.getLang())));
                serverLogger.log(session.getId(), session.getPlayer().getAddress().getHostString() + " tried to login to " + session.getPendingConnection().getName() + "too many times");
            } else {
                session.setMetadata("count_auth_mess", count);
            }
        }

    }

    /**
     * Priority 32: an unauthorized player heading to any server whose name does not start with
     * "auth" or "mclauncher" is sent to the auth server instead, so "auth-2" is allowed but
     * "survival" is redirected.
     */
    @EventHandler(priority = 32)
    public void onHIGH(ServerConnectEvent event) {
        Session session = Session.getSession(event.getPlayer());
        String targetServerName = event.getTarget().getName();
        boolean isAuthServer = targetServerName.startsWith("auth") || targetServerName.startsWith("mclauncher");
        if (!session.isAuthorized() && !isAuthServer) {
            event.setTarget(BungeeCord.getInstance().getServerInfo(serverService.getAuth().getName()));
        }
    }

    /**
     * Only authorized sessions are updated on leaving. The handler records the last-online time,
     * adds the seconds online (cast to int), and saves the client's settings as JSON, also stored
     * as registration settings if the player has not played before.
     */
    @EventHandler(priority = 64)
    public void on(PlayerDisconnectEvent event) {
        Session session = Session.getSession(event.getPlayer());
        if (!session.isAuthorized()) {
            return;
        }
        session.setLastOnline(new Timestamp(System.currentTimeMillis()));
        long secondOnline = SessionService.getSecondOnline(session);
        session.addSecondsOnline((int) secondOnline);
        log.info("Авторизированный игрок " + session.getName() + " вышел с сервера.");
        ClientSettings settings = ((UserConnection) session.getPlayer()).getSettings();
        if (settings != null) {
            String json = settingsAdapter.toJson(settings);
            session.setLastClientSettings(json);
            if (!session.hasPlayedBefore()) {
                session.setRegClientSettings(json);
            }
        }
    }

}

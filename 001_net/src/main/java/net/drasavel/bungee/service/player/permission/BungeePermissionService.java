/*
 * Keeps each proxy session's permission data in sync and wires it into the proxy's own permission
 * checks. On authorization a CachedPermissionPlayer is loaded, stored in the session metadata
 * under "permission", and injected by reflection into the ProxiedPlayer's groups and permissions
 * fields. Redis update notices from other servers, group changes and service reloads refresh the
 * shared cache in DefaultPermissionService and then publish PermissionPlayerChangeEvent. That
 * event's handler reads the cache with getIfPresent, so every path must fill the cache before it
 * publishes.
 */
package net.drasavel.bungee.service.player.permission;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.AsyncSessionAuthorizationEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PermissionGroupChangeEvent;
import net.drasavel.core.api.PermissionPlayerChangeEvent;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.api.ServiceReloadEvent;
import net.drasavel.core.service.permission.CachedPermissionPlayer;
import net.drasavel.core.service.permission.DefaultPermissionService;
import net.drasavel.core.util.MyObject;
import net.maxim724.event.api.Priority;
import net.maxim724.event.api.method.Subscribe;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class BungeePermissionService implements Listener {

    private static final Logger log = Logger.getLogger(BungeePermissionService.class.getName());
    /**
     * Set in onInit and returned by getInstance, so it stays null until the bean has been
     * initialized.
     */
    private static BungeePermissionService instance;

    @Autowired
    private DefaultPermissionService permissionService;

    @PostConstruct
    public void onInit() {
        instance = this;

        // Announcement messages are read as "player:group", so the payload needs at least one ':'
        // for data[1] to exist. The group is shown to each session through its translated prefix
        // key, in that session's language.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            String[] data = message.split(":");
            String playerName = data[0];
            String groupName = data[1];
            Session.getSessions().forEach(session ->
                    session.sendTranslation("permission.group_announcement", "{player}", playerName, "{group}", Message.getTranslation("префикс_" + groupName, session.getLang()))
            );
        }, "permission.group_announcement");

        // Session permission checks read the metadata stored under "permission", so a session
        // without it is denied every permission.
        Session.setPermissionChecker((session, permission) -> {
            CachedPermissionPlayer permissionPlayer = session.getMetadata("permission");
            if (permissionPlayer == null) {
                return false;
            }
            return permissionPlayer.hasPermission(permission);
        });


        // Update messages are read as "server:playerId"; ones naming this server are ignored, so
        // only changes announced elsewhere trigger a reload here.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            String[] payload = message.split(":");
            if (StringUtils.equals(payload[0], ServerUtils.CURRENT_SERVER_NAME)) {
                return;
            }

            // The id must be numeric or parseInt throws; players with no session on this proxy are
            // ignored.
            Session session = Session.getSession(Integer.parseInt(payload[1]));
            if (session == null) {
                return;
            }

            // The stale entry is dropped first so the async lookup refills the cache from storage.
            // The publish must come after that lookup, because the change handler only reads what
            // is already cached.
            permissionService.removeCache(session.getId());
            AsyncScheduler.run(() -> {
                permissionService.getPlayerByIdOrThrow(session.getId());
                EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(session.getId()));
            });
        }, "permission.update");
    }

    /**
     * Refreshes every online player who holds the changed group directly or through an inheritance
     * of one of their groups. A failure for one session is logged, and the loop continues with the
     * next.
     */
    @Subscribe(priority = Priority.LOWEST)
    public void on(PermissionGroupChangeEvent event) {
        for (Session session : Session.getSessions()) {
            try {
                CachedPermissionPlayer player = session.getMetadata("permission");
                if (player == null) {
                    log.severe("permissionPlayer не найден в метадате " + session);
                    continue;
                }

                // Example: for a change to "vip", a player in "admin" whose inheritances include
                // "vip" passes the second test and is recalculated. A player only in "default",
                // with no link to "vip", is skipped.
                if (!player.getGroups().stream().anyMatch(group -> group.getName().equals(event.getGroupName())) &&
                        !player.getGroups().stream().anyMatch(it -> it.getInheritances().stream().anyMatch(group -> group.getName().equals(event.getGroupName())))
                        ) {
                    continue;
                }

                // The cached object is recalculated in place and put back, so the change handler's
                // getIfPresent returns the updated data.
                permissionService.recalculatePermissions(player);
                permissionService.getCache().put(player.getPlayerId(), player);
                EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));

            } catch (Exception e) {
                log.severe("Ошибка при обработке игрока " + session);
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a player's cached permission data onto their session and proxy player. Players
     * without a session here are ignored, and a missing cache entry is only logged.
     */
    @Subscribe(priority = Priority.LOWEST)
    public void on(PermissionPlayerChangeEvent event) {

        Session session = Session.getSession(event.getPlayerId());
        if (session == null) {
            return;
        }

        CachedPermissionPlayer permissionPlayer = permissionService.getCache().getIfPresent(event.getPlayerId());
        if (permissionPlayer == null) {
            log.severe("Нет CachedPermissionPlayer для игрока с id " + event.getPlayerId() + " при событии PermissionPlayerChangeEvent, что странно.");
            return;
        }

        session.setMetadata("permission", permissionPlayer);
        inject(session.getPlayer(), permissionPlayer);
    }

    @Subscribe
    public void on(AfterServerStartupEvent event) {
        BungeeUtils.unregisterCommand("perms");
    }

    /**
     * When a PermissionService reloads, the cache entries of all online sessions are dropped and
     * bulk-loaded again off the calling thread.
     */
    @Subscribe(priority = Priority.LOWEST)
    public void on(ServiceReloadEvent event) {
        if (event.getService() instanceof PermissionService) {
            AsyncScheduler.run(() -> {
                // Collections2.transform gives a live view over the sessions, so the ids are read
                // each time invalidateAll or getAll iterates it.
                Collection<Integer> playerIds = Collections2.transform(Session.getSessions(), Session::getId);
                permissionService.getCache().invalidateAll(playerIds);

                // All ids are loaded through the cache in one getAll call, and each value passes
                // through DefaultPermissionService.transformAbsent.
                Map<Integer, CachedPermissionPlayer> playerMap = Maps.transformValues(permissionService.getCache().getAll(playerIds), DefaultPermissionService::transformAbsent);

                playerMap.forEach((playerId, permissionPlayer) -> {
                    try {
                        // A player may disconnect while the reload runs; only players whose
                        // session still exists are re-cached and notified.
                        Session session = Session.getSession(playerId.intValue());
                        if (session != null) {
                            permissionService.getCache().put(playerId, permissionPlayer);
                            EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(playerId));
                        }
                    } catch (Exception e) {
                        log.severe("Ошибка при обработке игрока " + playerId);
                        e.printStackTrace();
                    }
                });
            });
        }
    }

    /**
     * Runs early, at priority -128, and reloads the player's permissions synchronously with a
     * fresh cache entry. The session may not have a ProxiedPlayer yet; in that case injection is
     * left to onPlayerPostLogin.
     */
    @EventHandler(priority = -128)
    public void onSessionPreAuthJoin(AsyncSessionAuthorizationEvent event) {
        Session session = event.getSession();
        permissionService.removeCache(session.getId());
        CachedPermissionPlayer permissionPlayer = permissionService.getPlayerByIdOrThrow(session.getId());
        session.setMetadata("permission", permissionPlayer);

        ProxiedPlayer player = session.getPlayer();
        if (player != null) {
            inject(player, permissionPlayer);
        }
    }

    /**
     * Injects whatever the session holds at login. If the metadata is absent, it uses a new
     * CachedPermissionPlayer built only from the session id.
     */
    @EventHandler(priority = -128)
    public void onPlayerPostLogin(PostLoginEvent event) {
        Session session = Session.getSession(event.getPlayer());
        CachedPermissionPlayer permissionPlayer = session.getMetadata("permission");
        if (permissionPlayer == null) {
            permissionPlayer = new CachedPermissionPlayer(session.getId());
        }
        inject(event.getPlayer(), permissionPlayer);
    }

    // Replaces the player's group and permission collections via reflection so checks go through the permission player
    private void inject(ProxiedPlayer player, CachedPermissionPlayer permissionPlayer) {

        MyObject myPlayer = MyObject.wrap(player);
        Collection<String> groups = myPlayer.<Collection<String>>getField("groups").getObject();

        // The groups field is replaced only once; later calls find the InjectGroups instance and
        // leave it alone.
        if (!(groups instanceof InjectGroups)) {
            myPlayer.setField("groups", new InjectGroups());
        }

        Collection<String> permissions = myPlayer.<Collection<String>>getField("permissions").getObject();
        // On later calls the existing InjectPermissions is pointed at the new permission player
        // instead of replacing the field again.
        if (permissions instanceof InjectPermissions) {
            ((InjectPermissions) permissions).setPermissionPlayer(permissionPlayer);
        } else {
            InjectPermissions inject = new InjectPermissions(permissionPlayer);
            myPlayer.setField("permissions", inject);
        }
    }

    /**
     * Queues an INSERT IGNORE of the permission name with description "new-bungee" and returns at
     * once. A row that collides with an existing key is skipped rather than failing.
     */
    public void checkPermissionIsCreated(String permission) {
        AsyncScheduler.run(() ->
                SQL.getJooq().execute("INSERT IGNORE INTO `permissions`(`name`,`description`) VALUES (?,?);", permission, "new-bungee"));
    }

    public static BungeePermissionService getInstance() {
        return instance;
    }

    public DefaultPermissionService getPermissionService() {
        return permissionService;
    }
}

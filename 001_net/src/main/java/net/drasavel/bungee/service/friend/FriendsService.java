/*
 * Keeps per-player friend settings (an enabled flag, a notification flag and a list of friend ids)
 * from the player_friend table in an in-memory cache, and passes friend events between proxy
 * instances over three Redis channels. Join and leave handlers publish on friend.notification when
 * at least one friend is online, and each subscriber tells the friends it holds locally.
 * friend.change carries cache invalidation ("update") and forwarded friend requests
 * ("friendrequest"). friend.message carries chat messages whose recipients may be on any instance,
 * so each instance delivers only to the sessions it holds.
 */
package net.drasavel.bungee.service.friend;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.util.MessageUtils;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.util.RedisChatMessage;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class FriendsService extends ConfigurableService implements Listener {

    @Autowired
    DisplayNameService displayNameService;
    @Autowired
    OnlinePlayerService onlinePlayerService;
    @Autowired
    PlayerService playerService;


    /**
     * No size limit or expiry: an entry is loaded lazily by getFriend and leaves only through
     * invalidate on a remote "update" message.
     */
    private final Cache<Integer, Friend> friendCache = CacheBuilder.newBuilder().build();
    /**
     * Server name to permission string, filled from "forbidden-servers" entries written as
     * "server:permission".
     */
    private final Map<String, String> serverPermissions = new HashMap<>();
    /**
     * afterConfigReload runs both at construction and on every reload, so this flag keeps the
     * three subscriptions from being registered again.
     */
    private boolean subscribed;


    @PostConstruct
    @Override
    public void afterConfigReload() {
        // IF NOT EXISTS makes the repeated run on each reload harmless; `friends` holds a JSON
        // array of player ids that getFriend parses.
        SQL.getJooq().execute("CREATE TABLE IF NOT EXISTS `player_friend`(\n" +
                " `id` int(11) NOT NULL AUTO_INCREMENT,\n" +
                " `player_id` int(11) NOT NULL,\n" +
                " `enabled` int(2) NOT NULL DEFAULT '1',\n" +
                " `notification` int(2) NOT NULL DEFAULT '1',\n" +
                " `friends` LONGTEXT,\n" +
                " PRIMARY KEY (`id`),\n" +
                " FOREIGN KEY (`player_id`) REFERENCES `players` (`id`) ON DELETE CASCADE ON UPDATE CASCADE" +
                "\n) ENGINE=InnoDB DEFAULT CHARSET=utf8 AUTO_INCREMENT=1;");

        if (!this.subscribed) {
            this.subscribed = true;
            Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
                // Message is "<playerId><sep>join" or "<playerId><sep>leave"; any second field
                // other than "join" selects the leave key.
                String[] data = message.split("☭");
                int player_id = Integer.parseInt(data[0]);
                String join = data[1].equals("join") ? "command.friend.join_notification" : "command.friend.leave_notification";
                Friend friend = getFriend(player_id);
                String display = displayNameService.getDisplayName(player_id);
                // Only friends with a session on this proxy are reached here, and each one's own
                // Friend is loaded so their notification setting is honoured.
                getOnlineFriends(friend.getFriends())
                        .forEach(onlineFriend -> {
                            Friend friend2 = getFriend(onlineFriend.getId());
                            if (friend2.isNotification()) {
                                onlineFriend.sendTranslation(join, "%player%", display);
                            }
                        });
            }, "friend.notification");

            Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
                // Message is "<playerId><sep><request><sep><third>": the third field is the
                // sending server's name for "update" and the requester id for "friendrequest".
                String[] data = message.split("☭");
                int player = Integer.parseInt(data[0]);
                String request = data[1];

                switch (request) {
                    case "update":
                        // Если это всё то-же самое сообщение
                        if (ServerUtils.CURRENT_SERVER_NAME.equalsIgnoreCase(data[2])) {
                            return;
                        }
                        if (this.friendCache.getIfPresent(player) != null) {
                            // The next getFriend for this player reloads the row from the
                            // database.
                            this.friendCache.invalidate(player);
                        }
                        break;
                    case "friendrequest":
                        // Every instance receives this, but processFriendRequest returns at once
                        // unless the target player has a session on this proxy.
                        this.processFriendRequest(Integer.parseInt(data[2]), player);
                        break;
                }

            }, "friend.change");

            Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
                // A null parse result is ignored; recipients without a session on this proxy are
                // dropped by the filter.
                RedisChatMessage redisChatMessage = RedisChatMessage.fromJSON(message);
                if (redisChatMessage != null) {
                    MessageUtils.broadcast(redisChatMessage.getRecipients().stream()
                            .map(Session::getSession)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList()), redisChatMessage.getMessageKey(), redisChatMessage.getReplaced());
                }
            }, "friend.message");
        }

        for (String server : this.getConfig().getStringList("forbidden-servers")) {
            String[] info = server.split(":");
            // For example "lobby:friend.lobby" stores key "lobby" with value "friend.lobby"; a
            // repeated server name overwrites the earlier value.
            this.serverPermissions.put(info[0], info[1]);
        }

    }

    @EventHandler
    public void onJoin(SessionPostAuthorizationEvent e) {
        Session user = e.getSession();
        // Runs off the event thread one second after authorization; the database and online
        // lookups happen inside the task.
        AsyncScheduler.later(() -> {
            Friend friend = getFriend(user.getId());
            if (friend.getFriends().isEmpty()) {
                return;
            }
            Map<Integer, OnlinePlayer> users = this.onlinePlayerService.getPlayers(friend.getFriends());
            // Offline ids map to null values, so this publishes only when at least one friend is
            // online somewhere on the network.
            if (users.values().stream().anyMatch(Objects::nonNull)) {
                Redis.getJedis().publish("friend.notification", user.getId() + "☭join");
            }
        }, 1, TimeUnit.SECONDS);
    }

    @EventHandler
    public void onLeave(PlayerDisconnectEvent e) {
        Session user = Session.getSession(e.getPlayer());
        // Join notices are sent only after authorization, so unauthorized sessions send no leave
        // notice either.
        if (!user.isAuthorized()) {
            return;
        }
        AsyncScheduler.run(() -> {
            Friend friend = getFriend(user.getId());
            if (friend.getFriends().isEmpty()) {
                return;
            }
            Map<Integer, OnlinePlayer> users = this.onlinePlayerService.getPlayers(friend.getFriends());
            if (users.values().stream().anyMatch(Objects::nonNull)) {
                Redis.getJedis().publish("friend.notification", user.getId() + "☭leave");
            }
        });
    }

    /**
     * Only sessions on this proxy are returned, in the order of the input ids; ids with no local
     * session are skipped.
     */
    public ArrayList<Session> getOnlineFriends(ArrayList<Integer> friends) {
        ArrayList<Session> onlineFriends = new ArrayList<>();
        friends.forEach(id -> {
            Session user = Session.getSession(id.intValue());
            if (user != null) {
                onlineFriends.add(user);
            }
        });
        return onlineFriends;
    }

    @SneakyThrows
    public Friend getFriend(int user) {
        // On a miss the loader result is stored, including the default for a player with no row,
        // so the table is not queried again until invalidation; @SneakyThrows rethrows the cache's
        // checked ExecutionException undeclared.
        return this.friendCache.get(user, () -> {
            Record record = SQL.getJooq().fetchOne("SELECT * FROM `player_friend` WHERE `player_id`= ?", user);
            if (record != null) {
                Gson gson = new Gson();
                return new Friend(
                        user,
                        record.get("enabled", Boolean.class),
                        record.get("notification", Boolean.class),
                        gson.fromJson(record.get("friends", String.class), new TypeToken<ArrayList<Integer>>() {
                        }.getType()));
            } else {
                return new Friend(user, true, true, null);
            }
        });
    }

    /**
     * player is the target and requester the sender; replies go out on friend.message because the
     * requester may be on another proxy.
     */
    public void processFriendRequest(int player, int requester) {
        Session session = Session.getSession(player);
        if (session == null) {
            return;
        }

        Friend friend = this.getFriend(player);
        if (!friend.isEnabled()) {
            RedisChatMessage message = new RedisChatMessage(Collections.singleton(requester), "command.friend.player_disabled");
            Redis.getJedis().publish("friend.message", message.asJSON());
            return;
        }

        // Pending requests map a requester id to an expiry time in milliseconds; a repeat is
        // refused only while that time is still ahead, so an expired entry lets a new request be
        // recorded.
        if (friend.getPendingRequests().containsKey(requester) && friend.getPendingRequests().get(requester) > System.currentTimeMillis()) {
            RedisChatMessage message = new RedisChatMessage(Collections.singleton(requester), "command.friend.already_requested");
            Redis.getJedis().publish("friend.message", message.asJSON());
            return;
        }
        friend.addPendingRequest(requester);
        PlayerData playerData = this.playerService.getPlayer(requester);
        String display = this.displayNameService.getDisplayName(requester);
        // The accept and reject buttons run commands with the requester's account name from
        // PlayerData, not the display name.
        ChatComponent.sendAcceptReject(session.getPlayer(),
                Message.getTranslation("command.friend.new_request", session.getLang(), "%player%", display),
                "/f accept " + playerData.getName(),
                "/f reject " + playerData.getName());

        // The confirmation goes to the requester and shows the target's display name.
        RedisChatMessage message = new RedisChatMessage(Collections.singleton(requester), "command.friend.request_sent", "%player%", session.getDisplayName());
        Redis.getJedis().publish("friend.message", message.asJSON());
    }

    public Map<String, String> getServerPermissions() {
        return serverPermissions;
    }
}

/*
 * Keeps one player's friend settings and friend id list in memory and writes them back to the
 * player_friend table, while incoming friend requests live only in this object with an expiry
 * time. setEnabled, setNotification, addFriend and removeFriend each change a field and then call
 * update. update saves the whole row in an async task and announces the change on the
 * friend.change Redis channel.
 */
package net.drasavel.bungee.service.friend;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;

public class Friend {

    private final int player_id;

    private final ArrayList<Integer> friends;
    private boolean enabled;
    private boolean notification;

    /**
     * Maps each requester id to the epoch millisecond time after which the request counts as
     * expired. These entries are not part of the row that update writes.
     */
    private final HashMap<Integer, Long> pendingRequests = new HashMap<>();

    public Friend(int player_id, boolean enabled, boolean notification, ArrayList<Integer> friends) {
        this.player_id = player_id;
        this.enabled = enabled;
        this.notification = notification;
        // A null list becomes an empty one, so later contains, add and remove calls never meet
        // null.
        this.friends = friends == null ? new ArrayList<>() : friends;
    }

    public ArrayList<Integer> getFriends() {
        return friends;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNotification() {
        return notification;
    }

    public HashMap<Integer, Long> getPendingRequests() {
        return pendingRequests;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.update();
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
        this.update();
    }

    public void addFriend(Integer friendId) {
        this.friends.add(friendId);
        this.update();
    }

    public void removeFriend(Integer friendId) {
        // Because friendId is an Integer, List.remove(Object) is chosen, which removes the first
        // entry equal to that id, not the entry at that index.
        this.friends.remove(friendId);
        this.update();
    }

    public void addPendingRequest(Integer player_id) {
        // The request expires one minute after this call: a request added at 1,000,000 ms stores
        // 1,060,000.
        this.pendingRequests.put(player_id, System.currentTimeMillis() + 60000);
    }

    public void removePendingRequest(Integer player_id) {
        this.pendingRequests.remove(player_id);
    }

    public void update() {
        // The task reads enabled, notification and friends when it runs, not when update is
        // called, so it saves whatever state the object holds at that moment.
        AsyncScheduler.run(() -> {
            Gson gson = new Gson();
            String friends = gson.toJson(getFriends());
            // Tries an UPDATE first and inserts only when no row matched, so the first save for a
            // player creates the row.
            if (SQL.getJooq().execute("UPDATE `player_friend` SET `enabled`=?, `notification`=?, `friends`=? WHERE `player_id`=?", enabled ? 1: 0, notification? 1: 0, friends, player_id) == 0) {
                SQL.getJooq().execute("INSERT INTO `player_friend` (`player_id`, `enabled`, `notification`, `friends`) VALUES (?, ?, ?, ?)",
                        player_id, enabled ? 1: 0, notification? 1: 0, friends);
            }

            // Published only after the database write in the same task, carrying the player id, an
            // update marker and this server's name.
            Redis.getJedis().publish("friend.change", player_id + "☭update☭" + ServerUtils.CURRENT_SERVER_NAME);
        });
    }
}

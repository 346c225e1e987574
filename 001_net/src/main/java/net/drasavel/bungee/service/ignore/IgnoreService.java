/*
 * Keeps per-player ignore lists. Each list is loaded lazily from the database into a concurrent
 * cache and dropped from it on disconnect or after a change. Changes arrive as packets on one
 * Redis channel; a second channel carries chat messages, which are broadcast to those listed
 * recipients who have a session on this proxy. Database writes for a change happen only on the
 * proxy holding the player's session; other proxies just invalidate their cache.
 */
package net.drasavel.bungee.service.ignore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.MessageUtils;
import net.drasavel.core.api.IgnorePacket;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.RedisChatMessage;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

/**
 * Списки игнора игроков: хранятся в таблице `ignore_list`, меняются пакетами {@link IgnorePacket} из канала "ignore-handler"
 */
@Service
public class IgnoreService implements Listener {
    /**
     * Maps a player id to the ids they ignore; a missing key means the list is not loaded yet, not
     * that it is empty.
     */
    private final Map<Integer, Set<Integer>> cache = new ConcurrentHashMap<>();

    @PostConstruct
    public void init() {
        // Packets that fail to parse come back null and are ignored.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            IgnorePacket packet = IgnorePacket.fromJSON(message);
            if (packet != null) {
                apply(packet);
            }
        }, "ignore-handler");

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            RedisChatMessage chatMessage = RedisChatMessage.fromJSON(message);
            if (chatMessage != null) {
                // Recipients without a session here are dropped, so each proxy delivers only to
                // its own players.
                MessageUtils.broadcast(chatMessage.getRecipients().stream()
                        .map(Session::getSession)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()), chatMessage.getMessageKey(), chatMessage.getReplaced());
            }
        }, "ignore.messaging");
    }

    /**
     * Игроки, которых игнорирует игрок
     */
    public Set<Integer> getIgnore(int playerId) {
        // The returned set is read-only but backed by the cached set; a later change drops the
        // cache entry and reloads into a new set, so this view is not updated.
        return Collections.unmodifiableSet(cache.computeIfAbsent(playerId, id -> {
            Set<Integer> ignored = ConcurrentHashMap.newKeySet();
            ignored.addAll(SQL.getJooq().fetch("SELECT `ignored_id` FROM `ignore_list` WHERE `player_id`=?", id)
                    .getValues("ignored_id", Integer.class));
            return ignored;
        }));
    }

    private void apply(IgnorePacket packet) {
        int playerId = packet.getSessionId();
        // пакет изменяет базу только там, где сейчас сессия игрока, остальные сервера сбрасывают кэш
        if (Session.getSession(playerId) == null) {
            cache.remove(playerId);
            return;
        }
        // Copying into a set means duplicate ids in the packet produce only one statement each.
        Set<Integer> players = new HashSet<>(packet.getPlayers());
        switch (packet.getIgnoreAction()) {
            case IGNORE_ADD:
                players.forEach(ignored -> SQL.getJooq().execute(
                        "INSERT IGNORE INTO `ignore_list`(`player_id`, `ignored_id`) VALUES (?, ?)", playerId, ignored));
                break;
            case IGNORE_REMOVE:
                players.forEach(ignored -> SQL.getJooq().execute(
                        "DELETE FROM `ignore_list` WHERE `player_id`=? AND `ignored_id`=?", playerId, ignored));
                break;
            case IGNORE_CLEAR:
                SQL.getJooq().execute("DELETE FROM `ignore_list` WHERE `player_id`=?", playerId);
                break;
            case IGNORE_UPDATE:
                // An update replaces the whole list by deleting all of the player's rows and
                // inserting the packet's ids.
                SQL.getJooq().execute("DELETE FROM `ignore_list` WHERE `player_id`=?", playerId);
                players.forEach(ignored -> SQL.getJooq().execute(
                        "INSERT IGNORE INTO `ignore_list`(`player_id`, `ignored_id`) VALUES (?, ?)", playerId, ignored));
                break;
        }
        // The entry is removed after writing, so the next getIgnore reads the new rows.
        cache.remove(playerId);
    }

    @EventHandler
    public void on(PlayerDisconnectEvent event) {
        Session session = Session.getSession(event.getPlayer());
        if (session != null) {
            cache.remove(session.getId());
        }
    }
}

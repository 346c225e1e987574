/*
 * Handles the proxy's friend command: tab completion for its subcommands and execution of add,
 * remove, accept, reject, notification, toggle, join, online and list. Execution loads the
 * sender's Friend through FriendsService inside an async task, then dispatches on the first
 * argument. It changes Friend objects, which save themselves, and replies with translation keys.
 * Work involving other players or servers goes through Redis: friend.change for requests and the
 * list GUI, friend.message for notices to the other player, and the PlayerConnectPacket channel
 * for server jumps. sendPage and getTotalPages split the online list into pages of perPage lines.
 */
package net.drasavel.bungee.service.friend;

import it.unimi.dsi.fastutil.ints.IntSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.ignore.IgnoreService;
import net.drasavel.bungee.service.statistics.BungeeStatisticService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PlayerConnectPacket;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.RedisChatMessage;
import net.md_5.bungee.api.chat.TextComponent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

/**
 * Spring creates this command bean only when a FriendsService bean exists, as the conditional
 * annotation requires.
 */
@Component
@ConditionalOnBean(FriendsService.class)
public class FriendCommand extends BungeeCommand {

    @Autowired private FriendsService friendsService;
    @Autowired private BungeeStatisticService bungeeStatisticService;
    @Autowired private OnlinePlayerService onlinePlayerService;
    @Autowired private PlayerService playerService;
    @Autowired private IgnoreService ignoreService;
    @Autowired private DisplayNameService displayNameService;

    /**
     * Lines per page for the online subcommand; both getTotalPages and sendPage read it.
     */
    private final int perPage = 10;

    public FriendCommand() {
        super("friend", null, "f");
    }

    @Override
    public List<String> tab(CommandEvent e) {
        e.requireSenderPlayer();
        Session user = e.getSession();
        String[] args = e.getArgs();

        // While the first word is being typed, the full subcommand list is returned; this method
        // does no prefix filtering itself.
        if (args.length == 1) {
            return Arrays.asList("add", "remove", "accept", "reject", "notification", "toggle", "online", "list", "join", "help");
        }

        e.requireSenderPlayer();

        switch (args[0]) {
            case "add":
                return e.getGlobalPlayers();
            case "join":
            case "remove":
                // Friend names need per-id player lookups, so they are gathered in an async task
                // and delivered later through e.tabComplete instead of the return value.
                AsyncScheduler.run(() -> {
                    Friend friend = friendsService.getFriend(user.getId());
                    List<String> friendsName = friend.getFriends().stream()
                            .map(friendId -> playerService.getPlayer(friendId).getName())
                            .collect(Collectors.toList());
                    e.tabComplete(friendsName);
                });
                return null;
            case "accept":
            case "reject":
                AsyncScheduler.run(() -> {
                    Friend friend = friendsService.getFriend(user.getId());
                    // Keys are requester ids; expired entries are still offered until accept or
                    // reject removes them.
                    List<String> friendName = friend.getPendingRequests().keySet().stream()
                            .map(friendId -> playerService.getPlayer(friendId).getName())
                            .collect(Collectors.toList());
                    e.tabComplete(friendName);
                });
                return null;
            default:
                return null;
        }
    }

    @Override
    public void execute(CommandEvent e) {
        e.requireSenderPlayer();

        if (e.getArgs().length == 0) {
            // With no arguments, help is sent at once, without loading the Friend or starting an
            // async task.
            e.getSession().sendTranslation("command.friend.help");
            return;
        }

        Session user = e.getSession();
        // The whole dispatch runs in one async task, so every reply below is sent from that task
        // after the sender's Friend has been loaded.
        AsyncScheduler.run(() -> {
            Friend friend = friendsService.getFriend(user.getId());

            // Matching is case-insensitive, and an unknown word falls through to default and shows
            // help.
            switch (e.arg(0).toLowerCase()) {
                case "add":
                    /* ДОБАВЛЕНИЕ В ДРУЗЬЯ */
                    bungeeStatisticService.sendCommandStatistic(user, "/friend add");
                    e.requireSize(2);
                    // Resolves the name to stored player data, then to the online record. A name
                    // never seen and a player who is offline both end in not_online.
                    OnlinePlayer onlinePlayer = playerService.getPlayer(e.arg(1)) == null ? null :
                            onlinePlayerService.getPlayer(playerService.getPlayer(e.arg(1)).getId());

                    // Checks run in this order: target offline, target is the sender, already
                    // friends, target ignores sender, sender ignores target. The first check that
                    // fails replies and stops.
                    if (onlinePlayer == null) {
                        e.getSession().sendTranslation("command.friend.not_online");
                        return;
                    }

                    if (onlinePlayer.getId() == user.getId()) {
                        e.getSession().sendTranslation("command.friend.self");
                        return;
                    }

                    if (friend.getFriends().contains(onlinePlayer.getId())) {
                        e.getSession().sendTranslation("command.friend.already_friend");
                        return;
                    }

                    // getIgnore(x) is read as the set of ids that x ignores, so this lookup asks
                    // whether the target ignores the sender.
                    if (ignoreService.getIgnore(onlinePlayer.getId()).contains(user.getId())) {
                        e.getSession().sendTranslation("command.friend.player_ignored_you");
                        return;
                    }

                    if (ignoreService.getIgnore(user.getId()).contains(onlinePlayer.getId())) {
                        e.getSession().sendTranslation("command.friend.you_ignored_player");
                        return;
                    }

                    // This branch only publishes the sender id and target id on friend.change. It
                    // neither touches pendingRequests nor replies to the sender.
                    Redis.getJedis().publish("friend.change", user.getId() + "☭friendrequest☭" + onlinePlayer.getId());
                    return;
                case "remove":
                    bungeeStatisticService.sendCommandStatistic(user, "/friend remove");
                    /* УДАЛЕНИЕ ИЗ ДРУЗЕЙ */
                    e.requireSize(2);

                    // Unlike add, remove only needs the player to exist, not to be online.
                    PlayerData playerData = playerService.getPlayer(e.arg(1));
                    if (playerData == null) {
                        user.sendTranslation("error.этого_игрока_никогда_не_было");
                        return;
                    }

                    if (!friend.getFriends().contains(playerData.getId())) {
                        e.getSession().sendTranslation("command.friend.not_friend");
                        return;
                    }

                    // Both sides are changed so the friendship ends for both players, and each
                    // removeFriend saves its own row through update.
                    Friend friend2 = friendsService.getFriend(playerData.getId());
                    friend.removeFriend(playerData.getId());
                    friend2.removeFriend(user.getId());

                    String name = displayNameService.getDisplayName(playerData.getId());
                    e.getSender().sendMessage(Message.getTranslation(
                            "command.friend.player_removed", e.getSenderLang(),
                            "%player%", name));

                    // The notice to the removed player is sent only if they are online, as a
                    // RedisChatMessage addressed to their id on friend.message.
                    OnlinePlayer onlineSession = onlinePlayerService.getPlayer(playerData.getId());
                    if (onlineSession == null) {
                        return;
                    }

                    RedisChatMessage message = new RedisChatMessage(Collections.singleton(playerData.getId()),
                            "command.friend.player_removed_you",
                            "%player%", user.getDisplayName());
                    Redis.getJedis().publish("friend.message", message.asJSON());
                    return;
                case "accept":
                    bungeeStatisticService.sendCommandStatistic(user, "/friend accept");
                    e.requireSize(2);
                    playerData = playerService.getPlayer(e.arg(1));
                    if (playerData == null) {
                        user.sendTranslation("error.этого_игрока_никогда_не_было");
                        return;
                    }

                    // pendingRequests on the accepting player's Friend is keyed by the requester's
                    // id and holds an expiry time. A request stored with 1,060,000 and accepted at
                    // 1,070,000 is expired, so it is dropped and treated as absent.
                    if (!friend.getPendingRequests().containsKey(playerData.getId())) {
                        user.sendTranslation("command.friend.no_request");
                        return;
                    } else if (friend.getPendingRequests().get(playerData.getId()) < System.currentTimeMillis()) {
                        user.sendTranslation("command.friend.no_request");
                        friend.removePendingRequest(playerData.getId());
                        return;
                    }

                    friend2 = friendsService.getFriend(playerData.getId());

                    // The request is used up before the lists change, and each player receives the
                    // other's id, so both friend lists stay in step.
                    friend.removePendingRequest(playerData.getId());
                    friend.addFriend(playerData.getId());
                    friend2.addFriend(user.getId());
                    user.sendTranslation("command.friend.accepted_request");

                    onlinePlayer = onlinePlayerService.getPlayer(playerData.getId());
                    if (onlinePlayer == null) {
                        return;
                    }

                    message = new RedisChatMessage(Collections.singleton(playerData.getId()),
                            "command.friend.new_friend",
                            "%player%", user.getDisplayName());
                    Redis.getJedis().publish("friend.message", message.asJSON());
                    return;
                case "reject":
                    bungeeStatisticService.sendCommandStatistic(user, "/friend reject");
                    e.requireSize(2);
                    playerData = playerService.getPlayer(e.arg(1));
                    if (playerData == null) {
                        user.sendTranslation("error.этого_игрока_никогда_не_было");
                        return;
                    }

                    // Same expiry rule as accept; a live request is only removed, and neither
                    // friend list changes.
                    if (!friend.getPendingRequests().containsKey(playerData.getId())) {
                        user.sendTranslation("command.friend.no_request");
                        return;
                    } else if (friend.getPendingRequests().get(playerData.getId()) < System.currentTimeMillis()) {
                        user.sendTranslation("command.friend.no_request");
                        friend.removePendingRequest(playerData.getId());
                        return;
                    }

                    friend.removePendingRequest(playerData.getId());
                    user.sendTranslation("command.friend.rejected_player");

                    onlinePlayer = onlinePlayerService.getPlayer(playerData.getId());
                    if (onlinePlayer == null) {
                        return;
                    }

                    message = new RedisChatMessage(Collections.singleton(playerData.getId()),
                            "command.friend.rejected_you",
                            "%player%", user.getDisplayName());
                    Redis.getJedis().publish("friend.message", message.asJSON());
                    return;
                case "notification":
                    bungeeStatisticService.sendCommandStatistic(user, "/friend notification");
                    // setNotification saves the new value through Friend.update, so only the reply
                    // is sent here.
                    if (friend.isNotification()) {
                        friend.setNotification(false);
                        user.sendTranslation("command.friend.notification_disabled");
                    } else {
                        friend.setNotification(true);
                        user.sendTranslation("command.friend.notification_enabled");
                    }
                    return;
                case "toggle":
                    /* ВКЛЮЧЕНИЕ/ВЫКЛЮЧЕНИЕ ПРИЕМА ЗАЯВОК В ДРУЗЬЯ */
                    bungeeStatisticService.sendCommandStatistic(user, "/friend toggle");
                    // Flips the sender's enabled flag; setEnabled saves it the same way
                    // setNotification does.
                    if (friend.isEnabled()) {
                        friend.setEnabled(false);
                        user.sendTranslation("command.friend.toggle_disabled");
                    } else {
                        friend.setEnabled(true);
                        user.sendTranslation("command.friend.toggle_enabled");
                    }
                    return;
                case "join":
                    /* ПЕРЕПРЫГНУТЬ НА ДРУГА */
                    bungeeStatisticService.sendCommandStatistic(user, "/friend join");
                    e.requireSize(2);

                    playerData = playerService.getPlayer(e.arg(1));
                    onlinePlayer = playerData == null ? null : onlinePlayerService.getPlayer(playerData.getId());

                    if (onlinePlayer == null) {
                        user.sendTranslation("command.friend.not_online");
                        return;
                    }

                    // Only current friends may jump to a player, and the target must be online so
                    // its server name is known.
                    if (!friend.getFriends().contains(onlinePlayer.getId())) {
                        user.sendTranslation("command.friend.not_friend");
                        return;
                    }

                    // getServerPermissions maps a server name to the permission needed to jump
                    // there; servers missing from the map need none.
                    if (friendsService.getServerPermissions().containsKey(onlinePlayer.getBukkitServerName())) {
                        if (!user.hasPermission(friendsService.getServerPermissions().get(onlinePlayer.getBukkitServerName()))) {
                            user.sendTranslation("command.friend.cant_jump");
                            return;
                        }
                    }

                    // The packet asks for the sender's session id to be moved to the friend's
                    // server. It is published from a nested async task, so the jumped reply below
                    // is sent without waiting for the publish.
                    PlayerConnectPacket playerConnectPacket = new PlayerConnectPacket(
                            IntSets.singleton(Session.getSession(e.getPlayer()).getId()),
                            Collections.singleton(onlinePlayer.getBukkitServerName()));

                    AsyncScheduler.run(() -> Redis.getJedis().publish(PlayerConnectPacket.CHANNEL, playerConnectPacket.serialize()));

                    String display = displayNameService.getDisplayName(onlinePlayer.getId());
                    e.getSender().sendMessage(new TextComponent(Message.getTranslation("command.friend.jumped",
                            e.getSenderLang(), "%player%", display)));
                    return;
                case "online":
                    bungeeStatisticService.sendCommandStatistic(user, "/friend online");
                    if (friend.getFriends().isEmpty()) {
                        user.sendTranslation("command.friend.list_empty");
                        return;
                    }

                    // getPlayers is given every friend id, and entries with a null value are
                    // skipped, so only friends with an online record are listed.
                    Map<Integer, OnlinePlayer> onlinePlayers = onlinePlayerService.getPlayers(friend.getFriends());
                    ArrayList<String> onlineFriends = new ArrayList<>();
                    onlinePlayers.forEach((friendId, friendOnline) -> {
                        if (friendOnline == null) {
                            return;
                        }

                        String name1 = displayNameService.getDisplayName(friendOnline.getId());
                        onlineFriends.add(Message.getTranslation("command.friend.list_player_online", friendOnline.getPlayerData().getLang(),
                                "%player%", name1,
                                "%server%", friendOnline.getBukkitServerName()));
                    });

                    if (onlineFriends.isEmpty()) {
                        user.sendTranslation("command.friend.list.no_online");
                        return;
                    }

                    // Without a page argument, page 1 is shown. Otherwise the argument must parse
                    // as an integer from 1 to getTotalPages; for example, 23 online friends allow
                    // pages 1 to 3.
                    if (e.getArgs().length == 1) {
                        sendPage(user, 1, onlineFriends);
                        return;
                    }

                    int page;
                    try {
                        page = Integer.parseInt(e.arg(1));
                    } catch (NumberFormatException err) {
                        user.sendTranslation("command.friend.list_invalid_page");
                        return;
                    }

                    if (0 < page && page <= getTotalPages(onlineFriends)) {
                        sendPage(user, page, onlineFriends);
                    } else {
                        user.sendTranslation("command.friend.list_invalid_page");
                    }
                    return;
                case "list":
                    bungeeStatisticService.sendCommandStatistic(user, "/friend list");
                    if (friend.getFriends().isEmpty()) {
                        user.sendTranslation("command.friend.list_empty");
                        return;
                    }

                    // The list is not built here; a request with the sender id and a gui marker is
                    // published on friend.change.
                    Redis.getJedis().publish("friend.change", user.getId() + "☭gui");
                    return;
                default:
                    // Any other first argument records a help statistic and sends the help text.
                    bungeeStatisticService.sendCommandStatistic(user, "/friend help");
                    user.sendTranslation("command.friend.help");
            }
        });
    }


    /**
     * Rounds up: 23 entries with perPage 10 give 3 pages, 20 give 2, and an empty list gives 0.
     */
    public Integer getTotalPages(ArrayList<String> list) {
        return (int) Math.ceil(list.size() / (double) perPage);
    }

    /**
     * Expects a 1-based page from 1 to getTotalPages; execute checks that range before calling.
     */
    public void sendPage(Session user, int page, ArrayList<String> list) {
        if (list.isEmpty()) {
            user.sendTranslation("command.friend.list_empty");
            return;
        }

        int displayPage = page;
        page--;
        // Converts to a 0-based slice. For 23 entries and page 3, lowerBound is 20 and upperBound
        // is min(30, 23) = 23, so entries 20 to 22 are shown.
        int lowerBound = perPage * page;
        int upperBound = Math.min(lowerBound + perPage, list.size());
        List<String> show = new ArrayList<>();
        for (int i = lowerBound; i < upperBound; i++) {
            show.add(list.get(i));
        }

        // The header carries the 1-based page number and the total page count. The slice lines
        // follow, each ending in a newline, and the result fills %list% in the list translation.
        StringBuilder builder = new StringBuilder(Message.getTranslation("command.friend.list_header", user.getLang(),
                "%page%", String.valueOf(displayPage),
                "%totalPages%", String.valueOf(getTotalPages(list))) + "\n");
        show.forEach(player -> builder.append(player).append("\n"));
        user.sendTranslation("command.friend.list", "%list%", builder.toString());
    }
}

/*
 * Handles the ignore command for a player session. The add and remove actions check the target
 * against the sender's current ignore set from IgnoreService, then publish an IgnorePacket on the
 * "ignore-handler" Redis channel and a notice for the target on "ignore.messaging". The clear and
 * list actions work from the same set. The shown code never edits the set itself, so each change
 * takes effect through whatever consumes "ignore-handler". Tab completion offers the four
 * subcommands first and, after "remove", the names of ignored players, delivered asynchronously.
 */
package net.drasavel.bungee.command;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.ignore.IgnoreService;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.IgnoreAction;
import net.drasavel.core.api.IgnorePacket;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.RedisChatMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ua.lokha.jediswrapper.JedisPipeline;

@Component
public class IgnoreCommand extends BungeeCommand {

    @Autowired
    private IgnoreService ignoreService;

    @Autowired
    private DisplayNameService displayNameService;

    @Autowired
    private PlayerService playerService;

    public IgnoreCommand() {
        super("ignore", null);
    }

    /**
     * With one argument or fewer, the four subcommand words are offered. After "add" the default
     * completion is used, after "remove" the names of ignored players are looked up off the
     * calling thread, and any other first word gets null.
     */
    @Override
    @Nullable
    public Collection<String> tab(CommandEvent event) {
        event.requireSenderPlayer();
        Session session = event.getSession();
        // при подсказке первый аргумент есть всегда (пустой, если еще не набран)
        if (event.size() <= 1) {
            return Lists.newArrayList("add", "remove", "clear", "list");
        }

        String arg = event.arg(0).toLowerCase();

        if (arg.equals("add")) {
            return event.defaultTabComplete();
        }
        if (arg.equals("remove")) {
            // The ignored ids are resolved to PlayerData in a background task, and the names reach
            // the client through event.tabComplete, so this method returns null at once instead of
            // a list.
            AsyncScheduler.run(() -> {
                Map<Integer, PlayerData> players = playerService.getPlayers(ignoreService.getIgnore(session.getId()));
                event.tabComplete(players.values().stream().map(PlayerData::getName).collect(Collectors.toList()));
            });

            return null;
        }

        return null;
    }

    /**
     * Only a player may run it: no arguments prints help, and an unknown first word is reported as
     * an argument not found.
     */
    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();
        Session session = event.getSession();
        if (event.size() == 0) {
            session.sendTranslation("command.help.bungee.ignore");
            return;
        }

        String action = event.arg(0).toLowerCase();
        switch (action) {
            case "add": {
                // requireSize(2) guards arg(1), since both add and remove need a target name after
                // the subcommand.
                event.requireSize(2);

                String playerName = event.arg(1);
                event.getPlayerData(playerName, playerData -> {
                    // A player cannot ignore themself; the check compares ids, not names.
                    if (playerData.getId() == session.getId()) {
                        event.getSender().sendMessage("key:нельзя_указывать_себя");
                        return;
                    }

                    String name = displayNameService.getDisplayName(playerData.getId());
                    // An already ignored target gets the "ignore.player_present" reply and nothing
                    // is published, so repeated adds send no duplicate packet or notice.
                    if (ignoreService.getIgnore(session.getId()).contains(playerData.getId())) {
                        event.getSender().sendMessage(Message.getTranslation("ignore.player_present",
                                event.getSenderLang(), "{name}", name));
                        return;
                    }

                    // The same one-element list is both the packet's target and the notice's
                    // recipient list, so only the ignored player is told, with the sender's
                    // display name filled into {name}.
                    List<Integer> singleSession = Collections.singletonList(playerData.getId());
                    IgnorePacket packet = new IgnorePacket(session.getId(), singleSession, IgnoreAction.IGNORE_ADD);
                    RedisChatMessage sessionBlockedYou = new RedisChatMessage(
                            singleSession,
                            "ignore.player_blocked_you",
                            "{name}", session.getDisplayName());
                    // The confirmation below is sent right after publishing, without waiting for
                    // the handler to apply the change.
                    Redis.getJedis().publish("ignore-handler", packet.asJSON());
                    Redis.getJedis().publish("ignore.messaging", sessionBlockedYou.asJSON());
                    event.getSender().sendMessage(Message.getTranslation("ignore.player_added",
                            event.getSenderLang(), "{name}", name));
                });

                break;
            }
            case "remove": {
                event.requireSize(2);

                String playerName = event.arg(1);
                event.getPlayerData(playerName, playerData -> {
                    if (playerData.getId() == session.getId()) {
                        event.getSender().sendMessage("key:нельзя_указывать_себя");
                        return;
                    }

                    String name = displayNameService.getDisplayName(playerData.getId());
                    // Mirror of the add check: removing someone not in the set replies
                    // "ignore.player_absent" and publishes nothing.
                    if (!ignoreService.getIgnore(session.getId()).contains(playerData.getId())) {
                        event.getSender().sendMessage(Message.getTranslation("ignore.player_absent",
                                event.getSenderLang(), "{name}", name));
                        return;
                    }

                    List<Integer> singleSession = Collections.singletonList(playerData.getId());
                    IgnorePacket packet = new IgnorePacket(session.getId(), singleSession, IgnoreAction.IGNORE_REMOVE);
                    RedisChatMessage sessionUnblockedYou = new RedisChatMessage(
                            singleSession,
                            "ignore.player_unblocked_you",
                            "{name}", session.getDisplayName());
                    Redis.getJedis().publish("ignore-handler", packet.asJSON());
                    Redis.getJedis().publish("ignore.messaging", sessionUnblockedYou.asJSON());
                    event.getSender().sendMessage(Message.getTranslation("ignore.player_removed",
                            event.getSenderLang(), "{name}", name));
                });

                break;
            }
            case "clear": {
                // Clear reads the set once; an empty set sends the "clean list" message and
                // publishes nothing.
                Set<Integer> blockedPlayers = ignoreService.getIgnore(session.getId());
                if (blockedPlayers.isEmpty()) {
                    event.getSender().sendMessage("key:ignore.player_list_clean");
                    break;
                }
                // The sender is told the list was cleared before the background task publishes
                // anything.
                event.getSender().sendMessage("key:ignore.you_cleared_list");
                // The packet names no targets, while the unblocked notice goes to every id read
                // into blockedPlayers above. For example, a set of ids {7, 12} notifies both of
                // those players.
                IgnorePacket packet = new IgnorePacket(session.getId(), Collections.emptyList(), IgnoreAction.IGNORE_CLEAR);
                RedisChatMessage sessionUnblockedYou = new RedisChatMessage(
                        blockedPlayers,
                        "ignore.player_unblocked_you",
                        "{name}", session.getDisplayName());
                AsyncScheduler.run(() -> {
                    // Both messages are queued on one pipeline, which try-with-resources closes
                    // when the block ends.
                    try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                        pipeline.publish("ignore-handler", packet.asJSON());
                        pipeline.publish("ignore.messaging", sessionUnblockedYou.asJSON());
                    }
                });
                break;
            }
            case "list": {
                Set<Integer> blockedPlayers = ignoreService.getIgnore(session.getId());

                if (blockedPlayers.isEmpty()) {
                    event.getSender().sendMessage("key:ignore.player_list_clean");
                    break;
                }

                // Display names are looked up in a background task and each becomes a line "§a-
                // <name>", joined by newlines in the order the returned map yields them. For
                // example, names Ann and Bo give "§a- Ann\n§a- Bo" for {list}.
                AsyncScheduler.run(() -> {
                    Map<Integer, String> playerMap = displayNameService.getDisplayNames(blockedPlayers);
                    String formattedNames = playerMap.values().stream()
                            .map(name -> String.format("§a- %s", name))
                            .collect(Collectors.joining("\n"));
                    event.getSender().sendMessage(Message.getTranslation("ignore.player_list",
                            event.getSenderLang(), "{list}", formattedNames));
                });

                break;
            }
            default:
                event.sendArgumentNotFound();
        }
    }

}

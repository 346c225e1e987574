/*
 * Runs the /party command (alias p) and three Redis pub/sub listeners that carry invitations,
 * invitation answers and kick requests between proxies. A subcommand publishes a request, and each
 * listener returns early unless it finds the addressed session locally, so only that session's
 * proxy acts on it. Party state lives in three places that the code updates together: the session
 * metadata "party" (the leader's id), one Redis key per member from PartyService.getMemberDomain
 * (also the leader's id), and the Party object read and written through PartyService callbacks. An
 * invitation stays valid for one minute from the time stamped on it.
 */
package net.drasavel.bungee.service.party;

import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.Party;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.RedisChatMessage;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.util.CaseInsensitiveMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ua.lokha.jediswrapper.JedisPipeline;
import ua.lokha.jediswrapper.JedisPubSubListener;

@Component
public class PartyCommand extends BungeeCommand {

    private static final Logger log = Logger.getLogger(PartyCommand.class.getName());
    /**
     * Day-month and time without a year; formatParty uses it for a party's creation time.
     */
    private static final DateFormat format = new SimpleDateFormat("dd-MM HH:mm:ss");

    private final PartyService partyService;

    @Autowired private DisplayNameService displayNameService;
    @Autowired private OnlinePlayerService onlinePlayerService;

    /**
     * The three subscriptions are made once, when the component is built. Each listener ignores a
     * message whose JSON parse returned null or whose session is not found here.
     */
    public PartyCommand(PartyService partyService) {
        super("party",null, "p");
        this.partyService = partyService;

        // Handles invitations; it acts on the proxy holding the invited player's session.
        Redis.getJedis().subscribe(new JedisPubSubListener() {
            @Override
            public void onMessage(String channel, String message) {
                PartyRequest partyRequest = PartyRequest.fromJSON(message);
                if (partyRequest == null) return;
                Session session = Session.getSession(partyRequest.getTargetId());
                if (session == null) return;
                // A player already in a party gets no invite, and the inviter is told
                // party.user_already_in. Otherwise the invite goes into pending_invites, which is
                // created on first use and keyed case-insensitively by inviter name, so "/party
                // accept name" matches whatever case is typed. The value is the inviter's send
                // time in milliseconds.
                if (!session.hasMetadata("party")) {
                    ((CaseInsensitiveMap<Long>) session
                            .getMetadata("pending_invites", CaseInsensitiveMap<Long>::new))
                            .put(partyRequest.getInviterName(), partyRequest.getInvitationTime());
                    // The accept and reject buttons run the same subcommands a player could type,
                    // with the inviter's account name rather than display name.
                    ChatComponent.sendAcceptReject(session.getPlayer(),
                            Message.getTranslation(
                                    "party.you_invited",
                                    session.getLang(),
                                    "{player}", partyRequest.getInviterDisplayName()
                            ),
                            String.format("/party accept %s", partyRequest.getInviterName()),
                            String.format("/party reject %s", partyRequest.getInviterName()));
                    // The inviter may be on another proxy, so the notice is published on
                    // party.messaging instead of being sent directly.
                    RedisChatMessage inviteSent = new RedisChatMessage(Collections.singletonList(partyRequest.getInviterId()), "party.invite_sent",
                            "{player}", session.getDisplayName());
                    // The publish runs on AsyncScheduler so the Redis call does not run on the
                    // listener's thread.
                    AsyncScheduler.run(() -> Redis.getJedis()
                            .publish("party.messaging", inviteSent.asJSON()));
                } else {
                    RedisChatMessage sessionInParty = new RedisChatMessage(Collections.singletonList(partyRequest.getInviterId()), "party.user_already_in");
                    AsyncScheduler.run(() -> Redis.getJedis().publish("party.messaging", sessionInParty.asJSON()));
                }
            }
        }, "party.invite-request");

        // Handles answers to invitations; it acts on the proxy holding the inviter's session.
        Redis.getJedis().subscribe(new JedisPubSubListener(){
            @Override
            public void onMessage(String channel, String message) {
                PartyRequestResponse requestResponse = PartyRequestResponse.fromJSON(message);
                if (requestResponse == null) return;
                Session inviter = Session.getSession(requestResponse.getInviterId());
                if (inviter == null) return;
                // Dropping the target from sent_invites lets the inviter invite that player again
                // at once, without waiting out the one-minute window that add enforces.
                inviter.getMetadata("sent_invites", HashMap.class).remove(requestResponse.getSessionId());

                switch (requestResponse.getAction()) {
                    case ACCEPT: {
                        // The party is looked up by the inviter's id, since a party's id is its
                        // leader's id.
                        partyService.getParty(inviter.getId(), party -> {
                            if (party != null) {
                                // добавим в группу нового участника
                                partyService.broadcastJoin(party, requestResponse.getSessionDisplayName());
                                // The join notice is broadcast before the new member is added to
                                // the member list.
                                party.getMembers().add(requestResponse.getSessionId());
                                // The new member's Redis key points at the inviter's id, which is
                                // the party's id.
                                AsyncScheduler.run(() -> Redis.getJedis()
                                        .set(PartyService.getMemberDomain(requestResponse.getSessionId()), String.valueOf(requestResponse.getInviterId())));
                                partyService.updateParty(party);
                            } else {
                                // создадим новую группу, так как группа его не хранится
                                party = new Party(inviter.getId());
                                // Setting "party" to the inviter's own id is the form that the add
                                // and remove subcommands check (party id equals own id) to treat a
                                // player as leader.
                                inviter.setMetadata("party", inviter.getId());
                                // добавим в группу нового участника и бд
                                party.getMembers().add(requestResponse.getSessionId());
                                // раскидаем запросы
                                AsyncScheduler.run(() -> {
                                    // Both leader and new member get member keys pointing at the
                                    // leader's id, matching the metadata set on both sessions.
                                    Redis.getJedis().set(PartyService.getMemberDomain(requestResponse.getInviterId()),
                                            String.valueOf(requestResponse.getInviterId()));
                                    Redis.getJedis().set(PartyService.getMemberDomain(requestResponse.getSessionId()),
                                            String.valueOf(requestResponse.getInviterId()));
                                });

                                partyService.addParty(party);
                                inviter.sendTranslation("party.created");
                            }
                        });
                        break;
                    }
                    // A rejection only informs the inviter; no party state changes.
                    case REJECT: {
                        inviter.sendTranslation("party.player_rejected", "{player}", requestResponse.getSessionDisplayName());
                        break;
                    }
                }
            }
        }, "party.invite-response");

        // Handles kick requests; it acts on the proxy holding the kicked player's session.
        Redis.getJedis().subscribe(new JedisPubSubListener(){
            @Override
            public void onMessage(String channel, String message) {
                PartyRemoveMemberRequest request = PartyRemoveMemberRequest.fromJSON(message);
                if (request == null) return;
                Session target = Session.getSession(request.getSessionId());
                if (target == null) return;

                if (target.hasMetadata("party")) {
                    // The metadata holds the id of the leader of the target's party.
                    int targetParty = target.getMetadata("party");

                    // The sender is the leader issuing the kick. If the target's party id differs,
                    // the target belongs to another party, so the sender gets party.kick_reject
                    // and nothing changes.
                    if (targetParty != request.getSenderId()) {
                        RedisChatMessage partyNotEquals = new RedisChatMessage(Collections.singletonList(request.getSenderId()), "party.kick_reject");
                        AsyncScheduler.run(() -> Redis.getJedis().publish("party.messaging",partyNotEquals.asJSON()));
                        return;
                    }

                    // The target's metadata is cleared only after the sender's party is found, so
                    // a missing party leaves the target untouched.
                    partyService.getParty(request.getSenderId(), party -> {
                        if (party == null) return;

                        target.sendTranslation("party.you_kicked");
                        target.removeMetadata("party");

                        RedisChatMessage memberRemoved = new RedisChatMessage(Collections.singletonList(request.getSenderId()), "party.member_kicked");
                        AsyncScheduler.run(() -> Redis.getJedis().publish("party.messaging",memberRemoved.asJSON()));

                        party.getMembers().remove(target.getId());

                        // The kicked member's key is deleted no matter which branch follows.
                        AsyncScheduler.run(() -> Redis.getJedis().del(PartyService.getMemberDomain(target.getId())));
                        // Example: a leader with one member kicks that member, leaving a list of
                        // size 1. The party is then dissolved: the remaining keys are deleted in
                        // one pipeline, members are told, and the party is removed. With more
                        // members left, the rest get a quit notice and the party is saved.
                        if (party.getMembers().size() == 1) {
                            AsyncScheduler.run(() -> {
                                // try-with-resources closes the pipeline after sync has sent the
                                // queued deletes.
                                try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                                    party.getMembers().forEach(member -> pipeline.del(PartyService.getMemberDomain(member)));
                                    pipeline.sync();
                                }
                            });
                            partyService.broadcastDelete(party);
                            partyService.deleteParty(party);
                            return;
                        }

                        partyService.broadcastQuit(party, target.getDisplayName());
                        partyService.updateParty(party);
                    });

                } else {
                    RedisChatMessage sessionHasNoParty = new RedisChatMessage(Collections.singletonList(request.getSenderId()), "party.user_not_in", "{player}", target.getDisplayName());
                    AsyncScheduler.run(() -> Redis.getJedis().publish("party.messaging", sessionHasNoParty.asJSON()));
                }
            }
        }, "party.remove_member");


    }

    /**
     * With one argument it returns the subcommands, adding "all" only for players with the
     * party-all permission. For "add" it defers to the default completion. For "remove" it returns
     * null at once and later completes with the names of the sender's party members found online,
     * through event.tabComplete. Other actions get null.
     */
    @Override
    @Nullable
    public Collection<String> tab(CommandEvent event) {
        event.requireSenderPlayer();
        if (event.size() == 1) {
            // The list must be mutable so that "all" can be appended.
            List<String> args = Lists.newArrayList("add", "remove", "accept", "reject", "leave", "list");
            if (event.getSender().hasPermission("drasavel.libs.party-all"))
                args.add("all");
            return args;
        }

        String[] args = event.getArgs();
        Session sender = event.getSession();

        String action = args[0].toLowerCase();
        if (action.equals("add")) return event.defaultTabComplete();
        if (action.equals("remove"))
            partyService.getParty(sender.getId(), party -> {
               if (party == null) return;
                AsyncScheduler.run(() -> {
                    // The lookup runs on AsyncScheduler, and only members present in the returned
                    // map are offered.
                    Map<Integer, OnlinePlayer> players = onlinePlayerService.getPlayers(party.getMembers());
                    event.tabComplete(players.values().stream().map(OnlinePlayer::getName).collect(Collectors.toList()));
                });
            });
        return null;
    }

    /**
     * Known subcommands are matched first. Any other first argument is sent as chat to the
     * sender's party when the sender has one, and otherwise reports an unknown argument. "all"
     * typed without the permission therefore falls through to party chat.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();
        Session sender = event.getSession();
        if (event.size() == 0) {
            sender.sendTranslation("command.help.party");
            return;
        }
        String action = event.arg(0).toLowerCase();

        if (action.equals("leave")) {
            if (sender.hasMetadata("party")) {
                // The metadata is removed before the lookup, so the sender is out of the party
                // even if the party is not found.
                int partyId = sender.removeMetadata("party");
                partyService.getParty(partyId, party -> {
                    if (party == null) {
                        sender.sendTranslation("party.not_found");
                        return;
                    }
                    party.getMembers().remove(sender.getId());
                    // The leaver's own key is deleted whichever branch follows.
                    AsyncScheduler.run(() -> Redis.getJedis().del(PartyService.getMemberDomain(sender.getId())));

                    // если уходит создатель или в группе остаётся один участник, группа удаляется
                    if (party.getLeaderId() == sender.getId() || party.getMembers().size() == 1) {
                        // Reached when the leader leaves or only one member would remain. The
                        // remaining members' keys are deleted in one pipeline, then the party is
                        // announced as deleted and removed.
                        AsyncScheduler.run(() -> {
                            try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                                party.getMembers().forEach(member -> pipeline.del(PartyService.getMemberDomain(member)));
                                pipeline.sync();
                            }
                        });
                        partyService.broadcastDelete(party);
                        partyService.deleteParty(party);
                    } else {
                        // Example: a leader with two members, one of whom leaves, keeps a list of
                        // size 2 and a leader who stays, so the others get a quit notice and the
                        // party is saved.
                        partyService.broadcastQuit(party, sender.getDisplayName());
                        partyService.updateParty(party);
                    }

                    // Sent in both branches, after the party state has been updated.
                    sender.sendTranslation("party.you_leave");
                });
            } else {
                sender.sendTranslation("party.not_in");
            }
            return;
        }

        if (action.equals("list")) {
            if (sender.hasMetadata("party")){
                int partyId = sender.getMetadata("party");
                partyService.getParty(partyId, party -> {
                    if (party == null) {
                        sender.sendTranslation("party.not_found");
                        // Logs the case where a session's metadata names a party that PartyService
                        // no longer has.
                        log.info(String.format("У игрока %s есть метадата party, но самого пати не существует.", sender.getName()));
                        return;
                    }
                    AsyncScheduler.run(() -> {
                        // Display names are fetched on AsyncScheduler; lines follow the order of
                        // entries in the returned map.
                        Map<Integer, String> names = displayNameService.getDisplayNames(party.getMembers());
                        StringBuilder builder = new StringBuilder("\n");

                        // The leader's line gets the translated party.owner suffix in the sender's
                        // language.
                        names.forEach((playerId, displayName) ->
                                builder.append("§a - ")
                                        .append(displayName)
                                        .append(party.getLeaderId() == playerId ?
                                                Message.getTranslation("party.owner", sender.getLang()) : "")
                                        .append('\n'));

                        // The list starts with a newline, so it begins on a new line inside the
                        // party.list message.
                        sender.sendTranslation("party.list", "{party}", builder.toString());
                    });
                });
            } else sender.sendTranslation("party.not_in");
            return;
        }

        if (action.equals("reject")) {
            // Players already in a party cannot reject, and players with no pending_invites map
            // were never invited on this proxy.
            event.requireSize(2);
            if (sender.hasMetadata("party")) {
                sender.sendTranslation("party.you_already_in_party");
                return;
            }
            if (!sender.hasMetadata("pending_invites")) {
                sender.sendTranslation("party.not_invited");
                return;
            }
            event.getPlayerData(event.arg(1), playerData -> AsyncScheduler.run(() -> {
                OnlinePlayer player = onlinePlayerService.getPlayer(playerData.getId());
                if (player == null) {
                    event.getSender().sendMessage("key:error.игрок_не_найден");
                    return;
                }
                Map<String, Long> pendingInvites = sender.getMetadata("pending_invites");
                // remove both looks up and consumes the invite, case-insensitively by the typed
                // name, so even an expired invite is gone after this call.
                Long inviteExpiration = pendingInvites.remove(event.arg(1));
                if (inviteExpiration == null) {
                    AsyncScheduler.run(() -> {
                        String name = displayNameService.getDisplayName(player.getId());
                        event.getSender().sendMessage(Message.getTranslation("party.not_invited_user", event.getSenderLang(), "{player}", name));
                    });
                    return;
                }
                long checkTime = System. currentTimeMillis();
                // Age is now minus the inviter's send time; the invite is valid while under 60000
                // ms. Example: sent at t, a reject at t+59999 is still valid, while at t+60000 it
                // is expired.
                if (!(checkTime - inviteExpiration >= TimeUnit.MINUTES.toMillis(1))) {
                    // приглашение ещё действительно, отвечаем отказом
                    event.getSender().sendMessage("key:party.invite_rejected");
                    // Published on invite-response, where the inviter's proxy clears its sent
                    // invite and tells the inviter.
                    PartyRequestResponse response = new PartyRequestResponse(PartyRequestResponse.ResponceAction.REJECT, player.getId(), sender.getId(), sender.getDisplayName());
                    AsyncScheduler.run(() -> Redis.getJedis().publish("party.invite-response", response.asJSON()));
                } else {
                    String name = displayNameService.getDisplayName(player.getId());
                    event.getSender().sendMessage(Message.getTranslation("party.invite_expired", event.getSenderLang(), "{player}", name));
                }
            }));
            return;
        }

        if (action.equals("accept")) {
            // Same guards as reject: it needs two arguments, the sender must not be in a party,
            // and the sender must have pending invites.
            event.requireSize(2);
            if (sender.hasMetadata("party")) {
                sender.sendTranslation("party.you_already_in_party");
                return;
            }
            if (!sender.hasMetadata("pending_invites")) {
                sender.sendTranslation("party.not_invited");
                return;
            }

            event.getPlayerData(event.arg(1), playerData -> AsyncScheduler.run(() -> {
                OnlinePlayer player = onlinePlayerService.getPlayer(playerData.getId());
                if (player == null) {
                    event.getSender().sendMessage("key:error.игрок_не_найден");
                    return;
                }
                Map<String, Long> pendingInvites = sender.getMetadata("pending_invites");
                Long inviteExpiration = pendingInvites.remove(event.arg(1));
                if (inviteExpiration == null) {
                    AsyncScheduler.run(() -> {
                        String name = displayNameService.getDisplayName(player.getId());
                        event.getSender().sendMessage(Message.getTranslation("party.not_invited_user", event.getSenderLang(), "{player}", name));
                    });
                    return;
                }
                long checkTime = System. currentTimeMillis();
                if (!(checkTime - inviteExpiration >= TimeUnit.MINUTES.toMillis(1))) {
                    // All pending invites are dropped once one is accepted, since the player now
                    // joins a single party.
                    sender.removeMetadata("pending_invites");
                    // приглашение ещё действительно, вступаем в группу
                    sender.sendTranslation("party.invite_accepted");
                    // The joiner's metadata is set to the inviter's id right away. The inviter's
                    // proxy builds or updates the Party object and member keys when it handles the
                    // response.
                    sender.setMetadata("party", player.getId());
                    PartyRequestResponse response = new PartyRequestResponse(PartyRequestResponse.ResponceAction.ACCEPT, player.getId(), sender.getId(), sender.getDisplayName());
                    AsyncScheduler.run(() -> Redis.getJedis().publish("party.invite-response", response.asJSON()));
                } else {
                    AsyncScheduler.run(() -> {
                        String name = displayNameService.getDisplayName(player.getId());
                        event.getSender().sendMessage(Message.getTranslation("party.invite_expired", event.getSenderLang(), "{player}", name));
                    });
                }
            }));
            return;
        }

        if (action.equals("add")) {
            // A sender in a party may invite only as its leader. A sender with no party may invite
            // freely and becomes leader when the first invite is accepted.
            event.requireSize(2);
            if (sender.hasMetadata("party")) {
                int partyId = sender.getMetadata("party");
                if (partyId != sender.getId()) {
                    sender.sendTranslation("party.not_owner");
                    return;
                }
            }

            event.getPlayerData(event.arg(1), playerData -> AsyncScheduler.run(() -> {
                OnlinePlayer player = onlinePlayerService.getPlayer(playerData.getId());
                if (player == null) {
                    event.getSender().sendMessage("key:error.игрок_не_найден");
                    return;
                }
                if (player.getId() == sender.getId()) {
                    event.getSender().sendMessage("key:нельзя_указывать_себя");
                    return;
                }

                // Holds each target's id and the time the last invite to it was sent. The map is
                // created on first use.
                Map<Integer, Long> sentInvites = sender.getMetadata("sent_invites", HashMap::new);
                long checkTime = System. currentTimeMillis();

                // compute keeps at most one active invite per target. Example: an invite at t,
                // repeated at t+30s, reports invite_is_active and keeps t; repeated at t+60s or
                // later, it sends a new request and stores the new time. The returned time is what
                // the map keeps.
                sentInvites.compute(player.getId(), (playerId, time) -> {
                    if (!(time == null || checkTime - time >= TimeUnit.MINUTES.toMillis(1))) {
                        // предыдущее приглашение ещё активно
                        sender.sendTranslation("party.invite_is_active");
                    } else {
                        // A fresh timestamp is taken and carried in the request, so the target's
                        // expiry check measures from this moment.
                        time = System. currentTimeMillis();
                        PartyRequest request = new PartyRequest(player.getId(), sender.getId(), sender.getName(), sender.getDisplayName(), time);
                        // если нет активного приглашения, то шлем запрос
                        Redis.getJedis().publish("party.invite-request", request.asJSON());
                    }
                    return time;
                });

            }));
            return;
        }

        if (action.equals("remove")) {

            if (!sender.hasMetadata("party")) {
                sender.sendTranslation("party.not_in");
                return;
            }

            int partyId = sender.getMetadata("party");
            if (partyId != sender.getId()) {
                event.getSender().sendMessage("key:party.not_owner");
                return;
            }

            event.requireSize(2);

            event.getPlayerData(event.arg(1), playerData -> AsyncScheduler.run(() -> {
                OnlinePlayer player = onlinePlayerService.getPlayer(playerData.getId());
                if (player == null) {
                    event.getSender().sendMessage("key:error.игрок_не_найден");
                    return;
                }
                if (player.getId() == sender.getId()) {
                    event.getSender().sendMessage("key:нельзя_указывать_себя");
                    return;
                }

                // Membership is not checked here; the listener on the target's proxy checks that
                // the target is in the sender's party before removing it.
                PartyRemoveMemberRequest request = new PartyRemoveMemberRequest(sender.getId(), player.getId());
                Redis.getJedis().publish("party.remove_member", request.asJSON());
            }));
            return;
        }


        if (action.equals("all")) {
            // Each party is formatted on AsyncScheduler and sent when its callback runs, after the
            // header line.
            if (sender.hasPermission("drasavel.libs.party-all")) {
                partyService.getAllParties(list -> {
                    sender.getPlayer().sendMessage(new TextComponent("§aParties:\n"));
                    list.forEach(party -> formatParty(party, formatted -> sender.getPlayer().sendMessage(new TextComponent(formatted))));

                });
                return;
            }
        }



        // Fallback party chat: every argument, including the first, is joined with a leading
        // space. For example, "/party hi all" broadcasts " hi all".
        if (sender.hasMetadata("party")) {
            int partyId = sender.getMetadata("party");
            partyService.getParty(partyId, party -> {
               if (party == null) return;
                StringBuilder builder = new StringBuilder();
                for (String s : event.getArgs())
                    builder.append(" ").append(s);

                partyService.broadcastMessage(party, sender.getDisplayName(), builder.toString());
            });
            return;
        }

        event.sendArgumentNotFound();
    }

    /**
     * Builds a block with the leader-id header, the creation time, and one line per member with an
     * [Owner] marker on the leader, plus a trailing blank line. The result is passed to the
     * consumer on the AsyncScheduler task, not on the caller's thread.
     */
    private void formatParty(Party party, Consumer<String> result) {
        AsyncScheduler.run(() -> {
            Map<Integer, String> names = displayNameService.getDisplayNames(party.getMembers());
            StringBuilder builder = new StringBuilder(String.format("§cParty#%s", party.getLeaderId())).append('\n');
            builder.append("§eCreated at: ")
                    .append(format.format(new Date(party.getCreationTime())))
                    .append('\n');

            names.forEach((playerId, displayName) ->
                    builder.append("§a - ")
                            .append(displayName)
                            .append(party.getLeaderId() == playerId ? " §c[Owner]" : "")
                            .append('\n'));
            result.accept(builder.append('\n').toString());
        });
    }
}

/*
 * Lets a player, or a party leader, join a minigame queue, and relays minigame chat messages from
 * Redis to players connected here. The constructor subscribes to "minigame.message.send" once.
 * execute checks party ownership, builds a PlayGameCreateRequest from the arguments and publishes
 * its JSON to "minigame.queue-request". tab offers group names first, then the map names of the
 * chosen group.
 */
package net.drasavel.bungee.service.minigame;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.MessageUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.RedisChatMessage;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Component
public class PlayGameCommand extends BungeeCommand {

    private final MiniGameService miniGameService;

    public PlayGameCommand(MiniGameService miniGameService) {
        super("playgame", null);
        this.miniGameService = miniGameService;

        // Each message names its recipients by session id. Ids with no session on this proxy map
        // to null and are dropped, so only locally connected players get the broadcast.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {

            RedisChatMessage info = RedisChatMessage.fromJSON(message);
            if (info != null) {
                MessageUtils.broadcast(info.getRecipients().stream()
                        .map(Session::getSession)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()),
                        info.getMessageKey(),
                        info.getReplaced());
            }

        }, "minigame.message.send");
    }

    @Nullable
    @Override
    public Collection<String> tab(CommandEvent event) {
        event.requireSenderPlayer();
        // Once a second argument is being typed, maps of the group named in the first argument are
        // offered. An unknown group sends a hint and returns null, so no completions are shown.
        if (event.size() > 1) {
            GameGroup group = miniGameService.getGroup(event.arg(0));
            if (group != null) {
                return miniGameService.getMapNames(group);
            } else {
                event.getSender().sendMessage("key:minigame.provide_group");
                return null;
            }
        }
        return miniGameService.getGameGroupNames();
    }

    @Override
    public void execute(CommandEvent event) {
        event.requireSenderPlayer();

        Session session = event.getSession();

        // The party metadata holds the leader's session id. Any member whose own id differs is
        // refused, so only the leader queues for the whole party.
        if (session.hasMetadata("party")) {
            int partyId = (int) session.getMetadata("party");
            if (partyId != session.getId()) {
                session.sendTranslation("party.not_owner");
                return;
            }
        }

        // The two-argument call leaves the varargs maps as an empty array, so with no map
        // arguments maps is empty rather than null.
        PlayGameCreateRequest request = new PlayGameCreateRequest(session.getId(), null);

        if (event.size() >= 1) {
            // For example, "/playgame minigame_bedwars a b" gives searchGroup "bedwars" and maps
            // ["a", "b"]. A name without the prefix passes through unchanged.
            request.setSearchGroup(StringUtils.removeStart(event.arg(0), "minigame_"));
            if (event.size() > 1) {
                request.setMaps(event.joinArguments(1).split(" "));
            }
        }

        // Publishing runs on AsyncScheduler, so the command thread does not wait on Redis.
        AsyncScheduler.run(() -> Redis.getJedis().publish("minigame.queue-request", request.asJSON()));
    }
}

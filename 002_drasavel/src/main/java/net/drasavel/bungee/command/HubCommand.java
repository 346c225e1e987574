/*
 * Sends a player to a lobby. A player with an active ban in the session's "banned" metadata and no
 * bypass permission is shown the ban cause and the remaining time instead. A player already on a
 * server whose name starts with "hub" has "/serverselector hub_all" relayed to the backend through
 * Redis. Any other player is connected to the server named by serverService.getHub().
 */
package net.drasavel.bungee.command;

import java.util.Collection;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.staff.punishment.PunishmentEntry;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PlayerChatPacket;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HubCommand extends BungeeCommand {
    @Autowired
    private BukkitServerService serverService;

    public HubCommand() {
        super("lobby", null, "hub", "leave");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        // Only players can run this; the session and player used below depend on it.
        event.requireSenderPlayer();

        Session session = event.getSession();

        PunishmentEntry punishmentEntry = (PunishmentEntry) session.getMetadata("banned");
        if (punishmentEntry != null && !punishmentEntry.isEnd() && !session.hasPermission("drasavel.libs.ban.bypass")) {
            // The end time minus now, in milliseconds, is divided by 1000, so a ban ending 90,000
            // ms from now is shown as 90 seconds.
            String expiration = TimeUtils.displaySecond((punishmentEntry.getPunishmentDuration().getTime() - System.currentTimeMillis()) / 1000L, session.getLang());
            event.getSender().sendMessage(Message.getTranslation("вы_забанены", event.getSenderLang(), "%cause%", punishmentEntry.getCause(), "%time%", expiration));
            event.getSender().sendMessage("key:2b2t.тюрьма");
            return;
        }

        ServerInfo serverInfo = PlayerUtils.getServerInfo(event.getPlayer());

        // A null serverInfo sends the player straight to the hub; a server named "hub2", for
        // example, matches the prefix.
        if (serverInfo != null && serverInfo.getName().startsWith("hub")) {
            // The packet carries the session id and targets the Bukkit side; it is serialized and
            // published on PlayerChatPacket.CHANNEL.
            PlayerChatPacket playerChatPacket = new PlayerChatPacket(session.getId(), "/serverselector hub_all", PlayerChatPacket.Direction.BUKKIT);
            AsyncScheduler.run(() -> {
                Redis.getJedis().publish(PlayerChatPacket.CHANNEL, playerChatPacket.serialize());
            });
            return;
        }
        event.getPlayer().connect(BungeeCord.getInstance().getServerInfo(this.serverService.getHub().getName()));
    }
}

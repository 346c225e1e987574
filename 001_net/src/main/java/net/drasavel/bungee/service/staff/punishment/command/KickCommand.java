/*
 * Kicks an online player and records it as a KICK punishment with zero duration. A leading "-s"
 * makes the kick silent only when the sender's session holds the silent node. kick resolves the
 * player and checks online state, the usage limit, canPunish and a server-specific permission.
 * Only then does it call PunishmentService.ban and update the usage count. The arguments after the
 * name become the cause.
 */
package net.drasavel.bungee.service.staff.punishment.command;

import java.util.Collection;
import java.util.Collections;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.staff.punishment.Banned;
import net.drasavel.bungee.service.staff.punishment.PunishmentService;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KickCommand extends BungeeCommand {

    @Autowired private DisplayNameService displayNameService;
    @Autowired private PunishmentService punishmentService;
    @Autowired private OnlinePlayerService onlinePlayerService;
    @Autowired private PlayerService playerService;

    public KickCommand() {
        super("kick", "drasavel.libs.command.kick");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        String[] args = event.getArgs();
        boolean option = false;

        // With "Steve" as the only argument, players are offered; "Steve x" offers the translated
        // reason hint; "-s Steve", "-s" alone and longer "-s" lines offer players.
        if (args[0].equalsIgnoreCase("-s")) {
            option = true;
        }

        if (args.length != 1 && !option) {
            return Collections.singleton(Message.getTranslation("причина", event.getSenderLang()));
        } else if (option && args.length == 2) {
            return event.getGlobalPlayers();
        } else {
            return event.getGlobalPlayers();
        }
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();
        String[] args = event.getArgs();

        // Without the silent node, the arguments stay as they are, so "-s" is then taken as the
        // player name and the kick is broadcast.
        if (args.length > 0 && args[0].equalsIgnoreCase("-s")) {
            if (event.getSession().hasPermission("drasavel.libs.command.kick.silent")) {
                // Drops the flag, so "-s Steve afk" becomes "Steve afk".
                String[] newArgs = new String[args.length - 1];
                System.arraycopy(args, 1, newArgs, 0, args.length - 1);
                kick(sender, newArgs, false, event);
                return;
            }
        }

        kick(sender, args, true, event);
    }

    private void kick(CommandSender sender, String[] args, boolean broadcast, CommandEvent event){
        // For example, "/kick -s" from a sender with the silent node arrives here with no
        // arguments left.
        if (args.length == 0) {
            event.getSender().sendMessage(
                    Message.getTranslation("неправильное_кол_во_аргументов", event.getSenderLang(), "%usage%", "§7/kick [player] <cause>")
            );
            return;
        }

        event.getPlayerData(args[0], playerData -> AsyncScheduler.run(() -> {
            // Only online players can be kicked; an offline name gets a not-found reply.
            OnlinePlayer player = onlinePlayerService.getPlayer(playerData.getId());
            if (player == null) {
                event.getSender().sendMessage("key:error.игрок_не_найден");
                return;
            }

            // Arguments from index 1 are joined into the cause; an empty cause is stored as the
            // fixed "not specified" text.
            String cause = event.joinArguments(1, args);
            boolean haveCause = !cause.equals("");

            String kickedFullName = displayNameService.getDisplayName(player.getId());
            PlayerData kickedBy = getSenderPlayerData(event.getSender());

            punishmentService.isPossible(super.getName(), event.getSession(), result -> {
                if (result) {
                    // A null session, as for console, skips the canPunish check.
                    if(event.getSession() != null)
                        if (!punishmentService.canPunish(event.getSession(), player.getId())) {
                            sender.sendMessage("key:а_ты_не_охуел_дружок");
                            return;
                        }

                    // A player with no known backend server skips this check; a player on the one
                    // specifically named server can be kicked only by a sender with the extra kick
                    // node.
                    if (player.getBukkitServerName() != null) {
                        if (player.getBukkitServerName().equals("2b2t") && !sender.hasPermission("drasavel.libs.kick.2b2t")) {
                            sender.sendMessage("key:кикнуть_с2b2t_нельзя");
                            return;
                        }
                    }

                    // Recorded through the same ban path as timed punishments, with type KICK and
                    // duration 0, and broadcast carries the silent choice.
                    punishmentService.ban(PunishmentType.KICK, new Banned(player.getId()), 0L, kickedBy, haveCause ? cause : "Не указана", broadcast);
                    event.getSender().sendMessage(
                            Message.getTranslation("вы_кикнули_игрока", event.getSenderLang(), "%name%", kickedFullName)
                    );

                    // The usage count is updated only after a completed kick.
                    punishmentService.calculateLimit(super.getName(), event.getSession());
                } else {
                    event.getSender().sendMessage(Message.getTranslation("превышен_лимит_использования", event.getSenderLang(), "%cmd%", super.getName()));
                }
            });
        }));
    }

    /**
     * Players resolve through their session id, and console resolves to player 0, the same mapping
     * BanCommand uses.
     */
    public PlayerData getSenderPlayerData(CommandSender sender) {
        if(sender instanceof ProxiedPlayer) {
            return playerService.getPlayer(Session.getSession((ProxiedPlayer) sender).getId());
        }
        return playerService.getPlayer(0);
    }
}

/*
 * Builds a report of online players grouped first by the Bukkit server they are on and then by
 * their language, and sends it to the sender as one text component. The work runs in a background
 * task that reads all players from OnlinePlayerService and each server's status from
 * BukkitServerService.
 */
package net.drasavel.bungee.command;

import com.google.common.collect.Collections2;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.OnlinePlayerService;
import net.md_5.bungee.api.chat.TextComponent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LangListCommand extends BungeeCommand {
    private final OnlinePlayerService onlinePlayerService;

    @Autowired
    private BukkitServerService serverService;

    public LangListCommand(OnlinePlayerService onlinePlayerService) {
        super("langlist",
                "drasavel.libs.command.langlist");
        this.onlinePlayerService = onlinePlayerService;
    }

    @Override
    public void execute(CommandEvent event) {
        AsyncScheduler.run(() -> {
            Map<Integer, OnlinePlayer> allPlayers = onlinePlayerService.getAllPlayers();
            // The nested groupingBy calls give a map of server name to language to players;
            // because they use default HashMaps, the order of servers and languages in the output
            // is not fixed.
            Map<String, Map<Lang, List<OnlinePlayer>>> byServer = allPlayers.values().stream().collect(
                    Collectors.groupingBy(OnlinePlayer::getBukkitServerName,
                            Collectors.groupingBy(onlinePlayer -> onlinePlayer.getPlayerData().getLang())));

            StringBuilder builder = new StringBuilder("§eLangList map:\n");
            byServer.forEach((typeName, map) -> {
                builder.append("§a").append(typeName);
                // The count in parentheses comes from the status's online-name list, not from the
                // grouped players, so the two numbers can differ. A null status prints "Server
                // offline." and skips that server's language lines.
                BukkitServerStatus status = serverService.getStatus(typeName);
                if(status != null) {
                    builder.append(" ").append(String.format("§c(%d):", status.getOnlineNames().size())).append('\n');
                    map.forEach((lang, players) -> {
                        // Names are sorted case-insensitively within each language, so players bob
                        // and Alice print as "(2): §fAlice, bob".
                        players.sort(Comparator.comparing(OnlinePlayer::getName, String.CASE_INSENSITIVE_ORDER));
                        builder.append(String.format("- §e%s(%d): §f%s\n", lang.name(), players.size(), String.join(", ", Collections2.transform(players, OnlinePlayer::getName))));
                    });
                } else {
                    builder.append("§cServer offline.\n");
                }
            });
            event.getSender().sendMessage(new TextComponent(builder.toString()));
        });
    }
}

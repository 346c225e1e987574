/*
 * Prints a per-server player list for each Bukkit server known to BukkitServerService, using the
 * proxy's "command_list" translation, then a total across all of them. serverService is
 * field-injected, so execute relies on Spring having wired it.
 */
package net.drasavel.bungee.command;

import java.util.Collections;
import java.util.List;

import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;
import net.md_5.bungee.Util;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GGListCommand extends Command {

    @Autowired
    private BukkitServerService serverService;

    public GGListCommand() {
        super("gglist", "bungeecord.command.list");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        int globalOnline = 0;
        for (BukkitServer bukkitServer : serverService.getServers()) {
            BukkitServerStatus status = serverService.getStatus(bukkitServer.getName());

            // A null status is shown as zero players with a red offline label instead of names.
            // The names are sorted in place, case-insensitively, before being formatted with
            // reset-coloured commas.
            List<String> names = status == null ? Collections.emptyList() : status.getOnlineNames();
            // globalOnline sums the name counts of all servers, with offline ones adding 0.
            globalOnline += names.size();
            names.sort(String.CASE_INSENSITIVE_ORDER);
            sender.sendMessage(ProxyServer.getInstance().getTranslation("command_list",
                    bukkitServer.getName(), names.size(), status == null ? "§cServer offline" : Util.format(names, ChatColor.RESET + ", ")));
        }
        sender.sendMessage("§aОнлайн со всех банг: §b" + globalOnline);
    }
}

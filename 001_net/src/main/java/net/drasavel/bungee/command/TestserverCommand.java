/*
 * Lets a permitted sender point the proxy's server entry named by SERVER_NAME at a new host and
 * port. execute takes one argument, which is either an alias for a fixed address or a host and
 * port parsed by getIp. It first moves every player on that server to their listener's fallback
 * server. It then replaces the entry in the proxy server map with a new one that keeps the old
 * MOTD.
 */
package net.drasavel.bungee.command;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.core.api.Message;
import net.md_5.bungee.BungeeServerInfo;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;

import org.springframework.stereotype.Component;

@Component
public class TestserverCommand extends BungeeCommand {

    /**
     * Captured once when the bean is created; execute edits this map directly with remove and put.
     */
    private final Map<String, ServerInfo> servers = ProxyServer.getInstance().getServers();
    private final String SERVER_NAME = "pre_release";
    private final List<String> SERVER_ALIASES = Arrays.asList("default", "def");

    public TestserverCommand() {
        super("testserver", "drasavel.libsbungee.command.testserver");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        event.getSender().sendMessage("key:подсказка_введите_текст");
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();
        String[] args = event.getArgs();

        if (args.length != 1) {
            sender.sendMessage("/testserver IP");
            return;
        }

        // Either alias, matched case-insensitively, stands for one fixed host and port; any other
        // argument is parsed as typed, and getIp yields null for input it rejects.
        InetSocketAddress ip = SERVER_ALIASES.contains(args[0].toLowerCase()) ? getIp("testserver.example:20900"): getIp(args[0]);
        if (ip == null) {
            sender.sendMessage(Message.getTranslation("не.правильный.ip", event.getSenderLang(), "{ip}", args[0]));
            return;
        }

        // Move everyone off the test server to their fallback before replacing its address
        ServerInfo info = ProxyServer.getInstance().getServerInfo(SERVER_NAME);
        // Each player's fallback server name comes from their listener and is looked up in the
        // same map, before the entry for SERVER_NAME is replaced.
        info.getPlayers().forEach(players -> players.connect(servers.get(players.getPendingConnection().getListener().getFallbackServer())));
        servers.remove(SERVER_NAME);
        // The replacement entry copies the previous entry's MOTD, so only the address changes.
        servers.put(SERVER_NAME, new BungeeServerInfo(SERVER_NAME, ip, info.getMotd(), false));
        sender.sendMessage(Message.getTranslation("установлен.ip.адресс", event.getSenderLang(), "{ip}", args[0]));
    }

    private InetSocketAddress getIp(String input) {
        if (!input.contains(":") || !input.contains("."))
            return null;
        String[] parts = input.split(":");
        try {
            return new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}

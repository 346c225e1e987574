/*
 * Hands the shared services to CommandEvent at startup and, as a proxy listener, reshapes chat
 * commands and tab completion. A namespace prefix such as "/plugin:" is stripped from chat
 * commands. For a tab request on a bare command name, the suggestions are saved on the session
 * under "last_tab" and the live list is cleared. When the response returns, entries ending in "§§"
 * are dropped, and proxy commands that match the saved prefix and that the player may use are
 * added without duplicates. On post-login each player's channel also gets a TabCompleteHook.
 */
package net.drasavel.bungee.service.command;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.ignore.IgnoreService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.PlayerService;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.event.TabCompleteResponseEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.netty.ChannelWrapper;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommandService implements InitializingBean, Listener {
    /**
     * Matches a leading slash and non-space characters up to the first colon, so "/plugin:give"
     * becomes "/give".
     */
    private final Pattern pattern = Pattern.compile("^/\\S*:");

    @Autowired
    private PlayerService playerService;
    @Autowired
    private IgnoreService ignoreService;
    @Autowired
    private DisplayNameService displayNameService;
    @Autowired
    private BukkitServerService serverService;

    /**
     * The static setters make these services reachable from every CommandEvent; they run after
     * injection, so any command run later sees them set.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        CommandEvent.setIgnoreService(ignoreService);
        CommandEvent.setDisplayNameService(displayNameService);
        CommandEvent.setPlayerService(playerService);
        CommandEvent.setServerService(serverService);
    }

    @EventHandler
    public void preLogin(PostLoginEvent event) {
        ChannelWrapper channel = PlayerUtils.getChannel(event.getPlayer().getPendingConnection());
        TabCompleteHook hook = new TabCompleteHook(Session.getSession(event.getPlayer()));
        // Inserted right after "packet-decoder" so the hook receives decoded packet wrappers.
        channel.getHandle().pipeline().addAfter("packet-decoder", "hook-tab-complete", hook);
    }

    /**
     * Priority -128 is below EventPriority.LOWEST, so the prefix is stripped before other chat
     * handlers see the message; plain chat does not match the anchored pattern and stays
     * unchanged.
     */
    @EventHandler(priority = -128)
    public void on(ChatEvent event) {
        event.setMessage(pattern.matcher(event.getMessage()).replaceFirst("/"));
    }

    @EventHandler(priority = 117)
    public void onTabCompleteEvent(TabCompleteEvent event) {
        String cursor = event.getCursor();
        // Only a bare command name is handled: text starting with "/" with no space, e.g. "/gi"
        // but not "/give Steve".
        if (!cursor.isEmpty() &&
                cursor.charAt(0) == '/' &&
                !cursor.contains(" ") &&
                event.getSender() instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) event.getSender();
            Session session = Session.getSession(player);
            List<String> suggestions = event.getSuggestions();
            // A copy is stored because the live list is cleared on the next line.
            session.setMetadata("last_tab",
                    new TabCompleteData(event.getCursor(), new ArrayList<>(suggestions)));
            // With no suggestions the proxy does not answer itself, so the request goes on to the
            // server and its reply reaches onTabCompleteResponseEvent.
            suggestions.clear();
        }
    }

    @EventHandler
    public void onTabCompleteResponseEvent(TabCompleteResponseEvent event) {
        if (event.getReceiver() instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) event.getReceiver();
            Session session = Session.getSession(player);

            // Filtering happens for every player response, even when no saved data exists.
            event.getSuggestions().removeIf(s -> s.endsWith("§§"));

            if (session != null) {
                // Removing the entry consumes it, so a later response without a new saved request
                // adds no proxy commands.
                TabCompleteData tabEvent = session.removeMetadata("last_tab", TabCompleteData.class);
                if (tabEvent != null) {
                    // Lower-cased and without the slash, e.g. "/GI" gives "gi", which
                    // prefix-matches command keys such as "give".
                    String name = tabEvent.getCursor().toLowerCase().substring(1);
                    List<String> suggestions = event.getSuggestions();
                    BungeeUtils.getCommandMap().entrySet().stream()
                            .filter(command -> command.getKey().startsWith(name))
                            .filter(command -> {
                                String perm;
                                if (command.getValue() instanceof BungeeCommand) {
                                    perm = ((BungeeCommand) command.getValue()).getCustomPermission();
                                } else {
                                    perm = command.getValue().getPermission();
                                }
                                // Commands with no permission are shown to everyone; for a
                                // BungeeCommand its custom permission is checked in place of the
                                // standard one.
                                return perm == null || player.hasPermission(perm);
                            })
                            .forEach(command -> suggestions.add("/" + command.getKey()));

                    // LinkedHashSet drops duplicates and keeps first-seen order, so a command
                    // suggested by both the server and the proxy appears once.
                    LinkedHashSet<String> filter = new LinkedHashSet<>(suggestions);
                    suggestions.clear();
                    suggestions.addAll(filter);
                }
            }
        }
    }
}

// Test of the stand-in for the BungeeCord proxy (stubs/): a player joins, runs a proxy command and leaves, and the
// real PluginManager sees the events a real proxy fires, in order.
package net.md_5.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StandInProxyTest {

    /** Records the events it sees; public, as the event bus calls its methods by reflection. */
    public static class Recorder implements Listener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @EventHandler
        public void on(PreLoginEvent e) {
            events.add("PreLogin " + e.getConnection().getName());
        }

        @EventHandler
        public void on(LoginEvent e) {
            events.add("Login " + e.getConnection().getAddress().getHostString());
        }

        @EventHandler
        public void on(PostLoginEvent e) {
            events.add("PostLogin " + e.getPlayer().getName());
        }

        @EventHandler
        public void on(ServerConnectEvent e) {
            events.add("ServerConnect " + e.getTarget().getName() + " " + e.getReason());
        }

        @EventHandler
        public void on(ServerConnectedEvent e) {
            events.add("ServerConnected " + e.getServer().getInfo().getName());
        }

        @EventHandler
        public void on(ServerSwitchEvent e) {
            events.add("ServerSwitch " + e.getFrom());
        }

        @EventHandler
        public void on(ChatEvent e) {
            events.add("Chat " + e.getMessage());
        }

        @EventHandler
        public void on(PlayerDisconnectEvent e) {
            events.add("PlayerDisconnect " + e.getPlayer().getName());
        }
    }

    @Test
    void joinCommandQuitFireTheEventsOfARealProxyInOrder(@TempDir Path dir) {
        BungeeCord bungee = new BungeeCord(dir.toFile());
        bungee.install();
        Recorder recorder = new Recorder();
        bungee.getPluginManager().registerListener(null, recorder);
        bungee.getPluginManager().registerCommand(null, new Command("hello") {
            @Override
            public void execute(CommandSender sender, String[] args) {
                sender.sendMessage("Hello, " + sender.getName() + "!");
            }
        });

        bungee.handleLine("!join Alice 10.0.0.5");
        bungee.handleLine("!chat Alice /hello");
        bungee.handleLine("!quit Alice");
        bungee.stop();

        assertEquals(List.of("PreLogin Alice", "Login 10.0.0.5", "PostLogin Alice", "ServerConnect lobby JOIN_PROXY",
                "ServerConnected lobby", "ServerSwitch null", "Chat /hello", "PlayerDisconnect Alice"), recorder.events);
        assertTrue(bungee.output.contains("[join Alice] connected to lobby"), bungee.output::toString);
        assertTrue(bungee.output.contains("[to Alice] \u00a7fHello, Alice!"), bungee.output::toString);
        assertNull(bungee.getPlayer("alice"));
        assertTrue(dir.resolve("config.yml").toFile().isFile());
    }
}

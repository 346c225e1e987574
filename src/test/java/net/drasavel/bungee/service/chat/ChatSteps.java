package net.drasavel.bungee.service.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.drasavel.ProxyHarness;

/**
 * Steps of the chat tests on the running plugin: players who joined and logged in, rights, waiting for output
 * lines with colour codes removed.
 */
final class ChatSteps {
    /**
     * One proxy is shared by every chat test class, so players and rights stay between tests.
     */
    static final ProxyHarness proxy = ProxyHarness.shared();
    private static final Pattern COLOR = Pattern.compile("§.");
    private static final AtomicInteger lastIp = new AtomicInteger();
    private static final Map<String, String> ips = new ConcurrentHashMap<>();

    /** Joins a new player (an address of its own) and registers it: returns when the player is in the lobby */
    static void join(String name) {
        // A name joined again keeps its first address.
        proxy.register(name, ips.computeIfAbsent(name, n -> "10.77.0." + lastIp.incrementAndGet()));
    }

    /** The player leaves and comes back from the same address (logged in again by the session) */
    static void rejoin(String name) {
        // Coming back from the same address lets the session log the player in without
        // registering.
        proxy.quit(name);
        int mark = proxy.mark();
        proxy.send("!join " + name + " " + ips.get(name));
        proxy.await(mark, "\\[join " + name + "\\] connected to hub");
    }

    static void joinAll(String... names) {
        for (String name : names) {
            join(name);
        }
    }

    /** Gives a player rights through the permission tables and a reload of the permission service */
    static void grant(String name, String... permissions) {
        for (String permission : permissions) {
            // INSERT IGNORE leaves an existing permission row; the second insert links the player
            // by name.
            proxy.sql("INSERT IGNORE INTO permissions(name) VALUES (?)", permission);
            proxy.sql("INSERT INTO player_permissions(player_id, permission_id) SELECT p.id, r.id FROM players p, permissions r"
                    + " WHERE p.name = ? AND r.name = ?", name, permission);
        }
        send("bservice reload defaultPermissionService", "Модуль перезагружен");
        ProxyHarness.sleep(2000); // the players' rights are reloaded in the background
    }

    /** Types a line and waits for a line after it (colours removed) matching the expression */
    static String send(String line, String regex) {
        // The mark is taken before sending so that a quick reply is not missed.
        int mark = proxy.mark();
        proxy.send(line);
        return await(mark, regex);
    }

    /** A player's line and a line it brings */
    static String chat(String name, String text, String regex) {
        return await(type(name, text), regex);
    }

    /** Types a player's line, returns the mark before it; a command waits first (ProxyHarness.chat) */
    static int type(String name, String text) {
        // Commands go through ProxyHarness.chat, which waits first; plain text is sent as !chat.
        if (text.startsWith("/")) {
            return proxy.chat(name, text);
        }
        int mark = proxy.mark();
        proxy.send("!chat " + name + " " + text);
        return mark;
    }

    /**
     * Polls every 100 ms for up to 20 s the colour-stripped lines after the mark and returns the
     * first that matches; find() lets the expression match part of a line.
     */
    static String await(int mark, String regex) {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            for (String line : text(mark)) {
                if (pattern.matcher(line).find()) {
                    return line;
                }
            }
            ProxyHarness.sleep(100);
        }
        // fail always throws; the return only satisfies the String type.
        return fail("No line /" + regex + "/ in:\n" + String.join("\n", text(mark)));
    }

    /** Asserts that in the given time no line after the mark matches */
    static void absent(int mark, String regex, long millis) {
        // Waits the whole time before checking; comparing with an empty list shows any offending
        // lines.
        ProxyHarness.sleep(millis);
        Pattern pattern = Pattern.compile(regex);
        assertEquals(List.of(), text(mark).stream().filter(line -> pattern.matcher(line).find()).collect(Collectors.toList()));
    }

    static List<String> text(int mark) {
        // Removes § together with the character after it.
        return proxy.linesSince(mark).stream().map(line -> COLOR.matcher(line).replaceAll("")).collect(Collectors.toList());
    }


    private ChatSteps() {
    }
}

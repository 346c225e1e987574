/*
 * Tests CommandEvent's argument and time parsing against a console sender stub that records each
 * message sent to it. A static MessageService stub returns keys unchanged so messages need no
 * translation data. Each check expects a bad value to throw CommandException and to leave exactly
 * one message for the sender.
 */
package net.drasavel.bungee.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.MessageService;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandEventTest {
    /**
     * JUnit makes a new instance per test method by default, so each test starts with an empty
     * list.
     */
    private final List<String> sent = new ArrayList<>();

    @BeforeAll
    static void messages() {
        // Message keeps the service statically, so it is set once for the whole class before any
        // test.
        Message.setMessageService(new MessageService() {
            @Override
            public String getTranslationOrDefault(String key, Lang lang, String defaultValue) {
                return key;
            }

            @Override
            public boolean containsKey(String key) {
                return true;
            }

            @Override
            public String executeMBL(String mbl, Lang lang) {
                return mbl;
            }
        });
    }

    private CommandEvent event(String... args) {
        // A no-op command that only gives CommandEvent a command to hold.
        BungeeCommand command = new BungeeCommand("test", null) {
            @Override
            public void execute(CommandEvent event) {
            }
        };
        // The stub sender allows every permission and records every kind of message as a string.
        return new CommandEvent(command, args, new CommandSender() {
            public String getName() { return "CONSOLE"; }
            public void sendMessage(String message) { sent.add(message); }
            public void sendMessages(String... messages) { Collections.addAll(sent, messages); }
            // Components are turned into legacy text so all overloads land in the same list.
            public void sendMessage(BaseComponent... message) { sent.add(TextComponent.toLegacyText(message)); }
            public void sendMessage(BaseComponent message) { sent.add(message.toLegacyText()); }
            public Collection<String> getGroups() { return Collections.emptyList(); }
            public void addGroups(String... groups) { }
            public void removeGroups(String... groups) { }
            public boolean hasPermission(String permission) { return true; }
            public void setPermission(String permission, boolean value) { }
            public Collection<String> getPermissions() { return Collections.emptyList(); }
        });
    }

    @Test
    void timeIsParsedFromUnitsAndBadTimeStopsTheCommand() {
        CommandEvent event = event();
        // 1d12h30m adds 86,400,000 + 43,200,000 + 1,800,000 = 131,400,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(1) + TimeUnit.HOURS.toMillis(12) + TimeUnit.MINUTES.toMillis(30),
                event.parseTime("1d12h30m"));
        assertEquals(TimeUnit.SECONDS.toMillis(90), event.parseTime("90s"));

        // A number with no unit, a unit with no number, an unknown unit and a trailing number with
        // no unit.
        for (String bad : new String[]{"12", "d", "5x", "1d2"}) {
            assertThrows(CommandException.class, () -> event.parseTime(bad), bad);
        }
        // Four bad values and four messages: each failure reports to the sender once.
        assertEquals(4, sent.size(), "each bad value is reported to the sender");
    }

    @Test
    void argumentsAreCheckedAndJoined() {
        CommandEvent event = event("ban", "Alice", "за", "читы");
        event.requireSize(4);
        // From index 2 to the end, joined with spaces.
        assertEquals("за читы", event.joinArguments(2));
        // The end index is exclusive: indices 1 and 2 give "Alice за".
        assertEquals("Alice за", event.joinArguments(1, 3));
        // The test expects the argument match to ignore case.
        assertEquals(true, event.has(0, "BAN"));
        assertEquals(12, event.parseInt("12"));

        assertThrows(CommandException.class, () -> event.requireSize(5));
        assertThrows(CommandException.class, () -> event.parseInt("много"));
        assertThrows(CommandException.class, () -> event.parseBoolean("yes"));
        // The console stub is not a player, so requiring a player fails.
        assertThrows(CommandException.class, event::requireSenderPlayer);
        // Four failed checks above, four messages.
        assertEquals(4, sent.size());
    }
}

package net.drasavel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The program starts as a user starts it and the plugin's parts are joined to the proxy
 */
class StartIT {

    @Test
    void pluginEnablesAndItsCommandsAndListenersAnswer() {
        ProxyHarness proxy = ProxyHarness.shared();
        assertTrue(proxy.isAlive());
        // the search starts at 0, the log's beginning, because the context and the command were
        // logged at startup, before any test could take a mark
        proxy.await(0, "Контекст создан");
        proxy.await(0, "Зарегистрирована команда /bservice");

        // a console line reaches a plugin command
        proxy.sendAndAwait("bservice list", "\\[console\\].*");

        // a player line reaches the plugin's listeners: a new player is held on the auth server and asked to register
        int mark = proxy.mark();
        // awaiting from the mark keeps a join line logged by an earlier test from satisfying the
        // wait
        proxy.send("!join Alisa 10.1.2.3");
        proxy.await(mark, "\\[join Alisa\\] connected to auth-1");
        proxy.await(mark, "\\[to Alisa\\] .*/register");
    }

    @Test
    void anErrorThePluginLogsIsCountedIntoServerExceptions() {
        ProxyHarness proxy = ProxyHarness.shared();
        proxy.register("Lobzik", "10.1.2.4");
        proxy.register("Milka", "10.1.2.5");
        // the valentine's mail comes from the player id 1946314, who is not in the database: the new-mail notice throws
        proxy.await(proxy.chat("Lobzik", "/kiss Milka"), "\\[SEVERE\\] ");
        // the appender reached the proxy's log through SpigotLoggerForBungee; the errors are sent each minute
        proxy.await(proxy.mark(), "Исключения были отправлены в базу", 75_000);
        assertTrue(proxy.count("SELECT COUNT(*) FROM server_exceptions s JOIN exceptions e ON e.id = s.exception_id"
                + " WHERE e.class_name = 'java.lang.NullPointerException' AND e.stack_trace LIKE '%MailService%'") > 0);
    }
}

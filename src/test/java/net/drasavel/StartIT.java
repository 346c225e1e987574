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
        proxy.await(0, "Контекст создан");
        proxy.await(0, "Зарегистрирована команда /bservice");

        // a console line reaches a plugin command
        proxy.sendAndAwait("bservice list", "\\[console\\].*");

        // a player line reaches the plugin's listeners: a new player is held on the auth server and asked to register
        int mark = proxy.mark();
        proxy.send("!join Alisa 10.1.2.3");
        proxy.await(mark, "\\[join Alisa\\] connected to auth-1");
        proxy.await(mark, "\\[to Alisa\\] .*/register");
    }
}

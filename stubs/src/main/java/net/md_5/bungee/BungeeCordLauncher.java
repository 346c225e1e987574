// Stand-in for the BungeeCord proxy class net.md_5.bungee.BungeeCordLauncher (not the real proxy), written for this
// project: starts the stand-in proxy in the working directory (config.yml, plugins/) and reads console lines from
// standard input until EOF or "end".
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;

public final class BungeeCordLauncher {
    private BungeeCordLauncher() {
    }

    /**
     * args is ignored in this stub; the real launcher parses command-line options from it.
     */
    public static void main(String[] args) throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new BungeeCord.ShortLogHandler());

        BungeeCord bungee = new BungeeCord();
        bungee.setExitAction(() -> System.exit(0));
        ProxyServer.setInstance(bungee);
        bungee.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (bungee.isRunning() && (line = in.readLine()) != null) {
            bungee.handleLine(line);
        }
        bungee.stop();
        System.exit(0);
    }
}

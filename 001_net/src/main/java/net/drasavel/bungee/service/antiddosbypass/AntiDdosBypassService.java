/*
 * Keeps a kernel ipset of recently seen player IPv4 addresses so those players can pass a packet
 * filter. When enabled on a Unix-like host, a background task writes an ipset restore script from
 * the players table, filling a temporary set and swapping it into the live one, and records each
 * loaded address in an in-memory cache. Later logins whose address is not in the cache are added
 * to the live set one at a time. A daily scheduled check calls reload when the last load is at
 * least four hours old.
 */
package net.drasavel.bungee.service.antiddosbypass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.SessionPostAuthorizationEvent;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.jooq.Record;
import org.jooq.Result;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AntiDdosBypassService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(AntiDdosBypassService.class.getName());
    /**
     * Addresses already written to the ipset; it is filled by the background task and read by the
     * login handler, hence the concurrent set.
     */
    private final Set<String> cache = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private LocalDateTime lastRestart;
    private boolean enable;

    @Override
    public String getConfigName() {
        return "antiddos-bypass";
    }

    @PostConstruct
    @Override
    public void afterConfigReload() {
        // Cleared first so a disabled config or unsupported OS also turns the login handler off.
        enable = false;

        String os = System.getProperty("os.name");
        if(!getConfig().getOrSet("enable", false)) {
            return;
        }

        if(!isUnix(os)) {
            log.warning("Работа модуля не поддерживается на этой OS: " + os);
            return;
        }
        enable = true;

        // Emptied before the reload so the cache matches the set about to be rebuilt.
        cache.clear();

        AsyncScheduler.run(() -> {
            File ipset = new File(getPlatform().getPluginDirectory(), "ipsetDB");
            try {
                ipset.createNewFile();
                FileWriter writer = new FileWriter(ipset);
                writer.write("create anti_ddos_bypass_ips_temp iphash maxelem 524288 -exist\n");
                writer.write("flush anti_ddos_bypass_ips_temp\n");
                // Only IPs of players online within the last seven days are loaded; DISTINCT keeps
                // shared addresses from being added twice.
                Result<Record> fetch = SQL.getJooq().fetch("SELECT DISTINCT last_ip FROM players WHERE last_online > NOW() - INTERVAL 7 DAY");
                log.info("Скачали " + fetch.size() + " айпи игроков, добавляем их в ipset...");
                fetch.forEach(record -> {
                    String last_ip = record.get("last_ip", String.class);
                    // Invalid or non-IPv4 values are skipped in both the script and the cache.
                    if (isValidIpv4(last_ip)) {
                        try {
                            writer.write("add anti_ddos_bypass_ips_temp " + last_ip + "\n");
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        cache.add(last_ip);
                    }
                });
                writer.write("create anti_ddos_bypass_ips iphash maxelem 524288 -exist\n");
                // The new set is built under a temporary name and swapped in, so the live set is
                // replaced in one step without an empty window; the temporary name then holds the
                // old contents and is destroyed.
                writer.write("swap anti_ddos_bypass_ips anti_ddos_bypass_ips_temp\n");
                writer.write("destroy anti_ddos_bypass_ips_temp");
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            runCommand("sudo ipset restore -file " + ipset.getPath());
        });

        // Set as soon as the load task is queued, not when it finishes.
        lastRestart = LocalDateTime.now();
    }

    @Scheduled(cron = "0 0 4 * * ?")
    private void restart() {
        // With the 04:00 trigger, a load started at 01:00 is three hours old and skipped; one from
        // the previous day passes.
        if(Duration.between(lastRestart, LocalDateTime.now()).toHours() >= 4) {
            reload();
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void on(SessionPostAuthorizationEvent event) {
        if(!enable) {
            return;
        }

        String ip = PlayerUtils.getIp(event.getConnection());

        if(!cache.contains(ip)) {
            log.info("Айпи " + ip + " игрока " + event.getConnection().getName() + " не было в кеше, добавляем его в ipset...");
            // Cached before the async command runs, so repeated logins from the same address queue
            // only one add.
            cache.add(ip);
            AsyncScheduler.run(() -> {
                runCommand("sudo ipset -A anti_ddos_bypass_ips " + ip);
            });
        }
    }

    private void runCommand(String command) {
        try {
            log.info("Выполняем команду: " + command);
            Process process = Runtime.getRuntime().exec(command);
            // Waits for the process to exit before reading, so only the standard output it
            // produced is logged.
            process.waitFor();
            printCommandOutput(process);
            process.destroy();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }


    private void printCommandOutput(Process process) throws IOException {
        BufferedReader buf = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder output = new StringBuilder();
        String line;
        while ((line = buf.readLine()) != null) {
            output.append(line).append("\n");
        }
        log.info(output.toString());
    }

    private boolean isUnix(String osBySystem) {
        return osBySystem.contains("nix") ||
                osBySystem.contains("nux") ||
                osBySystem.indexOf("aix") > 0;
    }

    /**
     * Example: "10.0.0.1." splits into four parts because split drops the trailing empty string,
     * so the endsWith check rejects it; "1.2.3" has three parts and "1.2.a.4" throws, both giving
     * false.
     */
    public static boolean isValidIpv4(String ip) {
        try {
            if ( ip == null || ip.isEmpty() ) {
                return false;
            }
            String[] parts = ip.split( "\\." );
            if ( parts.length != 4 ) {
                return false;
            }
            for ( String s : parts ) {
                int i = Integer.parseInt( s );
                if ( (i < 0) || (i > 255) ) {
                    return false;
                }
            }
            if ( ip.endsWith(".") ) {
                return false;
            }
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

}

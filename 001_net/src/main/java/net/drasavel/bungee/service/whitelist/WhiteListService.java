/*
 * Keeps a whitelist of player names in this service's config and, while the whitelist is enabled,
 * refuses logins from names not on it. State is loaded by onEnable, both at bean construction and
 * after every config reload. The mutators update the in-memory fields and save to config straight
 * away. The enabled flag is mirrored into MotdService.isMaintenance on every load and toggle. As a
 * Listener, the service cancels AsyncSessionLoginEvent for unlisted names and gives a translated
 * reason.
 */
package net.drasavel.bungee.service.whitelist;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.api.AsyncSessionLoginEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.motd.MotdService;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Message;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.springframework.stereotype.Service;

@Service
public class WhiteListService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(WhiteListService.class.getName());
    private final MotdService motdService;
    private boolean whiteListEnable = false;
    private String cause;
    /**
     * Starts empty and serves as the default passed to getOrSet on load.
     */
    private List<String> whiteListPlayerNames = new ArrayList<>();

    public WhiteListService(MotdService motdService) {
        this.motdService = motdService;
    }

    @Override
    public void afterConfigReload() {
        onEnable();
    }

    @PostConstruct
    public void onEnable() {
        Config config = getConfig();
        whiteListEnable = config.getOrSet("enable", false);
        whiteListPlayerNames = getConfig().getOrSet("whitelisted-players", whiteListPlayerNames);
        // cause is a translation key, resolved per player language when kicking or refusing a
        // login.
        cause = config.getOrSet("cause-key", "техработы");
        // Clears any whitelist-groups entry from the saved config whenever one is present.
        if (config.contains("whitelist-groups")) {
            config.setAndSave("whitelist-groups", null);
        }

        motdService.isMaintenance = whiteListEnable;

        // Enabling also disconnects players who are already online and not listed, not only those
        // who log in later.
        if (whiteListEnable) {
            BungeeCord.getInstance().getPlayers().forEach(player -> {
                if (!playerCanConnect(player.getName())) {
                    player.disconnect(new TextComponent(Message.getTranslation(cause, Session.getSession(player).getLang())));
                }
            });
        }

        log.info("Загружено " + whiteListPlayerNames.size() + " игроков.");
    }

    private boolean playerCanConnect(String name) {
        // Matches names exactly as stored, through List.contains.
        return whiteListPlayerNames.contains(name);
    }

    void setWhiteListEnable(Boolean enable) {
        this.whiteListEnable = enable;
        motdService.isMaintenance = enable;
        getConfig().setAndSave("enable", enable);
    }

    void addToWhiteList(String player) {
        // No duplicate check is made, so adding a name twice stores it twice. List.remove below
        // drops only the first copy.
        whiteListPlayerNames.add(player);
        getConfig().setAndSave("whitelisted-players", whiteListPlayerNames);
    }

    void removeFromWhiteList(String player) {
        whiteListPlayerNames.remove(player);
        getConfig().setAndSave("whitelisted-players", whiteListPlayerNames);
    }

    Boolean isWhiteListEnabled() {
        return whiteListEnable;
    }

    /**
     * Runs at LOW priority. It returns early on events that are already cancelled, so an earlier
     * cancel reason is not overwritten.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void on(AsyncSessionLoginEvent event) {
        if (event.isCancelled()) {
            return;
        }

        if (whiteListEnable && !playerCanConnect(event.getSession().getName())) {
            event.setCancelled(true);
            event.setCancelReason(new TextComponent(Message.getTranslation(cause, event.getSession().getLang())));
        }
    }

}

// Stand-in for the BungeeCord proxy class net.md_5.bungee.conf.Configuration (not the real proxy), written for
// this project: the proxy settings read from config.yml through a ConfigurationAdapter.
package net.md_5.bungee.conf;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;

public class Configuration implements ProxyConfig {
    private int timeout = 30000;
    private String uuid = UUID.randomUUID().toString();
    private Collection<ListenerInfo> listeners = Collections.emptyList();
    private Map<String, ServerInfo> servers = Collections.synchronizedMap(new LinkedHashMap<>());
    private boolean onlineMode;
    private boolean logCommands;
    private int remotePingCache = -1;
    private int playerLimit = -1;
    private Collection<String> disabledCommands = new HashSet<>();
    private int serverConnectTimeout = 5000;
    private int remotePingTimeout = 5000;
    private int throttle = 4000;
    private boolean ipForward;
    /** Not final: a plugin sets it by reflection. */
    private Favicon favicon;

    /**
     * Takes the adapter and icon file as arguments, whereas the real proxy's load() takes none and
     * finds them itself. An empty listener list throws IllegalStateException here; the real proxy
     * throws IllegalArgumentException.
     */
    public void load(ConfigurationAdapter adapter, File icon) {
        adapter.load();
        listeners = adapter.getListeners();
        if (listeners.isEmpty()) {
            throw new IllegalStateException("config.yml has no listeners");
        }
        servers = Collections.synchronizedMap(new LinkedHashMap<>(adapter.getServers()));
        timeout = adapter.getInt("timeout", timeout);
        uuid = adapter.getString("stats", uuid);
        // An absent key gives false here, whereas the real proxy defaults online mode to true.
        onlineMode = adapter.getBoolean("online_mode", false);
        logCommands = adapter.getBoolean("log_commands", false);
        remotePingCache = adapter.getInt("remote_ping_cache", remotePingCache);
        playerLimit = adapter.getInt("player_limit", playerLimit);
        serverConnectTimeout = adapter.getInt("server_connect_timeout", serverConnectTimeout);
        remotePingTimeout = adapter.getInt("remote_ping_timeout", remotePingTimeout);
        throttle = adapter.getInt("connection_throttle", throttle);
        ipForward = adapter.getBoolean("ip_forward", false);
        disabledCommands = new HashSet<>();
        for (Object command : adapter.getList("disabled_commands", Collections.emptyList())) {
            // Names are stored lower-cased in a plain HashSet, so a lookup must also be in lower
            // case; the real proxy keeps a case-insensitive set.
            disabledCommands.add(String.valueOf(command).toLowerCase(Locale.ROOT));
        }
        if (icon != null && icon.isFile()) {
            try {
                favicon = Favicon.create(ImageIO.read(icon));
            } catch (Exception e) {
                Logger.getLogger("BungeeCord").log(Level.WARNING, "Could not load " + icon, e);
            }
        }
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public Collection<ListenerInfo> getListeners() {
        return listeners;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public boolean isOnlineMode() {
        return onlineMode;
    }

    @Override
    public boolean isLogCommands() {
        return logCommands;
    }

    @Override
    public int getRemotePingCache() {
        return remotePingCache;
    }

    @Override
    public int getPlayerLimit() {
        return playerLimit;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return disabledCommands;
    }

    @Override
    public int getServerConnectTimeout() {
        return serverConnectTimeout;
    }

    @Override
    public int getRemotePingTimeout() {
        return remotePingTimeout;
    }

    @Override
    public int getThrottle() {
        return throttle;
    }

    @Override
    public boolean isIpForward() {
        return ipForward;
    }

    @Override
    public String getFavicon() {
        return favicon == null ? null : favicon.getEncoded();
    }

    @Override
    public Favicon getFaviconObject() {
        return favicon;
    }
}

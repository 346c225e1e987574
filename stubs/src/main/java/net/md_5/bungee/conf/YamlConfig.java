// Stand-in for the BungeeCord proxy class net.md_5.bungee.conf.YamlConfig (not the real proxy), written for this
// project: reads the proxy's config.yml with snakeyaml, writing a default one first when the file is absent.
package net.md_5.bungee.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.BungeeServerInfo;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import org.yaml.snakeyaml.Yaml;

public class YamlConfig implements ConfigurationAdapter {
    /** Written to config.yml when the working folder has none. */
    public static final String DEFAULT_CONFIG = String.join("\n",
            "# config.yml of the stand-in BungeeCord host (no sockets are opened)",
            "listeners:",
            "- host: 0.0.0.0:25577",
            "  motd: '&1Stand-in BungeeCord'",
            "  max_players: 100",
            "  tab_size: 60",
            "  priorities:",
            "  - lobby",
            "  force_default_server: false",
            "  forced_hosts: {}",
            "  tab_list: GLOBAL_PING",
            "  ping_passthrough: false",
            "  query_enabled: false",
            "  query_port: 25577",
            "servers:",
            "  lobby:",
            "    address: localhost:25565",
            "    motd: '&1Lobby'",
            "    restricted: false",
            "  survival:",
            "    address: localhost:25566",
            "    motd: '&1Survival'",
            "    restricted: false",
            "online_mode: false",
            "ip_forward: false",
            "log_commands: false",
            "player_limit: -1",
            "timeout: 30000",
            "disabled_commands: []",
            "groups:",
            "  md_5:",
            "  - admin",
            "permissions:",
            "  default:",
            "  - bungeecord.command.server",
            "  - bungeecord.command.list",
            "  admin:",
            "  - bungeecord.command.alert",
            "  - bungeecord.command.end",
            "  - bungeecord.command.ip",
            "  - bungeecord.command.reload",
            "") ;

    private final File file;
    private Map<String, Object> config = new HashMap<>();

    public YamlConfig(File file) {
        this.file = file;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void load() {
        try {
            // A missing file gets the whole DEFAULT_CONFIG text at once. The real proxy instead
            // creates an empty file and writes each default into it as that key is first read.
            if (!file.exists()) {
                Files.write(file.toPath(), DEFAULT_CONFIG.getBytes(StandardCharsets.UTF_8));
            }
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                Object loaded = new Yaml().load(reader);
                config = loaded instanceof Map ? (Map<String, Object>) loaded : new HashMap<>();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + file, e);
        }
    }

    private Object get(String key) {
        // Only top-level keys are looked up, and nothing is written back. The real proxy follows
        // dotted paths and saves a missing key's default into config.yml.
        return config.get(key);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public Collection<?> getList(String path, Collection<?> def) {
        Object value = get(path);
        return value instanceof Collection ? (Collection<?>) value : def;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        Map<String, ServerInfo> servers = new LinkedHashMap<>();
        Map<String, Object> section = section(get("servers"));
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            String name = entry.getKey();
            Map<String, Object> value = section(entry.getValue());
            InetSocketAddress address = address(String.valueOf(value.getOrDefault("address", "localhost:25565")), 25565);
            // An absent motd falls back to the server's own name here, whereas the real proxy uses
            // a fixed default text.
            String motd = ChatColor.translateAlternateColorCodes('&', String.valueOf(value.getOrDefault("motd", name)));
            boolean restricted = Boolean.TRUE.equals(value.get("restricted"));
            servers.put(name, new BungeeServerInfo(name, address, motd, restricted));
        }
        return servers;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ListenerInfo> getListeners() {
        List<ListenerInfo> listeners = new ArrayList<>();
        Object list = get("listeners");
        if (!(list instanceof Collection)) {
            // With no listeners key this returns an empty list, so Configuration.load throws. The
            // real proxy supplies one listener built from defaults.
            return listeners;
        }
        for (Object item : (Collection<?>) list) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map<String, Object> map = (Map<String, Object>) item;
            InetSocketAddress host = address(String.valueOf(map.getOrDefault("host", "0.0.0.0:25577")), 25577);
            String motd = ChatColor.translateAlternateColorCodes('&', String.valueOf(map.getOrDefault("motd", "")));
            List<String> priorities = new ArrayList<>();
            if (map.get("priorities") instanceof Collection) {
                for (Object server : (Collection<?>) map.get("priorities")) {
                    priorities.add(String.valueOf(server));
                }
            }
            if (priorities.isEmpty() && map.get("default_server") != null) {
                priorities.add(String.valueOf(map.get("default_server")));
            }
            if (priorities.isEmpty()) {
                priorities.add("lobby");
            }
            Map<String, String> forcedHosts = new HashMap<>();
            if (map.get("forced_hosts") instanceof Map) {
                ((Map<?, ?>) map.get("forced_hosts")).forEach((k, v) -> forcedHosts.put(String.valueOf(k), String.valueOf(v)));
            }
            // query_port defaults to the host's port here, whereas the real proxy uses 25577.
            listeners.add(new ListenerInfo(host, motd, number(map.get("max_players"), 100), number(map.get("tab_size"), 60),
                    priorities, Boolean.TRUE.equals(map.get("force_default_server")), forcedHosts,
                    String.valueOf(map.getOrDefault("tab_list", "GLOBAL_PING")),
                    !Boolean.FALSE.equals(map.get("bind_local_address")), Boolean.TRUE.equals(map.get("ping_passthrough")),
                    number(map.get("query_port"), host.getPort()), Boolean.TRUE.equals(map.get("query_enabled"))));
        }
        return listeners;
    }

    @Override
    public Collection<String> getGroups(String player) {
        Collection<String> groups = new HashSet<>();
        Object value = section(get("groups")).get(player);
        if (value instanceof Collection) {
            for (Object group : (Collection<?>) value) {
                groups.add(String.valueOf(group));
            }
        }
        groups.add("default");
        return groups;
    }

    @Override
    public Collection<String> getPermissions(String group) {
        Object value = section(get("permissions")).get(group);
        if (!(value instanceof Collection)) {
            return Collections.emptyList();
        }
        List<String> permissions = new ArrayList<>();
        for (Object permission : (Collection<?>) value) {
            permissions.add(String.valueOf(permission));
        }
        return permissions;
    }

    private static Map<String, Object> section(Object value) {
        if (!(value instanceof Map)) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), v));
        return map;
    }

    private static int number(Object value, int def) {
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    /** "host:port" (or "host") to an address; the host is resolved like the real proxy does. */
    static InetSocketAddress address(String hostLine, int defaultPort) {
        String host = hostLine;
        int port = defaultPort;
        int colon = hostLine.lastIndexOf(':');
        if (colon > 0 && hostLine.indexOf(':') == colon) {
            host = hostLine.substring(0, colon);
            port = Integer.parseInt(hostLine.substring(colon + 1).trim());
        }
        return new InetSocketAddress(host.trim(), port);
    }
}

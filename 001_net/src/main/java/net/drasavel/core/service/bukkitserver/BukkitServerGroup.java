package net.drasavel.core.service.bukkitserver;

import java.util.regex.Pattern;

import lombok.Data;

/**
 * Группа серверов: сервера, имена которых подходят под регулярное выражение (таблица `server_groups`)
 */
@Data
public final class BukkitServerGroup {

    private final String name;

    private final Pattern serverRegex;

    /**
     * matches() needs the whole name to fit: "lobby-\d+" accepts "lobby-2" but not "lobby-2a".
     */
    public boolean hasServer(String serverName) {
        return serverRegex.matcher(serverName).matches();
    }
}

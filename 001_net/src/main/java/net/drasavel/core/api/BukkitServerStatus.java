package net.drasavel.core.api;

import java.util.List;

import lombok.Data;

/**
 * Состояние игрового сервера, которое он публикует в канал Redis "server.status" в виде JSON
 */
@Data
public final class BukkitServerStatus {

    private final String serverName;

    private final List<String> onlineNames;
}

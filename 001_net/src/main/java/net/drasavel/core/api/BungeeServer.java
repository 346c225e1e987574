package net.drasavel.core.api;

import lombok.Data;

/**
 * Прокси сервер сети (строка таблицы `bungees`)
 */
@Data
public final class BungeeServer {

    private final int id;

    private final String name;
}

/*
 * Immutable game-server record; Lombok @Data generates the constructor for the final fields, the
 * getters, equals, hashCode and toString.
 */
package net.drasavel.core.api;

import java.net.InetSocketAddress;

import lombok.Data;

/**
 * Игровой сервер сети (строка таблицы `servers`)
 */
@Data
public final class BukkitServer {

    private final int id;

    private final String name;

    private final String displayName;

    private final int onlineLimit;

    private final InetSocketAddress address;
}

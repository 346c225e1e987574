package net.drasavel.core.api;

import java.util.UUID;

import lombok.Data;

/**
 * Скин: текстуры профиля Mojang с подписью
 */
@Data
public final class Skin {

    private final String name;

    private final UUID uuid;

    private final String signature;

    private final String value;
}

package net.drasavel.core.api;

import lombok.Data;

/**
 * Группа прав (строка таблицы `permission_groups`)
 */
@Data
public final class PermissionGroup {

    private final int id;

    private final String name;

    /**
     * Группа по умолчанию есть у каждого игрока
     */
    private final boolean isDefault;

    private final int priority;

    /**
     * Lombok does not generate a getter when a method with this name exists, so this one is the
     * accessor.
     */
    public boolean isDefault() {
        return isDefault;
    }
}

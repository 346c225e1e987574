package net.drasavel.core.api;

/**
 * Группы прав с таким именем нет
 */
public class PermissionGroupNotFoundException extends Exception {

    public PermissionGroupNotFoundException(String groupName) {
        super("Группа прав не найдена: " + groupName);
    }
}

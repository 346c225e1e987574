package net.drasavel.core.api;

/**
 * Группы прав с таким именем нет
 */
public class PermissionGroupNotFoundException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it; the message includes the group name.
     */
    public PermissionGroupNotFoundException(String groupName) {
        super("Группа прав не найдена: " + groupName);
    }
}

package net.drasavel.core.api;

/**
 * Cleanup SQL is queued separately for the main and the slave database.
 */
public interface DatabaseCleanupService {

    /**
     * Добавить SQL запрос в очередь на очистку БД
     */
    void addCleanupQuery(String sql);

    /**
     * Добавить SQL запрос в очередь на очистку slave БД
     */
    void addSlaveCleanupQuery(String sql);
}

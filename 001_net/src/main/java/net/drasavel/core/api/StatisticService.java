package net.drasavel.core.api;

/**
 * Integer counters per account, keyed by statistic name. addStatistic adds to the current value,
 * setStatistic replaces it, and removeCache drops one account's cached values.
 */
public interface StatisticService {

    /**
     * Получить статистику
     * @param accountId - индификатор игрока
     * @param statistic - название статистики
     * @return - кол-во статистики
     */
    int getStatistic(int accountId, String statistic);

    /**
     * Прибавить статистику указаному игроку
     * @param accountId - индификатор игрока
     * @param statistic - название статистики
     * @param value - кол-во которое нужно прибавить
     */
    void addStatistic(int accountId, String statistic, int value);

    /**
     * Задать статистику указанному игроку
     * @param accountId - индификатор игрока
     * @param statistic - название статистики
     * @param value - кол-во которое нужно задать
     */
    void setStatistic(int accountId, String statistic, int value);

    /**
     * Сбросить кеш статистики игрока
     * @param accountId - индификатор игрока
     */
    void removeCache(int accountId);

}

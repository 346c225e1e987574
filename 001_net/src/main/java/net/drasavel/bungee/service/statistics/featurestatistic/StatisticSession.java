package net.drasavel.bungee.service.statistics.featurestatistic;

/**
 * Статистика игрока за одну сессию (от входа до выхода)
 */
public class StatisticSession {
}

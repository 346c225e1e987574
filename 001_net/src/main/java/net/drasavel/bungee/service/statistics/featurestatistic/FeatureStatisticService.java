package net.drasavel.bungee.service.statistics.featurestatistic;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.springframework.stereotype.Service;

/**
 * Статистика использования возможностей сервера: кто, что, где и через что (таблица `feature_statistics`)
 */
@Service
public class FeatureStatisticService {
    /**
     * Null until Spring calls init, so getInstance called before that returns null.
     */
    private static FeatureStatisticService instance;

    @PostConstruct
    public void init() {
        instance = this;
    }

    public static FeatureStatisticService getInstance() {
        return instance;
    }

    /**
     * Записывает использование возможности игроком
     *
     * @param feature название возможности
     * @param server  сервер, где она использована
     * @param type    уточнение, например соцсеть
     */
    public void saveFeatureStatistic(int playerId, String feature, String server, String type) {
        // Runs on AsyncScheduler so callers never wait on the database, and a failed insert is
        // never reported back to them. The date comes from the database's NOW(), not from this
        // process's clock.
        AsyncScheduler.run(() -> SQL.getJooq().execute("INSERT INTO `feature_statistics`(`player_id`, `feature`, `server`, `type`, `date`) " +
                "VALUES (?, ?, ?, ?, NOW())", playerId, feature, server, type));
    }
}

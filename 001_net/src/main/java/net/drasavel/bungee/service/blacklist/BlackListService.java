/*
 * Builds the configured blacklists at startup and on each config reload, re-checks them on an
 * hourly timer, and kicks players whose IP appears in any of them. onEnable reads each entry under
 * blacklists and loads its cache file from the blacklist directory. When that cache is older than
 * its cache-time-seconds, onEnable downloads the list on the calling thread. The timer repeats
 * that age test for every loaded list, and the PostLoginEvent handler reads the same blackLists
 * field.
 */
package net.drasavel.bungee.service.blacklist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.stereotype.Service;

@Service
public class BlackListService extends ConfigurableService implements Listener {
    private static final Logger log = Logger.getLogger(BlackListService.class.getName());

    /**
     * Replaced by a new list on each onEnable. It stays empty when the feature is off or every
     * entry failed, and then the login handler returns at once.
     */
    private List<BlackList> blackLists;
    private ScheduledFuture<?> blackListTimer;

    @PostConstruct
    public void onEnable() {
        File dir = new File(getPlatform().getPluginDirectory(), "blacklist");
        if (!dir.exists()) {
            dir.mkdir();
        }

        Config config = getConfig();
        config.setDescription("blacklists-enable: true # включен ли функционал черных списков\n" +
                "blacklists: # список черных списков айпи/подсетей\n" +
                "  firehol_abusers_30d: \n" +
                "    url: 'https://iplists.firehol.org/files/firehol_abusers_30d.netset' # прямая ссылка на черный список\n" +
                "    cache-time-seconds: 86400 # насколько времени кешировать этот список перед повторным скачиванием, таймер проверяет это значение каждый час\n" +
                "");
        // Runs before the enable check, so turning the feature off through a reload also stops the
        // timer from the earlier onEnable.
        BungeeUtils.cancelTask(blackListTimer);
        blackLists = new ArrayList<>();
        if (!config.getOrSet("blacklists-enable", true)) {
            return;
        }


        blackListTimer = AsyncScheduler.timer(() -> {
            for (BlackList blackList : blackLists) {
                try {
                    long start = System.currentTimeMillis();
                    // Age of the cache in seconds; with cache-time-seconds 86400, a list fetched
                    // 90000 s ago is 3600 s overdue and downloads again.
                    long leftTime = (start - blackList.getLastUpdateMillis()) / 1000;
                    if (leftTime > blackList.getCacheTimeSeconds()) {
                        log.info("Настало время обновить черный список " + blackList.getUrl() + ", время кеша закончилось " + (leftTime - blackList.getCacheTimeSeconds()) + " секунд назад.");
                        blackList.syncDownload();
                        log.info("Черный список " + blackList.getUrl() + " успешно обновлен за " + (System.currentTimeMillis() - start) + "ms");
                    }
                } catch (Exception e) {
                    log.severe("Ошибка в цикле при обработке blackList: " + blackList);
                    e.printStackTrace();
                }
            }
        }, 1L, 1L, TimeUnit.HOURS);

        for (String key : config.getKeys("blacklists")) {
            try {
                String url = config.getOrSet("blacklists." + key + ".url", "url");
                int cacheTimeSeconds = config.getOrSetNumber("blacklists." + key + ".cache-time-seconds", 86400).intValue();
                // Each key gets its own cache file, e.g. key abusers uses abusers.cache in the
                // blacklist directory.
                BlackList blackList = new BlackList(url, new File(dir, key + ".cache"), cacheTimeSeconds);
                long startLoad = System.currentTimeMillis();
                blackList.loadCache();
                log.info("Черный списка " + key + " загружен из кеша за " + (System.currentTimeMillis() - startLoad) + "ms");
                long startUpdate = System.currentTimeMillis();
                // A list without a cache file has lastUpdateMillis 0, so leftTime is the whole
                // epoch time in seconds and it downloads immediately.
                long leftTime = (startUpdate - blackList.getLastUpdateMillis()) / 1000;
                if (leftTime > blackList.getCacheTimeSeconds()) {
                    log.info("Настало время обновить черный список " + key + ", время кеша закончилось " + (leftTime - blackList.getCacheTimeSeconds()) + " секунд назад.");
                    blackList.syncDownload();
                    log.info("Черный список " + key + " успешно обновлен за " + (System.currentTimeMillis() - startUpdate) + "ms");
                } else {
                    log.info("Черный список " + key + " нет требует обновления, время кеша еще займет " + (blackList.getCacheTimeSeconds() - leftTime) + " секунд.");
                }
                // Added only after loading and any download succeeded; a key that throws is logged
                // and left out.
                blackLists.add(blackList);
            } catch (Exception e) {
                log.severe("Ошибка в цикле при обработке key: " + key);
                e.printStackTrace();
            }
        }
    }

    @PreDestroy
    public void onDisable() {
        BungeeUtils.cancelTask(blackListTimer);
    }

    @EventHandler
    public void on(PostLoginEvent event) {
        if (blackLists.isEmpty()) {
            return;
        }
        // The lookup runs off the event thread. The first list that contains the IP triggers the
        // disconnect, and return skips the remaining lists.
        AsyncScheduler.run(() -> {
            PendingConnection connection = event.getPlayer().getPendingConnection();
            Session session = Session.getSession(event.getPlayer());
            String ip = PlayerUtils.getIp(connection);

            for (BlackList blackList : blackLists) {
                if (blackList.contains(ip)) {
                    log.info("Кикаем игрока " + session.getName() + ", его айпи " + ip + " находится в черном списке " + blackList.getUrl());
                    PlayerUtils.disconnect(connection, Message.getTranslation("kick.ip.blacklist", session.getLang()));
                    return;
                }
            }
        });
    }

    @Override
    public void afterConfigReload() {
        // The timer is cancelled first, so the old timer is gone before onEnable schedules a new
        // one and rebuilds the lists.
        onDisable();
        onEnable();
    }

    @Override
    public String getConfigName() {
        return "blacklist";
    }
}

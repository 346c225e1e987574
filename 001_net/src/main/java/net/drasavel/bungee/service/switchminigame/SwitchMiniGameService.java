/*
 * Picks, per minigame mode whose server names contain "switch", one master server that
 * plugin-initiated connects to that mode are redirected to. Every proxy keeps masters in an
 * in-memory map loaded from Redis keys and updated from the "switch-update" channel. Only the
 * proxy named by the "main-bungee" setting runs a minute timer that moves a full or offline master
 * to the least-populated other server, then stores and publishes the choice.
 */
package net.drasavel.bungee.service.switchminigame;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.BukkitServerStatus;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ServerUtils;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class SwitchMiniGameService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(SwitchMiniGameService.class.getName());

    @Autowired BukkitServerService bukkitServerService;

    // настройки
    private Integer switchOnline = 100;
    /**
     * Minimum seconds between two switches of one mode, so a mode does not change master on every
     * tick.
     */
    private Integer minIntervalSwitchSeconds = 60;

    // кэш актуальных master серверов
    private final HashMap<String, String> switchMasterServersName = new HashMap<>(); // modeName to actualMaster server name
    /**
     * Time of the last switch or Redis load per mode; a missing mode reads as 0, so its elapsed
     * time always passes the interval check.
     */
    private final HashMap<String, Long> switchLastUpdateMasterServers = new HashMap<>(); // modeName -> update millis

    private ScheduledFuture updateTimer = null;

    @PostConstruct
    public void onInit() {
        // Subscribed here rather than in onEnable so a config reload does not add a second
        // listener. Messages are mode and server joined by a separator; only the master map is
        // updated, not the last-switch time.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            String[] data = message.split("☭");
            String modeName = data[0];
            String serverName = data[1];
            log.info("Получили сообщение, что для режима " + modeName + " был выбран новый ведущий сервер "+serverName+".");
            switchMasterServersName.put(modeName, serverName);
        }, "switch-update");
        onEnable();
    }

    /**
     * подготавливаем кэш
     */
    public void onEnable() {
        // Only the proxy whose current name equals this setting runs the timer.
        String switchMainBungee = getConfig().getOrSet("main-bungee", "bot");
        this.switchOnline = getConfig().getOrSet("switch-online", 100);
        this.minIntervalSwitchSeconds = getConfig().getOrSet("min-interval-switch-seconds", 60);

        // по перезагрузке сервера или для обычных серверов мы должны вытащить текущий ведущий из реддиса
        // вытаскиваем все ключи по маске и добавляем значение в кэш
        Set<String> switchKeys = Redis.getJedis().keys("switch*");
        // Key switch-dm holding dm-switch2 becomes the entry dm -> dm-switch2; stamping the load
        // time makes the main proxy wait the minimum interval before switching a loaded mode.
        for (String switchKey : switchKeys) {
            String switchServerName = Redis.getJedis().get(switchKey);
            String modeName = StringUtils.removeStart(switchKey, "switch-");
            switchMasterServersName.put(modeName, switchServerName);
            switchLastUpdateMasterServers.put(modeName, System.currentTimeMillis());
            log.info("Загружен мастер сервер "+modeName+" -> " + switchServerName);
        }

        if (switchMainBungee.equals(ServerUtils.CURRENT_SERVER_NAME)) {
            log.info("Текущая банга главная. Запускаем таймер проверки загруженности главных серверов миниигр.");
            updateTimer = AsyncScheduler.timer(() -> {

                Map<String, List<BukkitServerStatus>> switchModeNameServersName = updateSwitchServers();
                for (Map.Entry<String, List<BukkitServerStatus>> entry : switchModeNameServersName.entrySet()) {
                    try {
                        String modeName = entry.getKey();
                        List<BukkitServerStatus> servers = entry.getValue();
                        String serverName = switchMasterServersName.getOrDefault(modeName, "unknown");

                        // A mode with one live server has nothing to switch to.
                        if (servers.size() > 1) {
                            BukkitServerStatus status = bukkitServerService.getStatus(serverName);
                            // Missing status covers an offline master and the "unknown" default
                            // for a mode with no master yet.
                            if (status == null || status.getOnlineNames().size() >= switchOnline) {
                                long lastSwitchInSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - switchLastUpdateMasterServers.getOrDefault(modeName, 0L));
                                if (lastSwitchInSeconds >= minIntervalSwitchSeconds) {
                                    // E.g. limit 100, master dm-switch1 at 120 players, dm-switch2
                                    // at 30, dm-switch3 at 50, 90 seconds since the last switch
                                    // against a 60-second minimum: the master becomes dm-switch2.
                                    String newSwitchBukkitServerName = servers.stream().filter(bukkitServerStatus ->
                                            !bukkitServerStatus.getServerName().equals(serverName)
                                    ).min(Comparator.comparingInt(server -> server.getOnlineNames().size())).map(BukkitServerStatus::getServerName).get();
                                    switchMasterServersName.put(modeName, newSwitchBukkitServerName);
                                    log.info("Миниигра " + modeName + " успешная переключена на сервер " + newSwitchBukkitServerName + ".");
                                    // The key serves proxies started later; the message updates
                                    // running proxies, this one included.
                                    Redis.getJedis().set("switch-" + modeName, newSwitchBukkitServerName);
                                    Redis.getJedis().publish("switch-update", modeName + "☭" + newSwitchBukkitServerName);
                                    switchLastUpdateMasterServers.put(modeName, System.currentTimeMillis());
                                } else {
                                    log.info("Миниигра " + modeName + " нуждается в переключении сервера, но он последний раз обновлялся " + lastSwitchInSeconds + " секунд назад.");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure in one mode is logged and the loop goes on with the next.
                        log.severe("Ошибка при обработке " + entry);
                        e.printStackTrace();
                    }
                }

            }, 1, 1, TimeUnit.MINUTES);
        }

    }

    /**
     * Only plugin-started connects to a "switch" server are rerouted to the cached master of its
     * mode; with no cached master, or when the target already is the master, the target stays.
     */
    @EventHandler
    public void onPlayerChangeServer(ServerConnectEvent event) {
        String targetServerName = event.getTarget().getName();
        if (event.getReason().equals(ServerConnectEvent.Reason.PLUGIN) && targetServerName.contains("switch")) {
            String modeName = getModeNameByServerName(targetServerName);
            String masterServerName = switchMasterServersName.get(modeName);
            if (masterServerName != null && !StringUtils.equals(targetServerName, masterServerName)) {
                log.info("Произошло перенаправление игрока " + event.getPlayer().getName() + " на master сервер "+targetServerName+" -> " + masterServerName);
                event.setTarget(BungeeCord.getInstance().getServerInfo(masterServerName));
            }
        }
    }

    /**
     * Servers without a status are dropped before grouping, so an offline server is never chosen
     * as master.
     */
    private Map<String, List<BukkitServerStatus>> updateSwitchServers() {
        return bukkitServerService.getServers().stream()
                .map(bukkitServer -> bukkitServerService.getStatus(bukkitServer.getName()))
                .filter(Objects::nonNull)
                .filter(status -> StringUtils.contains(status.getServerName(), "switch"))
                .collect(Collectors.groupingBy(status -> getModeNameByServerName(status.getServerName())));
    }

    /**
     * Получаем имя режима, а не сервера, по имени сервера.
     * Например, dm-switch1 -> dm, test2-switch -> test2
     */
    private String getModeNameByServerName(String serverName) {
        // The text before the first "switch", minus one trailing '-' or '_', is the mode;
        // bw_switch_2 gives bw_ and then bw.
        String switchModeName = serverName.split("switch")[0];
        if (switchModeName.endsWith("-") || switchModeName.endsWith("_")) {
            switchModeName = switchModeName.substring(0, switchModeName.length() - 1);
        }
        return switchModeName;
    }

    /**
     * При отключении сервера останавливаем работу сервиса
     */
    @PreDestroy
    public void onDisable(){
        switchMasterServersName.clear();
        BungeeUtils.cancelTask(updateTimer);
    }

    @Override
    public void afterConfigReload() {
        // Stopping first cancels the old timer, so a reload does not leave two timers running.
        onDisable();
        onEnable();
    }
}

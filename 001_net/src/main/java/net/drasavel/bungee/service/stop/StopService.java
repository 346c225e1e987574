/*
 * Holds the two smooth-stop settings read by StopCommand: the online count to wait for and the
 * timeout in seconds. afterConfigReload runs after construction, writes a description into the
 * config, and then reads both keys with defaults of 0 and 43200 seconds (12 hours).
 */
package net.drasavel.bungee.service.stop;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;

import org.springframework.stereotype.Service;

@Service
public class StopService extends ConfigurableService {
    private int smoothStopOnline = 0;
    /**
     * Uses the same 12-hour default as the config read, so the value is valid before the first
     * load.
     */
    private int smoothStopTimeoutSeconds = (int) TimeUnit.HOURS.toSeconds(12);

    @PostConstruct
    @Override
    public void afterConfigReload() {
        Config config = getConfig();
        config.setDescription(
                "smooth-stop-online - онлайн, который будет ожидаться для гладкого выключения\n" +
                "smooth-stop-timeout-seconds - таймаут ожидания гладкого выключения (по умолчанию 12 часов = 43200 секунд)");
        smoothStopOnline = config.getOrSetNumber("smooth-stop-online", 0).intValue();
        smoothStopTimeoutSeconds = config.getOrSetNumber("smooth-stop-timeout-seconds", (int) TimeUnit.HOURS.toSeconds(12)).intValue();
    }

    public int getSmoothStopOnline() {
        return smoothStopOnline;
    }

    public int getSmoothStopTimeoutSeconds() {
        return smoothStopTimeoutSeconds;
    }
}

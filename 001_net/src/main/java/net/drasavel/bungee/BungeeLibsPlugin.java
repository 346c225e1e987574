/*
 * Bungee plugin entry point that builds a Spring application context when the proxy enables it and
 * tears it down on disable. onEnable stores the static instance, assembles the active profile
 * list, creates the context from BungeeLibsConfiguration, then publishes AfterServerStartupEvent.
 * Any exception during this sequence stops the whole proxy. onDisable closes the context if one
 * was created and shuts down AsyncScheduler, ignoring failures from either step. The nested
 * configuration class reads the static instance in its constructor, so the instance must be set
 * before the context is built.
 */
package net.drasavel.bungee;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.drasavel.bungee.api.PluginConfiguration;
import net.drasavel.core.api.AfterServerStartupEvent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.util.SpringUtils;
import net.drasavel.core.util.Try;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

public class BungeeLibsPlugin extends Plugin {

    private static final Logger log = Logger.getLogger(BungeeLibsPlugin.class.getName());
    public static Map<String, Object> globalMetadata = new HashMap<>();
    /**
     * Null until onEnable runs; BungeeLibsConfiguration depends on it being set.
     */
    private static BungeeLibsPlugin instance;
    private ConfigurableApplicationContext context;

    @Override
    public void onEnable() {
        // Must be assigned first because Spring instantiates BungeeLibsConfiguration inside
        // createContext, and its constructor calls getInstance().
        instance = this;
        try {
            log.info("Coded with love <3\n" +
                    "  It's a HISTORY!");

            // Profile order is "bungee", then the current server name, then names from the base
            // config "profiles" entry; for example server "proxy1" with profiles [dev] gives
            // [bungee, proxy1, dev].
            List<String> activeProfiles = new LinkedList<>();
            activeProfiles.add("bungee");
            activeProfiles.add(ServerUtils.CURRENT_SERVER_NAME);
            activeProfiles.addAll(ServerUtils.getBaseConfig().getOrSet("profiles", Collections.emptyList()));
            log.info("Используемые профили: " + activeProfiles);

            this.context = SpringUtils.createContext(BungeeLibsConfiguration.class, this.getClass().getClassLoader(), null, activeProfiles);

            // Published only after the context exists, so listeners can rely on the Spring beans.
            EventProviders.EVENT_PROVIDER.publish(new AfterServerStartupEvent());
        } catch (Exception e) {
            log.severe("Ошибка при создании контекста " + this.getDescription().getName()+", выключаем сервер...");
            e.printStackTrace();
            // A failed startup shuts the proxy down instead of leaving it running without the
            // context.
            BungeeCord.getInstance().stop();
        }
    }

    @Override
    public void onDisable() {
        // The context stays null if createContext threw, so there is nothing to close.
        if(this.context != null) {
            Try.ignore(() -> context.close());
        }
        // Runs even when no context was created.
        Try.ignore(AsyncScheduler::shutdown);
    }

    public static BungeeLibsPlugin getInstance() {
        return instance;
    }

    public ConfigurableApplicationContext getContext() {
        return this.context;
    }

    @Configuration
    public static class BungeeLibsConfiguration extends PluginConfiguration {
        public BungeeLibsConfiguration() {
            super(BungeeLibsPlugin.getInstance());
        }
    }

}

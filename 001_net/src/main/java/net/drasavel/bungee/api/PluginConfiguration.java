/*
 * Spring configuration for the plugin context. It exposes the Plugin and a platform adapter as
 * beans and, through a post-processor, hooks each initialized bean into the proxy. After
 * initialization a bean is registered as a command if it is one, as a listener if it is one, and
 * always with the shared event provider, unless its class carries @AutoRegister(false). On context
 * shutdown every command and listener of the plugin is unregistered from the proxy.
 */
package net.drasavel.bungee.api;

import java.util.logging.Logger;

import net.drasavel.core.api.AutoRegister;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.Platform;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Конфигурация контекста плагина: сканирует net.drasavel, регистрирует на прокси
 * каждую команду {@link BungeeCommand} и каждый {@link Listener}, если бин не помечен {@code @AutoRegister(false)},
 * и подписывает бины на {@link EventProviders#EVENT_PROVIDER}.
 */
@Configuration
@ComponentScan("net.drasavel")
public class PluginConfiguration implements DisposableBean {
    private static final Logger log = Logger.getLogger(PluginConfiguration.class.getName());

    private final Plugin plugin;

    public PluginConfiguration(Plugin plugin) {
        this.plugin = plugin;
    }

    @Bean
    public Plugin plugin() {
        return plugin;
    }

    @Bean
    public Platform platform() {
        return new BungeePlatform(plugin);
    }

    @Bean
    public BeanPostProcessor autoRegisterBeanPostProcessor() {
        // Runs after each bean's init callbacks, so commands and listeners are registered only
        // once they are fully set up.
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(@NotNull Object bean, @NotNull String beanName) {
                // findAnnotation also searches superclasses and interfaces; a missing annotation
                // counts as enabled, the same as @AutoRegister(true).
                AutoRegister autoRegister = AnnotationUtils.findAnnotation(bean.getClass(), AutoRegister.class);
                if (autoRegister != null && !autoRegister.value()) {
                    return bean;
                }
                PluginManager pluginManager = plugin.getProxy().getPluginManager();
                // The else-if makes sure a command is registered through exactly one branch; a
                // bean that is both a command and a listener gets both registrations.
                if (bean instanceof BungeeCommand) {
                    pluginManager.registerCommand(plugin, (BungeeCommand) bean);
                    log.info("Зарегистрирована команда /" + ((BungeeCommand) bean).getName());
                } else if (bean instanceof Command) {
                    pluginManager.registerCommand(plugin, (Command) bean);
                    log.info("Зарегистрирована команда /" + ((Command) bean).getName());
                }
                if (bean instanceof Listener) {
                    pluginManager.registerListener(plugin, (Listener) bean);
                }
                // Every bean that is not opted out is passed to the event provider, including
                // beans that are neither commands nor listeners.
                EventProviders.EVENT_PROVIDER.register(bean);
                return bean;
            }
        };
    }

    @Override
    public void destroy() {
        PluginManager pluginManager = plugin.getProxy().getPluginManager();
        // Removes everything registered under this plugin, not only the beans registered above.
        pluginManager.unregisterCommands(plugin);
        pluginManager.unregisterListeners(plugin);
    }
}

/*
 * Builds and starts a Spring annotation context for a plugin, wiring the plugin's class loader
 * into bean loading, resource lookup and the thread context while refresh runs. The anonymous
 * subclass changes the start order so that beans marked InitBeforeAll exist before any other
 * singleton.
 */
package net.drasavel.core.util;

import java.util.Collection;
import java.util.logging.Logger;

import net.drasavel.core.api.InitBeforeAll;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;

public final class SpringUtils {
    private static final Logger log = Logger.getLogger(SpringUtils.class.getName());

    /**
     * Создает и запускает контекст по классу конфигурации.
     * Бины с {@link InitBeforeAll} создаются раньше остальных.
     *
     * @param configuration  класс конфигурации
     * @param classLoader    загрузчик классов плагина, по нему сканируются компоненты
     * @param parent         родительский контекст, может быть null
     * @param activeProfiles активные профили
     */
    public static ConfigurableApplicationContext createContext(Class<?> configuration, ClassLoader classLoader,
                                                               ApplicationContext parent, Collection<String> activeProfiles) {
        // finishBeanFactoryInitialization runs during refresh after bean definitions are loaded
        // and just before regular singletons are created, the last point to create chosen beans
        // first.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext() {
            @Override
            protected void finishBeanFactoryInitialization(ConfigurableListableBeanFactory beanFactory) {
                for (String name : beanFactory.getBeanNamesForAnnotation(InitBeforeAll.class)) {
                    log.info("Инициализируем " + name + " раньше остальных (@InitBeforeAll)");
                    // getBean creates the bean, and the beans it depends on, ahead of the rest.
                    beanFactory.getBean(name);
                }
                // The super call then creates the remaining non-lazy singletons; the ones made
                // above are reused, not rebuilt.
                super.finishBeanFactoryInitialization(beanFactory);
            }
        };
        // Bean classes and classpath resources are resolved through the plugin's loader, so
        // classes and files inside its jar are found.
        context.setClassLoader(classLoader);
        context.setResourceLoader(new DefaultResourceLoader(classLoader));
        context.setParent(parent);
        // An empty collection sets no explicit profiles.
        context.getEnvironment().setActiveProfiles(activeProfiles.toArray(new String[0]));
        context.register(configuration);

        // Libraries that load classes through the thread context loader need the plugin's loader
        // during refresh; the finally block restores the previous one even when refresh throws,
        // and the exception reaches the caller.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            context.refresh();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
        log.info("Контекст создан, бинов: " + context.getBeanDefinitionCount());
        return context;
    }

    private SpringUtils() {
        throw new UnsupportedOperationException();
    }
}

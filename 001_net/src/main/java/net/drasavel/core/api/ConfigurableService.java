/*
 * Base for services backed by a YAML file in the platform's plugin directory. The config is
 * created on the first getConfig call and named from the class name. reload re-reads a config that
 * already exists and then calls afterConfigReload. Before the first getConfig, reload does
 * nothing. The platform arrives by Spring field injection, so config creation must wait until
 * injection is done.
 */
package net.drasavel.core.api;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class ConfigurableService implements ReloadableService {
    @Autowired private Platform platform;
    protected Config config;

    @Override
    public void reload() {
        // When config has not been created yet, afterConfigReload is not called either.
        if (config != null) {
            config.reload();
            afterConfigReload();
        }
    }

    public abstract void afterConfigReload();

    public Config getConfig() {
        // Created once on the first call and reused afterwards.
        if (config == null) {
            config = createConfig();
        }
        return config;
    }

    protected Config createConfig() {
        // Field injection has not happened yet, e.g. when called from a constructor, hence the
        // hint to use @PostConstruct.
        if (platform == null) {
            throw new IllegalStateException("конфиг не может быть создан до инициализации бина, используйте @PostConstruct");
        }
        String fileName = getConfigName() + ".yml";
        File file = new File(platform.getPluginDirectory(), fileName);
        return new YamlConfig(file);
    }

    public String getConfigName() {
        return defaultGenerateConfigName(getClass());
    }

    /**
     * Removes every occurrence of Module, Service and Default, then converts to lowercase words
     * joined by dashes. An uppercase letter gets no dash only when the previous letter is
     * uppercase and the next is uppercase or the end. For example, MyHTTPConfigModule becomes
     * MyHTTPConfig, then my-http-config.
     */
    public static String defaultGenerateConfigName(Class<?> clazz) {
        String simpleName = clazz.getSimpleName();
        simpleName = StringUtils.remove(simpleName, "Module");
        simpleName = StringUtils.remove(simpleName, "Service");
        simpleName = StringUtils.remove(simpleName, "Default");
        char[] chars = simpleName.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isUpperCase(chars[i])) {
                if (i != 0) {
                    if (Character.isUpperCase(chars[i - 1]) && (i == chars.length - 1 || Character.isUpperCase(chars[i + 1]))) {
                        builder.append(Character.toLowerCase(chars[i]));
                    } else {
                        builder.append('-').append(Character.toLowerCase(chars[i]));
                    }
                } else {
                    builder.append(Character.toLowerCase(chars[i]));
                }
            } else {
                builder.append(chars[i]);
            }
        }
        return builder.toString();
    }

    public Platform getPlatform() {
        return platform;
    }
}

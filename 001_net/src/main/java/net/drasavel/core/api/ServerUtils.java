/*
 * Detects the running platform by checking whether Bukkit or BungeeCord classes can be loaded. It
 * also loads drasavel.yml from the working directory. Class initialization reads the server name
 * from that file into CURRENT_SERVER_NAME.
 */
package net.drasavel.core.api;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.SneakyThrows;

public final class ServerUtils {

    public static final boolean IS_PLATFORM_BUKKIT = isDefinedClass("org.bukkit.Bukkit");
    public static final boolean IS_PLATFORM_BUNGEE = isDefinedClass("net.md_5.bungee.BungeeCord");
    public static final String CURRENT_SERVER_NAME;

    static {
        String name;

        Path rootServerPath = Paths.get("").toAbsolutePath();
        Splitter fileSeparatorSplitter = Splitter.on(File.separatorChar);
        // по умолчанию имя сервера - имя его папки
        YamlConfig config = ServerUtils.getBaseConfig();
        // Example: with working directory /srv/lobby-1, the path is split on '/' and the last
        // element "lobby-1" is offered as the value when the key is absent.
        name = config.getOrSet("server-name", Iterables.getLast(fileSeparatorSplitter.split(rootServerPath.toString())));

        CURRENT_SERVER_NAME = name;
    }

    /**
     * Class.forName also initializes the class when it is found. Only ClassNotFoundException
     * yields false; other linkage errors propagate.
     */
    public static boolean isDefinedClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * This field has no initializer, so the config that the earlier static block caches is not
     * reset to null when this declaration is reached.
     */
    private static YamlConfig BASE_CONFIG;

    /**
     * Creates an empty drasavel.yml in the working directory if it is missing, then caches one
     * YamlConfig for later calls. SneakyThrows lets an IOException from createNewFile escape
     * unchecked.
     */
    @SneakyThrows
    public static YamlConfig getBaseConfig() {
        if (BASE_CONFIG == null) {
            Path rootServerPath = Paths.get("").toAbsolutePath();
            File baseConfig = new File(rootServerPath.toFile(), "drasavel.yml");

            if (!baseConfig.exists()) {
                baseConfig.createNewFile();
            }

            BASE_CONFIG = new YamlConfig(baseConfig);
        }
        return BASE_CONFIG;
    }

    /**
     * Throws so that even reflective instantiation fails.
     */
    private ServerUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}

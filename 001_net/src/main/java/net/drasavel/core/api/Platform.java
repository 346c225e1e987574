package net.drasavel.core.api;

import java.io.File;

public interface Platform {
    /**
     * Returns the name of the plugin the platform is running inside
     *
     * @return The name of the plugin the platform is running inside
     */
    String getPluginName();

    /**
     * The plugin folder that the platform's plugin resides in
     * (plugins/&lt;plugin name&gt;)
     *
     * @return The plugin folder
     */
    default File getPluginDirectory() {
        // The path is relative, so it resolves against the process working directory, for example
        // "plugins/<plugin name>".
        return new File("plugins", this.getPluginName());
    }

    /**
     * Gets the class loader used to load the platform plugin
     *
     * @return the plugin's class loader
     */
    ClassLoader getPluginClassLoader();
}

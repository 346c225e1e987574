/*
 * Adapts a Bungee Plugin to the core Platform interface, reporting the plugin's descriptor name
 * and the class loader of the plugin's class.
 */
package net.drasavel.bungee.api;

import net.drasavel.core.api.Platform;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeePlatform implements Platform {

    private final Plugin plugin;

    public BungeePlatform(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getPluginName() {
        return this.plugin.getDescription().getName();
    }

    @Override
    public ClassLoader getPluginClassLoader() {
        return plugin.getClass().getClassLoader();
    }

    public Plugin getPlugin() {
        return plugin;
    }

}

/*
 * Static helpers over BungeeCord's plugin manager. The private listenersByPlugin and commandMap
 * fields are read by reflection when the class loads, and the command methods then read and write
 * commandMap directly. Listeners are registered through the public API under BungeeLibsPlugin.
 * disablePackage strips every command and listener whose package name contains a service's
 * package. hookDone chains extra callbacks onto an AsyncEvent by replacing its private done
 * callback with a HookCallback. Smaller helpers cancel tasks, read the proxy port and mask the
 * logged text of secret commands.
 */
package net.drasavel.bungee.util;

import com.google.common.collect.Multimap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import net.drasavel.bungee.BungeeLibsPlugin;
import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.core.util.MyObject;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public final class BungeeUtils {

    private static final Logger log = Logger.getLogger(BungeeUtils.class.getName());

    public static final String INBOUND_BOSS_CHANNEL = "inbound-boss";
    public static final String PACKET_DECODER_CHANNEL = "packet-decoder";
    public static final String PACKET_ENCODER_CHANNEL = "packet-encoder";

    /**
     * Both references are fetched once at class initialization, and later methods work on these
     * fetched objects.
     */
    private static final Multimap<Plugin, Listener> listenersByPlugin = (Multimap<Plugin, Listener>) new MyObject(BungeeCord.getInstance().getPluginManager()).getField("listenersByPlugin").getObject();
    private static final Map<String, Command> commandMap = (Map<String, Command>) new MyObject(BungeeCord.getInstance().getPluginManager()).getField("commandMap").getObject();

    /**
     * Reflective handle to AsyncEvent's private done callback. If the field cannot be found, class
     * initialization fails with IllegalStateException.
     */
    private static final Field asyncEventDone;

    static {
        try {
            asyncEventDone = AsyncEvent.class.getDeclaredField("done");
            asyncEventDone.setAccessible(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first call on an event wraps its current done callback in a HookCallback and installs
     * the wrapper. Later calls append to that same wrapper, so hooks run in the order they were
     * added, before the original callback. Reflective access errors are rethrown unchecked.
     */
    @SneakyThrows
    public static <T extends AsyncEvent> void hookDone(T event, Callback<T> hook) {
        Callback<T> done = (Callback) asyncEventDone.get(event);
        HookCallback<T> hookCallback;
        if (done instanceof HookCallback) {
            hookCallback = (HookCallback) done;
        } else {
            hookCallback = new HookCallback<>(done);
            asyncEventDone.set(event, hookCallback);
        }
        hookCallback.getHooks().add(hook);
    }

    /**
     * Every listener is registered under BungeeLibsPlugin, whatever plugin the caller belongs to.
     */
    public static void registerListener(Listener listener) {
        log.info(String.format("Регистрируется слушатель, класс %s.", listener.getClass().getName()));
        BungeeCord.getInstance().getPluginManager().registerListener(BungeeLibsPlugin.getInstance(), listener);
    }

    public static void unregisterListener(Listener listener) {
        BungeeCord.getInstance().getPluginManager().unregisterListener(listener);
    }

    /**
     * Passes false, so a run already in progress is not interrupted. A null task is ignored, and
     * any exception from cancelling is swallowed.
     */
    public static void cancelTask(ScheduledFuture task) {
        if (task != null) {
            try {
                task.cancel(false);
            } catch (Exception ignored) { }
        }
    }

    public static void cancelTask(ScheduledTask task) {
        if (task != null) {
            try {
                task.cancel();
            } catch (Exception ignored) {
            }
        }
    }

    public static int getPort() {
        // Uses the port of whichever listener the config's listener collection yields first.
        return BungeeCord.getInstance().getConfig().getListeners().iterator().next().getHost().getPort();
    }

    /**
     * Matching uses String.contains on package names. A service in package a.b therefore also
     * removes classes in a.b.x, and in any package whose name contains "a.b".
     */
    public static void disablePackage(Object service) {
        String packagePath = service.getClass().getPackage().getName();
        findCommands(packagePath).forEach(BungeeUtils::unregisterCommand);
        findEvents(packagePath).forEach(BungeeUtils::unregisterListener);
    }

    /**
     * Collected into a Set because commandMap holds one entry per name and alias for the same
     * command. This removes the duplicates.
     */
    private static Set<Command> findCommands(String currentPackage) {
        return BungeeUtils.getCommandMap().values().stream()
            .filter(command -> command.getClass().getPackage().getName().contains(currentPackage))
            .collect(Collectors.toSet());
    }

    /**
     * Searches the listeners of every loaded plugin, not only BungeeLibsPlugin.
     */
    private static Set<Listener> findEvents(String currentPackage) {
        return BungeeCord.getInstance().getPluginManager().getPlugins().stream()
            .flatMap(plugin -> getRegisteredListeners(plugin).stream())
            .filter(listener -> listener.getClass().getPackage().getName().contains(currentPackage))
            .collect(Collectors.toSet());
    }

    public static Collection<Listener> getRegisteredListeners(Plugin plugin) {
        return listenersByPlugin.get(plugin);
    }

    public static void registerCommand(Command command) {
        log.info(String.format("Регистрируется команда %s. Класс %s", command.getName(), command.getClass().getName()));
        // Unregistering first removes any command already held under this name, along with its own
        // name and aliases. After that, the name and each alias map to this command, and an alias
        // equal to another command's key overwrites that entry.
        unregisterCommand(command.getName());
        commandMap.put(command.getName(), command);
        for (String a : command.getAliases()) {
            commandMap.put(a, command);
        }
    }

    public static void unregisterCommand(Command command) {
        unregisterCommand(command.getName());
    }

    /**
     * The key may be an alias. When it maps to a command, that command's real name and all its
     * aliases are removed as well, so "bwl" as an alias of "bwhitelist" clears both. An unknown
     * key changes nothing.
     */
    public static void unregisterCommand(String command) {
        Command c = commandMap.remove(command);
        if (c != null) {
            commandMap.remove(c.getName());
            for (String a : c.getAliases()) {
                commandMap.remove(a);
            }
        }
    }

    public static String getLogs(ChatEvent event) {
        // Drops the first character and takes the first space-separated word, so "/login abc"
        // gives "login".
        String commandName = event.getMessage().substring(1).split(" ")[0];
        Command command = commandMap.get(commandName);
        if (command == null) {
            return null;
        }
        // Only BungeeCommand instances with logging turned off are masked, for example as "/login
        // *** top secret ***". Other known commands return the full message, and unknown ones
        // return null.
        if (command instanceof BungeeCommand && !((BungeeCommand) command).isLogs()) {
            return "/" + commandName + " *** top secret ***";
        }
        return event.getMessage();
    }

    @ToString
    public static class HookCallback<T> implements Callback<T> {

        @Getter
        private final List<Callback<T>> hooks = new ArrayList<>();

        @Getter
        private final Callback<T> original;

        public HookCallback(Callback<T> original) {
            this.original = original;
        }

        @Override
        public void done(T event, Throwable throwable) {
            try {
                for (Callback<T> callback : hooks) {
                    try {
                        callback.done(event, throwable);
                    } catch (Exception e) {
                        BungeeCord.getInstance().getLogger().severe("Ошибка обработки callback " + callback);
                        e.printStackTrace();
                    }
                }
            } finally {
                original.done(event, throwable);
            }
        }

    }

    private BungeeUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static Multimap<Plugin, Listener> getListenersByPlugin() {
        return listenersByPlugin;
    }

    public static Map<String, Command> getCommandMap() {
        return commandMap;
    }
}

/*
 * Console command that shuts the proxy down in one of three ways: at once, after a countdown of N
 * seconds, or smoothly once the online count drops to a threshold or a timeout passes. The
 * countdown and the smooth check each run as a repeating AsyncScheduler timer kept in the shared
 * task field, so starting one cancels the other, and /stop cancel cancels whichever is running.
 * Smooth mode also stops listeners and halts NuVotifier, storing in cancel how to undo that. The
 * threshold and timeout come from StopService.
 */
package net.drasavel.bungee.service.stop;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.MessageUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.ThrowingRunnable;
import net.drasavel.core.util.MyObject;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@ConditionalOnBean(StopService.class)
@Component
public class StopCommand extends BungeeCommand {
    private static final Logger log = Logger.getLogger(StopCommand.class.getName());

    @Autowired
    private StopService stopService;

    public StopCommand() {
        super("stop", "drasavel.libsbungee.command.stop", "bstop", "end");
    }

    /**
     * Timer of the running countdown or smooth check, or null; it is replaced each time a new one
     * starts.
     */
    private ScheduledFuture task = null;
    /**
     * Undo action set only by smooth mode; cancelStop runs it and then clears it, so it happens at
     * most once per smooth stop.
     */
    private ThrowingRunnable cancel = null;
    private final List<String> list = Arrays.asList("smooth", "cancel", "60");

    @Override
    public Collection<String> tab(CommandEvent event) {
        String[] args = event.getArgs();
        // Suggestions are offered only for the first argument; later arguments get null.
        if (args.length == 1) {
            return list;
        }
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        String[] args = event.getArgs();
        CommandSender sender = event.getSender();

        // Players are refused, so only a non-player sender such as the console may stop the proxy.
        if (event.getSender() instanceof ProxiedPlayer) {
            sender.sendMessage("Эту команду можно выполнять только из консоли");
            return;
        }

        if (args.length == 0) {
            stop();
            return;
        }

        if (args[0].equalsIgnoreCase("cancel")) {
            cancelStop();
            sender.sendMessage(Message.getTranslation("действие_отменено", event.getSenderLang()));
            return;
        } else if (args[0].equalsIgnoreCase("smooth")) {
            BungeeUtils.cancelTask(task);
            stopSmooth();
            sender.sendMessage("§aГладкое выключение активировано, отменить - /stop cancel");
            return;
        }

        // Zero or any negative number stops at once, the same as giving no argument.
        int sec = event.parseInt(args[0]);
        if (sec <= 0) {
            stop();
            return;
        }

        MessageUtils.broadcast("перезагрузка_через", "%sec%", String.valueOf(sec));
        // Drops a previous countdown or smooth check so that only one timer drives the shutdown.
        BungeeUtils.cancelTask(task);
        task = AsyncScheduler.timer(new Runnable() {
            private int timer = sec;
            @Override
            public void run() {
                // The value is compared before it is decremented. With sec = 3, the ticks at 0, 1,
                // 2, 3 and 4 seconds see 3, 2, 1, 0 and -1, and log 2 and 1 after decrementing.
                // The fifth tick stops the proxy, about sec + 1 seconds after the start.
                if (timer-- < 0) {
                    stop();
                    BungeeUtils.cancelTask(task);
                    return;
                }

                // Only the listed remaining counts reach the log, and every other tick returns
                // silently; the switch first sees sec - 1.
                switch (timer) {
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 10:
                    case 30:
                    case 60:
                        log.info("Перезагрузка через " + timer + ".");
                        break;
                    default:
                        return;
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        // Each session is disconnected with a message in its own language before the proxy itself
        // is stopped.
        for (Session session : Session.getSessions()) {
            session.getPendingConnection().disconnect(Message.getTranslation("перезагрузка_сервера", session.getLang()));
        }
        BungeeCord.getInstance().stop();
    }

    public void cancelStop() {
        BungeeUtils.cancelTask(task);
        // After a countdown, cancel is null, so only the timer is stopped; after a smooth stop,
        // listeners and NuVotifier are restored.
        if (cancel != null) {
            try {
                cancel.run();
            } catch (Throwable e) {
                log.severe("Ошибка при отмене выключения сервера.");
                e.printStackTrace();
            } finally {
                // Cleared even if the undo throws, so a second cancel does not repeat it.
                cancel = null;
            }
        }
    }

    private void stopSmooth() {
        // Stops the proxy's listeners so that no new players can join, while players already
        // connected stay.
        BungeeCord.getInstance().stopListeners();

        try {
            disableNuVotifier();
        } catch (Exception e) {
            log.severe("Ошибка при выключении NuVotifier.");
            e.printStackTrace();
        }

        final long startTime = System.currentTimeMillis();
        task = AsyncScheduler.timer(() -> {
            // Elapsed milliseconds are cut to whole seconds and must exceed the timeout. With
            // 43200 s, the shutdown comes on the first five-second check after 43201 s have
            // passed.
            if ( (System.currentTimeMillis() - startTime)/1000 > stopService.getSmoothStopTimeoutSeconds()) {
                log.info("Таймаут ожидания гладкого выключения, выключаем сервер (гладкое выключение)...");
                BungeeUtils.cancelTask(task);
                stop();
                return;
            }

            // With the default threshold of 0, this waits until no one is online; the timeout
            // check above runs first on each tick.
            if (BungeeCord.getInstance().getOnlineCount() <= stopService.getSmoothStopOnline()) {
                log.info("Онлайн " + BungeeCord.getInstance().getOnlineCount() + " <= " + stopService.getSmoothStopOnline() + ", выключаем сервер (гладкое выключение)...");
                BungeeUtils.cancelTask(task);
                stop();
            }
        }, 0, 5, TimeUnit.SECONDS);

        // Set after the timer starts; it restarts the listeners and reloads NuVotifier, logging a
        // failure of the reload instead of propagating it.
        cancel = () -> {
            BungeeCord.getInstance().startListeners();
            try {
                enableNuVotifier();
            } catch (Exception e1) {
                log.severe("Ошибка при включении NuVotifier.");
                e1.printStackTrace();
            }
        };
    }

    /**
     * Calls the plugin's halt method by name through MyObject, and does nothing when no plugin
     * named NuVotifier is loaded.
     */
    private void disableNuVotifier() {
        Plugin plugin = BungeeCord.getInstance().getPluginManager().getPlugin("NuVotifier");
        if (plugin == null) {
            return;
        }

        MyObject.wrap(plugin).invokeMethod("halt");
    }

    /**
     * Counterpart of disableNuVotifier that invokes reload on the plugin when it is present.
     */
    private void enableNuVotifier() {
        Plugin plugin = BungeeCord.getInstance().getPluginManager().getPlugin("NuVotifier");
        if (plugin == null) {
            return;
        }

        MyObject.wrap(plugin).invokeMethod("reload");
    }
}

package net.drasavel.bungee.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for proxy commands. execute strips bracket wrappers from the arguments and checks the
 * optional permission. For players it then applies a per-session cooldown before wrapping
 * everything in a CommandEvent for the subclass's execute(CommandEvent). Tab completion performs
 * the same permission check and filters suggestions by the last argument. Cooldowns live in a map
 * keyed by session id, written only through setNextUseTime and pruned during reads.
 */
public abstract class BungeeCommand extends Command implements TabExecutor {

    private static final Logger log = Logger.getLogger(BungeeCommand.class.getName());

    /**
     * Maps a session id to the absolute epoch-millisecond time from which the command may be used
     * again.
     */
    private final Map<Integer, Long> nextUseTime = new HashMap<>();
    private long lastCleanUp = System.currentTimeMillis();

    /**
     * Null means any sender may use the command.
     */
    private final String customPermission;
    /**
     * When true, each CommandEvent built by execute has requireAuthorization() called before the
     * subclass runs; onTabComplete never calls it.
     */
    private boolean requireAuthorization = true;
    private boolean logs = true;

    /**
     * Создаёт новую команду
     * @param name Главное название команды
     * @param customPermission кастомный пермишен для доступа к команде, null если не требуется
     * @param aliases Псевдонимы команды
     */
    public BungeeCommand(String name, @Nullable String customPermission, String... aliases) {
        // Passes null as the Bungee permission, so access is governed only by customPermission,
        // which is checked in execute and onTabComplete.
        super(name, null, aliases);
        this.customPermission = customPermission;
    }

    /**
     * Keeps entries that contain the last argument, ignoring case; for example ["Alice", "Bob"]
     * with args ["li"] yields ["Alice"]. args must be non-empty.
     */
    static List<String> filterTabResponse(Collection<String> list, String[] args) {
        return list.stream().filter(el -> StringUtils.containsIgnoreCase(el, args[args.length-1]))
                .collect(Collectors.toList());
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Changes args in place before any check, so the subclass and the error log both see the
        // stripped form.
        this.fixArgs(args);
        if (this.customPermission != null && !sender.hasPermission(this.customPermission)) {
            sender.sendMessage("key:нет_прав");
            return;
        }
        if(sender instanceof ProxiedPlayer) {
            Session session = Session.getSession((ProxiedPlayer) sender);
            // Returns -1 when nothing is stored, which is always before the current time.
            long time = this.getNextUseTime(session.getId());
            long current = System.currentTimeMillis();
            boolean bypassDelay = sender.hasPermission("drasavel.command.bypass_command_delay");
            if(time > current) {
                // The remaining time is truncated to whole seconds; for example 5999 ms left is
                // shown as 5.
                session.sendTranslation(bypassDelay ? "эту_команду_теперь_можно_часто" : "эту_команду_нельзя_часто", "%cmd%", getName(), "%time%", TimeUtils.displaySecond((time - current) / 1000, session.getLang()));
                // Senders with the bypass permission get the notice and the command still runs.
                if(!bypassDelay) {
                    return;
                }
            }
        }
        try {
            CommandEvent event = new CommandEvent(this, args, sender);
            if(this.requireAuthorization) {
                event.requireAuthorization();
            }
            this.execute(event);
        } catch (CommandException ignored) {

        } catch (Exception e) {
            log.info("Ошибка во время выполнения команды /" + getName() + " " + String.join(" ", args));
            e.printStackTrace();
            sender.sendMessage(Message.getTranslation("error.команда", getSenderLang(sender)));
            // Every failing sender gets the generic message, but only holders of this permission
            // also get the error report.
            if(sender.hasPermission("drasavel.libs.error.report")) {
                ChatComponent.getErrorReport(e, Message.getTranslation("ошибка_наведи", getSenderLang(sender))).send(sender);
            }
        }
    }

    /**
     * Console and other non-player senders get Russian.
     */
    private static Lang getSenderLang(CommandSender sender) {
        if(sender instanceof ProxiedPlayer) {
            return Session.getSession((ProxiedPlayer) sender).getLang();
        }
        return Lang.RU;
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        this.fixArgs(args);
        if (this.customPermission != null && !sender.hasPermission(this.customPermission)) {
            return new ArrayList<>(0);
        }
        Collection<String> result;
        try {
            // Both CommandException and unexpected errors produce an empty suggestion list; only
            // unexpected errors are printed.
            result = this.tab(new CommandEvent(this, args, sender));
        } catch (CommandException ignored) {
            result = null;
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        if(result == null) {
            return new ArrayList<>(0);
        }
        return filterTabResponse(result, args);
    }

    public boolean isLogs() {
        return this.logs;
    }

    public void setLogs(boolean logs) {
        this.logs = logs;
    }

    @Nullable
    public Collection<String> tab(CommandEvent event) {
        return event.defaultTabComplete();
    }

    public abstract void execute(CommandEvent event);

    /**
     * Strips one pair of surrounding [] or <> from each argument longer than two characters;
     * "<name>" becomes "name", while "[]" and "<x" stay unchanged.
     */
    private void fixArgs(String[] args) {
        try {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.length() > 2) {
                    char firstChar = arg.charAt(0);
                    char lastChar = arg.charAt(arg.length() - 1);
                    if ((firstChar == '[' && lastChar == ']') || (firstChar == '<' && lastChar == '>')) {
                        args[i] = arg.substring(1, arg.length() - 1);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRequireAuthorization(boolean requireAuthorization) {
        this.requireAuthorization = requireAuthorization;
    }

    public long getNextUseTime(int playerId) {
        long current = System.currentTimeMillis();
        // Expired entries are pruned at most once every 600000 ms (ten minutes), so ids whose
        // cooldown has passed do not accumulate.
        if(current - this.lastCleanUp > 600000L) {
            this.lastCleanUp = current;
            this.nextUseTime.values().removeIf(nextUseTime -> nextUseTime < current);
        }
        return this.nextUseTime.getOrDefault(playerId, -1L);
    }

    public void setNextUseTime(int playerId, long nextUseTime) {
        // Overwrites any earlier value; execute compares the value against
        // System.currentTimeMillis(), so it must be an absolute time, not a duration.
        this.nextUseTime.put(playerId, nextUseTime);
    }

    public String getCustomPermission() {
        return customPermission;
    }

}

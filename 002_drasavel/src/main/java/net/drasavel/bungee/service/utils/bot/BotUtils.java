/*
 * Static helpers for the bot code: text parsing for proxy names, argument joining, duration
 * strings and id tags, plus async lookups of a player and their permissions. The lookups run on
 * AsyncScheduler and deliver their result through a Consumer, so callers must not expect the
 * result to be ready when the call returns.
 */
package net.drasavel.bungee.service.utils.bot;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.service.permission.DefaultPermissionService;
import net.drasavel.core.service.player.DefaultPlayerService;

public class BotUtils {
    private static PlayerService playerService = DefaultPlayerService.getInstance();
    private static PermissionService permissionService = DefaultPermissionService.getInstance();

    /**
     * The whole name must match; the greedy prefix makes the last "vm" followed by digits win, so
     * "eu-vm3-vm12x" gives "vm12". A name with no such part is returned unchanged.
     */
    public static String parseProxyName(String name) {
        Pattern vmPattern = Pattern.compile(".*(vm[0-9]+).*");
        Pattern hostPattern = Pattern.compile(".*(vm[0-9]+).*");
        Matcher vmMatcher = vmPattern.matcher(name);
        Matcher hostMatcher = hostPattern.matcher(name);
        if (vmMatcher.matches())
            return vmMatcher.group(1);
        if (hostMatcher.matches())
            return hostMatcher.group(1);
        return name;
    }

    /**
     * Joins args[start..] with single spaces, e.g. start 1 over ["a","b","c"] gives "b c"; a start
     * at or past the end gives "".
     */
    public static String getArguments(int start, String[] args) {
        StringBuilder s = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            s.append(i == start ? args[i] : (" " + args[i]));
        }
        return s.toString();
    }

    /**
     * Digits build up a number until a unit character ends it, and that number is multiplied by
     * the unit's value from TimeUtils. For "1h30m" the result is 1×value('h') + 30×value('m'). The
     * result is 0 for an unknown unit, a unit with no digits before it, trailing digits with no
     * unit, or an empty string.
     */
    public static long getTime(String data) {
        long time = 0;
        char[] chars = data.toCharArray();
        StringBuilder value = new StringBuilder();
        for (char c : chars) {
            if (TimeUtils.getNumbers().contains(c)) value.append(c);
            else {
                Long type = (Long) TimeUtils.getTimeValue().get(c);
                if (type == null) return 0;
                if (value.length() == 0) return 0;
                // A number too large for an int makes parseInt throw NumberFormatException instead
                // of returning 0.
                time = time + type * Integer.parseInt(value.toString());
                value = new StringBuilder();
            }
        }
        if (value.length() != 0) return 0;
        return time;
    }


    /**
     * Accepts only a whole tag such as "[id123|Name]", which gives 123; anything else gives 0.
     */
    public static int getIdByTag(String tag) {
        Pattern p = Pattern.compile("\\[(id)(\\d+)\\|.+]");
        Matcher m = p.matcher(tag);
        if (m.matches()) {
            String id = m.group(2);
            return Integer.parseInt(id);
        }
        return 0;
    }

    /**
     * A player who is online with "vanish" metadata is reported as not found. The consumer always
     * runs on the async thread and gets null when there is no match.
     */
    public static void getPlayerData(String name, Consumer<PlayerData> consumer) {
        AsyncScheduler.run(() -> {
            PlayerData playerData = playerService.getPlayer(name);
            if (playerData != null) {
                Session sessionIgnore = Session.getSession(playerData.getId());
                if (sessionIgnore != null && sessionIgnore.hasMetadata("vanish")) {
                    playerData = null;
                }
            }
            if (playerData != null)
                consumer.accept(playerData);
            else {
                consumer.accept(null);
            }
        });
    }

    /**
     * A null player is answered with false at once on the caller's thread; otherwise the
     * permission check and the callback run asynchronously.
     */
    public static void getPermBySession(PlayerData player, String perm, Consumer<Boolean> consumer) {
        if (player == null) consumer.accept(false);
        else {
            AsyncScheduler.run(() -> {
                if (permissionService.hasPermission(player.getId(), perm)) {
                    consumer.accept(true);
                } else {
                    consumer.accept(false);
                }
            });
        }
    }
}

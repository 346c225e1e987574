/*
 * Runs an admin proxy command that edits the permission system through PermissionService. It
 * covers player permissions and groups (with optional expiry), group permissions, inheritance and
 * priority, creating and removing groups, reloading, and saving the whole group setup to a YAML
 * dump or applying one back. The tab method suggests the next word from the first word and the
 * word count; a few suggestions are sent later through event.tabComplete. The execute method
 * branches on the first word, checks lengths with event.requireSize and replies with translated
 * messages. Each change is reported to staff through inform, and player-targeted work first
 * resolves PlayerData and then runs on AsyncScheduler.
 */
package net.drasavel.bungee.command;

import com.google.common.collect.Lists;

import java.io.File;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.drasavel.bungee.BungeeLibsPlugin;
import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.PermissionGroup;
import net.drasavel.core.api.PermissionGroupNotFoundException;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.YamlConfig;
import net.drasavel.core.util.bot.BotController;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring creates and wires this bean, which fills the two autowired services before any command
 * call reaches it.
 */
@Component
public class BPexCommand extends BungeeCommand {

    /**
     * Used only by dump apply, to log group names that could not be found.
     */
    private static final Logger log = Logger.getLogger(BPexCommand.class.getName());

    @Autowired
    private BotService botService;

    @Autowired
    private PermissionService permissionService;

    public BPexCommand() {
        // Registers the command label together with the permission node a sender must hold to run
        // it.
        super("b}/'}", "drasavel.libsbungee.command.bpex");
    }

    /**
     * Fixed suggestion lists for tab, one for each argument position and branch; args0 holds the
     * subcommands accepted as the first word.
     */
    private final List<String> args0 = Arrays.asList("dump","user", "group", "reload", "creategroup", "removegroup");
    private final List<String> args3IfSession = Arrays.asList("add", "remove", "group");
    private final List<String> trueFalse = Arrays.asList("true", "false"); 
    private final List<String> args3IfGroup = Arrays.asList( "add", "remove", "group", "priority");
    private final List<String> args4IfSessionGroup = Arrays.asList("add", "remove", "set");
    private final List<String> args4IfGroupGroup = Arrays.asList("add", "remove");

    /**
     * Lists.transform returns a lazy view, so each group name is read again from getAllGroups'
     * list every time the view is accessed.
     */
    private List<String> getGroups() {
        return Lists.transform(permissionService.getAllGroups(), PermissionGroup::getName);
    }

    private List<String> getPermissions() {
        return permissionService.getKnownPermissions();
    }

    /**
     * Returns suggestions by word count; null means no suggestions are given at that point.
     */
    @Override
    public Collection<String> tab(CommandEvent event) {
        final String[] args = event.getArgs();
        final CommandSender sender = event.getSender();
        if (args.length == 1) {
            return args0;
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("user")) {
                return event.getGlobalPlayers();
            } else if (args[0].equalsIgnoreCase("group")) {
                return getGroups();
            } else if (args[0].equalsIgnoreCase("creategroup")) {
                // No list is returned for a new group name: the sender gets a hint message, and
                // control falls through to the final null.
                sender.sendMessage("key:подсказка_введите_текст");
            } else if (args[0].equalsIgnoreCase("removegroup")) {
                return getGroups();
            } else if (args[0].equalsIgnoreCase("dump")) {
                return Arrays.asList("save", "apply");
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("user")) {
                return args3IfSession;
            } else if (args[0].equalsIgnoreCase("group")) {
                return args3IfGroup;
            } else if (args[0].equalsIgnoreCase("creategroup")) {
                return trueFalse;
            }
        } else if (args.length == 4) {
            if (args[0].equalsIgnoreCase("user")) {
                if (args[2].equalsIgnoreCase("group")) {
                    return args4IfSessionGroup;
                } else if (args[2].equalsIgnoreCase("add")) {
                    return getPermissions();
                } else if (args[2].equalsIgnoreCase("remove")) {
                       // The player is looked up by name, and the suggestions are pushed later
                       // through event.tabComplete once the data arrives. This call itself returns
                       // nothing, so the method goes on to its final null.
                       event.getPlayerData(args[1], (playerId) -> {
                            event.tabComplete(permissionService.getPermissions(playerId.getId()).keySet());
                        });
                }
            } else if (args[0].equalsIgnoreCase("group")) {
                 if (args[2].equalsIgnoreCase("group")) {
                    return args4IfGroupGroup;
                } else if (args[2].equalsIgnoreCase("add")) {
                    return getPermissions();
                } else if (args[2].equalsIgnoreCase("remove")) {
                    // An unknown group or any other failure is swallowed, so no suggestions are
                    // shown instead of an error.
                    try {
                        Map<String, Boolean> permissions = permissionService.getPermissions(args[1]);
                        return permissions.keySet();
                    } catch (Exception e) {
                        // ignore
                    }
                } else if (args[2].equalsIgnoreCase("priority")) {
                    sender.sendMessage("key:подсказка_введите_число");
                }
            }
        } else if (args.length == 5) {
            // Position five is shared by user and group: after add it offers the allow flag, and
            // after group it offers group names.
            if (args[0].equalsIgnoreCase("user") || args[0].equalsIgnoreCase("group")) {
                if (args[2].equalsIgnoreCase("add")) {
                    return trueFalse;
                } else if (args[2].equalsIgnoreCase("group")) {
                    // For remove, only groups the target actually has are offered. A player's
                    // groups come asynchronously, and a group's parent groups come directly.
                    if (args[3].equalsIgnoreCase("remove")) {
                        if (args[0].equalsIgnoreCase("user")) {
                            event.getPlayerData(args[1], (playerId) -> {
                                event.tabComplete(permissionService.getGroupsNames(playerId.getId()));
                            });
                        } else {
                            try {
                                List<PermissionGroup> groups = permissionService.getInheritanceGroups(args[1]);
                                return Lists.transform(groups, PermissionGroup::getName);
                            } catch (PermissionGroupNotFoundException e) {
                                // A group that does not exist gives no suggestions.
                                return null;
                            }
                        }
                    }
                    // Any other fourth word after group, such as add or set, is offered every
                    // existing group.
                    return getGroups();
                }
            }
        } else if (args.length == 6 && args[0].equalsIgnoreCase("user") &&
                (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("group"))) {
            // Sample durations for the sixth word, which execute passes to event.parseTime as the
            // expiry.
            return Arrays.asList("7д", "30д");
        }
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        String[] args = event.getArgs();
        final CommandSender sender = event.getSender();
        // The console is labelled CONSOLE, and every other sender is labelled with its session
        // name; this label starts each staff report.
        String who = event.getSender() == BungeeCord.getInstance().getConsole() ? "CONSOLE": event.getSession().getName();
        boolean important = who.equals("CONSOLE");
        // A bare command only prints the help text, with the command name filled in.
        if (args.length == 0) {
            sender.sendMessage(Message.getTranslation("command.help.bungee.pex", event.getSenderLang(), "%cmd%", getName()));
            return;
        }
        if (args[0].equalsIgnoreCase("dump")) {
            event.requireSize(2);
            // The same file in the plugin data folder is written by save and read by apply.
            File file = new File(BungeeLibsPlugin.getInstance().getDataFolder() + File.separator + "permission-dump.yml");
            if (args[1].equalsIgnoreCase("save")) {
                Config config = new YamlConfig(file);
                config.setDescription("perms - известные права");
                config.set("groups", null);
                for (PermissionGroup group : permissionService.getAllGroups()) {
                    // Each group's keys sit under its name; for example, group admin gets
                    // groups.admin.priority, groups.admin.inheritances and groups.admin.perms.
                    String path = "groups." + group.getName() + ".";
                    config.set(path + "priority", group.getPriority());
                    List<PermissionGroup> inheritances = permissionService.getInheritanceGroups(group.getName());
                    config.set(path + "inheritances", Lists.transform(inheritances, PermissionGroup::getName));
                    Map<String, Boolean> permissions = permissionService.getPermissions(group.getName());
                    // Each permission becomes one string, and denied ones get a leading minus; for
                    // example, build:true becomes build and fly:false becomes -fly.
                    config.set(path + "perms", permissions.entrySet().stream()
                            .map(entry -> (entry.getValue() ? "" : "-") + entry.getKey()).collect(Collectors.toList()));
                }
                // The top-level perms list stores every known permission for reference; apply
                // never reads it.
                config.set("perms", permissionService.getKnownPermissions());
                config.save();
                sender.sendMessage("key:дамп.сделан");
            } else if (args[1].equalsIgnoreCase("apply")) {
                // Apply makes the live groups match the file. First it creates the groups that are
                // missing, then it removes the groups the file does not list, and only then it
                // sets each group's priority, parents and permissions. Parents can only be linked
                // once every group named in the file exists.
                if (!file.exists()) {
                    sender.sendMessage("key:файл.не.найден.права");
                    return;
                }
                Config config = new YamlConfig(file);
                Collection<String> groupNames = config.getKeys("groups");
                if (groupNames.isEmpty()) {
                    sender.sendMessage("key:секрция.groups.пуста");
                    return;
                }
                for (String groupName : groupNames) {
                    // Existence is checked by exact, case-sensitive name; new groups are created
                    // with false as the second argument, as creategroup does by default.
                    if (permissionService.getAllGroups().stream().noneMatch(group -> group.getName().equals(groupName))) {
                        permissionService.createGroup(groupName, false);
                    }
                }
                // Any live group whose name is not a key under groups is deleted, so an empty or
                // partial file would remove groups; the empty case is rejected above.
                for (PermissionGroup group : permissionService.getAllGroups()) {
                    if (!groupNames.contains(group.getName())) {
                        permissionService.removeGroup(group.getName());
                    }
                }
                for (String groupName : groupNames) {
                    String path = "groups." + groupName + ".";
                    PermissionGroup group = permissionService.getGroup(groupName);
                    // A group can still be missing if creation did not take effect; it is then
                    // logged and skipped rather than aborting the whole apply.
                    if (group == null) {
                        log.info("[/pex dump apply] Группа " + groupName + " не найдена.");
                        continue;
                    }
                    int priority = config.getInt(path + "priority");
                    // Priority is written only when it differs from the current value.
                    if (group.getPriority() != priority) {
                        permissionService.setPriority(group.getName(), priority);
                    }
                    List<String> inheritances = config.getStringList(path + "inheritances");
                    // Parent names that match no group are logged and dropped, so they are neither
                    // added nor counted as wanted.
                    inheritances.removeIf(inheritedName -> {
                        if (permissionService.getGroup(inheritedName) == null) {
                            log.info("[/pex dump apply] Группа " + inheritedName + " не найдена.");
                            return true;
                        }
                        return false;
                    });
                    // The loop walks a copy of the current parents, so removing a parent inside it
                    // does not change the list being iterated; any parent not listed in the file
                    // is unlinked.
                    for (PermissionGroup inheritance : new ArrayList<>(permissionService.getInheritanceGroups(group.getName()))) {
                        if (!inheritances.contains(inheritance.getName())) {
                            permissionService.removeInheritanceGroup(group.getName(), inheritance.getName());
                        }
                    }
                    for (String inheritanceName : inheritances) {
                        PermissionGroup inheritance = permissionService.getGroup(inheritanceName);
                        if (inheritance != null) {
                            // Only parents that are not already linked are added, so running apply
                            // again on the same file adds nothing.
                            if (!permissionService.getInheritanceGroups(group.getName()).contains(inheritance)) {
                                permissionService.addInheritanceGroup(group.getName(), inheritance.getName());
                            }
                        } else {
                            log.info("[/pex dump apply] Группа " + inheritanceName + " не найдена.");
                        }
                    }
                    Map<String, Boolean> permissions = new LinkedHashMap<>();
                    config.getStringList(path + "perms").forEach(perm -> {
                        // This reverses the dump format: -fly gives fly:false and build gives
                        // build:true. If a name appears twice, the later entry wins, because put
                        // overwrites.
                        boolean allow = !perm.startsWith("-");
                        if (!allow) perm = perm.substring(1);
                        permissions.put(perm, allow);
                    });
                    // Map equality ignores entry order, so the group's permissions are replaced
                    // only when the names or their flags differ.
                    if (!permissionService.getPermissions(groupName).equals(permissions)) {
                        permissionService.setPermissions(groupName, permissions);
                    }
                    
                }
                sender.sendMessage("key:права.применены");
                // One staff report is sent for the whole apply, not one per group.
                inform(who + " выполнил команду /bpex " + String.join(" ", args), important);

            } else {
                event.sendArgumentNotFound();
            }
            return;
        } else if (args[0].equalsIgnoreCase("reload")) {
            ((ReloadableService) permissionService).reload();
            sender.sendMessage("key:конфигурация_перезагружена");
            inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
            return;
        } else if (args[0].equalsIgnoreCase("creategroup")) {
            event.requireSize(2);
            String name = args[1];
            // An existing name is rejected before createGroup is called, so duplicates are refused
            // with a message.
            if (permissionService.getGroup(name) != null) {
                event.sendValueAlreadyExists(name);
                return;
            }
            // The optional third word is parsed only when it is present, because of the
            // short-circuit; otherwise false is passed.
            permissionService.createGroup(name, args.length > 2 && event.parseBoolean(args[2]));
            sender.sendMessage(Message.getTranslation("группа.создана", event.getSenderLang(), "{name}", name));
            inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
            return;
        } else if (args[0].equalsIgnoreCase("removegroup")) {
            event.requireSize(2);
            String name = args[1];
            PermissionGroup group = permissionService.getGroup(name);
            if (group == null) {
                event.sendValueNotFound(name);
                return;
            }
            // The name is taken from the looked-up group rather than from the typed argument.
            permissionService.removeGroup(group.getName());
            sender.sendMessage(Message.getTranslation("группа.удалена", event.getSenderLang(), "{name}", name));
            inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
            return;
        } else if (args[0].equalsIgnoreCase("user")) {
            event.requireSize(2);
            // Player data is resolved by name first, and everything after that runs on
            // AsyncScheduler. As a result, all replies and staff reports for user actions are sent
            // from that task, after execute has already returned.
            event.getPlayerData(event.arg(1), (PlayerData playerData) -> AsyncScheduler.run(() -> {
                // With only a player name given, every stored permission is listed with its true
                // or false value.
                if (args.length == 2) {
                    StringBuilder message = new StringBuilder("§eList perms:");
                    for (Map.Entry<String, Boolean> entry : permissionService.getPermissions(playerData.getId()).entrySet()) {
                        message.append("\n§a - ").append(entry.getKey()).append(":").append(entry.getValue());
                    }
                    sender.sendMessage(message.toString());
                    return;
                }
                event.requireSize(3);
                if (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("remove")) {
                    event.requireSize(4);
                    String permissionName = args[3];
                    if (args[2].equalsIgnoreCase("add")) {
                        // Without a fifth word the permission is granted as true; parseBoolean
                        // runs only when that word exists.
                        boolean allow = args.length <= 4 || event.parseBoolean(args[4]);
                        LocalDateTime expiresOn = null;
                        if (args.length > 5) {
                            // parseTime's result is added in milliseconds; for example, 3600000
                            // makes expiresOn one hour from now. Without a sixth word, expiresOn
                            // stays null, meaning no expiry.
                            expiresOn = LocalDateTime.now().plus(event.parseTime(args[5]), ChronoUnit.MILLIS);
                        }
                        permissionService.setPermission(playerData.getId(), permissionName, allow, expiresOn);
                        // The reply shows the remaining time in seconds, counted again from the
                        // current time; 3600000 ms shows roughly 3600 seconds.
                        sender.sendMessage(Message.getTranslation("право_добавлено_игроку", event.getSenderLang(),
                                "%player%", playerData.getName(), "%perm%", permissionName + ":" + allow +
                                        (expiresOn == null ? "" : ", до удаления: " + TimeUtils.displaySecond(ChronoUnit.SECONDS.between(LocalDateTime.now(), expiresOn), event.getSenderLang()))));
                    } else {
                        permissionService.removePermission(playerData.getId(), permissionName);
                        sender.sendMessage(Message.getTranslation("право_удалено_игроку", event.getSenderLang(),
                                "%player%", playerData.getName(), "%perm%", permissionName));
                    }
                    inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
                } else if (args[2].equalsIgnoreCase("group")) {
                    // With no action after group, the player's current groups are listed.
                    if (args.length == 3) {
                        StringBuilder message = new StringBuilder("§eList groups:");
                        for (PermissionGroup inheritance : permissionService.getGroups(playerData.getId())) {
                            message.append("\n§a - ").append(inheritance.getName());
                        }
                        sender.sendMessage(message.toString());
                        return;
                    }
                    event.requireSize(5);
                    PermissionGroup group = permissionService.getGroup(args[4]);
                    if (group == null) {
                        event.sendValueNotFound(args[4]);
                        return;
                    }
                    LocalDateTime expiresOn = null;
                    // Unlike the equalsIgnoreCase checks elsewhere, switch on a string is
                    // case-sensitive, so ADD or Set falls to default and is reported as an unknown
                    // argument.
                    switch (args[3]) {
                        case "add":
                            if (args.length > 5) {
                                // Here expiresOn only decides whether the reply mentions the
                                // duration. The service gets the duration itself in milliseconds,
                                // and the reply quotes the raw typed word.
                                expiresOn = LocalDateTime.now().plus(event.parseTime(args[5]), ChronoUnit.MILLIS);
                                permissionService.addGroup(playerData.getId(), group.getName(), ChronoUnit.MILLIS, event.parseTime(args[5]));
                            } else {
                                permissionService.addGroup(playerData.getId(), group.getName());
                            }
                            sender.sendMessage(Message.getTranslation("группа_добавлена_игроку", event.getSenderLang(),
                                    "%group%", group.getName() + (expiresOn == null ? "" : ", на: " + args[5]), "%player%", playerData.getName()));
                            inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
                            break;
                        case "remove":
                            permissionService.removeGroup(playerData.getId(), group.getName());
                            sender.sendMessage(Message.getTranslation("группа_удалена_игроку", event.getSenderLang(),
                                    "%group%", group.getName(), "%player%", playerData.getName()));
                            inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
                            break;
                        case "set":
                            if (args.length > 5) {
                                expiresOn = LocalDateTime.now().plus(event.parseTime(args[5]), ChronoUnit.MILLIS);
                            }

                            // Set replaces the player's groups: every current group is removed,
                            // and then the chosen one is added, with expiresOn (null when no
                            // duration was given).
                            Set<PermissionGroup> groups = permissionService.getGroups(playerData.getId());
                            for (PermissionGroup pg : groups) {
                                permissionService.removeGroup(playerData.getId(), pg.getName());
                            }
                            permissionService.addGroup(playerData.getId(), group.getName(), expiresOn);
                            sender.sendMessage(Message.getTranslation("группа_установлена_игроку", event.getSenderLang(),
                                    "%group%", group.getName() + (expiresOn == null ? "" : ", до удаления: " + TimeUtils.displaySecond(ChronoUnit.SECONDS.between(LocalDateTime.now(), expiresOn), event.getSenderLang())), "%player%", playerData.getName()));
                            inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
                            break;
                        default:
                            event.sendArgumentNotFound();
                            break;
                    }

                }
            }));
            return;
        } else if (args[0].equalsIgnoreCase("group")) {
            event.requireSize(2);
            // The group must exist before any group action, including the listing below.
            PermissionGroup group = permissionService.getGroup(args[1]);
            if (group == null) {
                event.sendValueNotFound(args[1]);
                return;
            } 
            if (args.length == 2) {
                StringBuilder message = new StringBuilder("§eList perms:");
                for (Map.Entry<String, Boolean> entry : permissionService.getPermissions(group.getName()).entrySet()) {
                    message.append("\n§a - ").append(entry.getKey()).append(":").append(entry.getValue());
                }
                sender.sendMessage(message.toString());
                return;
            }
            event.requireSize(3);
            if (args[2].equalsIgnoreCase("add") || args[2].equalsIgnoreCase("remove")) {
                    event.requireSize(4);
                    String permission = args[3];
                    if (args[2].equalsIgnoreCase("add")) {
                        // As for players, allow defaults to true without a fifth word, but group
                        // permissions take no expiry.
                        boolean allow = args.length <= 4 || event.parseBoolean(args[4]);
                        permissionService.setPermission(group.getName(), permission, allow);
                        sender.sendMessage(Message.getTranslation("право_добавлено_группе", event.getSenderLang(),
                                "%player%", group.getName(), "%perm%", permission + ":" + allow));
                    } else {
                        permissionService.removePermission(group.getName(), permission);
                        sender.sendMessage(Message.getTranslation("право_удалено_группе", event.getSenderLang(),
                                "%player%", group.getName(), "%perm%", permission));
                    }
                    inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
                    return;
            } else if (args[2].equalsIgnoreCase("group")) {
                // With no action after group, the group's parent groups are listed.
                if (args.length == 3) {
                    StringBuilder message = new StringBuilder("§eList groups:");
                    for (PermissionGroup inheritance : permissionService.getInheritanceGroups(group.getName())) {
                        message.append("\n§a - ").append(inheritance.getName());
                    }
                    sender.sendMessage(message.toString());
                    return;
                }
                event.requireSize(5);
                // The named parent must exist; an unknown name stops here with a not-found
                // message.
                PermissionGroup inheritance = permissionService.getGroup(args[4]);
                if (inheritance == null) {
                    event.sendValueNotFound(args[4]);
                    return;
                }
                // This switch is case-sensitive, just like the one in the user branch.
                switch (args[3]) {
                    case "add":
                        permissionService.addInheritanceGroup(group.getName(), inheritance.getName());
                        sender.sendMessage(Message.getTranslation("группа_добавлена_группе", event.getSenderLang(),
                                "%group%", inheritance.getName(), "%player%", group.getName()));
                        inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
                        break;
                    case "remove":
                        permissionService.removeInheritanceGroup(group.getName(), inheritance.getName());
                        sender.sendMessage(Message.getTranslation("группа_удалена_группе", event.getSenderLang(),
                                "%group%", inheritance.getName(), "%player%", group.getName()));
                        inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
                        break;
                    default:
                        event.sendArgumentNotFound();
                        return;
                }
                return;
            } else if (args[2].equalsIgnoreCase("priority")) {
                // Four words set the priority through event.parseInt, and three words show the
                // current one. Any other count leaves this branch and reaches the not-found reply
                // at the end.
                if (args.length == 4) {
                    permissionService.setPriority(group.getName(), event.parseInt(args[3]));
                    sender.sendMessage(Message.getTranslation("приоритет_группе_установлен", event.getSenderLang(),
                            "%priority%", args[3], "%group%", group.getName()));
                    inform(who + " выполнил команду /bpex " + String.join(" ", args), important);
                    return;
                } else if (args.length == 3) {
                    String priority = String.valueOf(group.getPriority());
                    sender.sendMessage(Message.getTranslation("приоритет_группы", event.getSenderLang(),
                            "%priority%", priority, "%group%", group.getName()));
                    return;
                }
            }
        }
        // Reached for an unknown first word and for word counts that no branch above handles.
        event.sendArgumentNotFound();
    }

    /**
     * Sends the report text to staff through BotController, with a fixed marker and the
     * chat.staff.admins key.
     */
    private void inform(String info, boolean important) {
        BotController.sendStaffMessage("⚡️", info, "chat.staff.admins");
    }


}

/*
 * Lombok @Data settings for one command chat: its command and aliases, permissions, display and
 * message formats, allowed server name pattern, colour flag and per-use cooldown in milliseconds.
 */
package net.drasavel.bungee.service.commandchat;

import java.util.List;
import java.util.regex.Pattern;

import lombok.Data;

@Data
public class CommandChat {
    private String commandName;
    private List<String> commandAliases;
    private String name;
    private String readPermission;
    private String writePermission;
    private String notPermissionMessage;
    private String displayName;
    private String formatMessage;
    private Pattern serverNamePattern;

    private boolean colored;
    private int limitMilliseconds;
}

/*
 * Value holding one proxy's name, its online player names and their update time.
 */
package net.drasavel.core.api;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class BungeeServerStatus {

    private final String bungeeName;

    private final List<String> onlineNames;

    private final LocalDateTime updateTime;

}

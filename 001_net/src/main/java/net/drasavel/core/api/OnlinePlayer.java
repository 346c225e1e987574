/*
 * Pairs a player's PlayerData with the names of the servers the player is on; the Bukkit server
 * name may be null.
 */
package net.drasavel.core.api;

import lombok.AllArgsConstructor;
import org.jetbrains.annotations.Nullable;

@AllArgsConstructor
public class OnlinePlayer {

    private PlayerData playerData;
    private String bungeeServerName;
    @Nullable
    private String bukkitServerName;

    /**
     * Id and name are read through playerData, so it must be non-null when these are called.
     */
    public int getId() {
        return this.playerData.getId();
    }

    public String getName() {
        return this.playerData.getName();
    }

    public PlayerData getPlayerData() {
        return this.playerData;
    }

    public String getBungeeServerName() {
        return this.bungeeServerName;
    }

    @Nullable
    public String getBukkitServerName() {
        return this.bukkitServerName;
    }
}

/*
 * Holds a player's profile record plus a map of per-setting string values, and lets callers read,
 * set and toggle those settings. Lombok generates the accessors, but equality and hash code use
 * only id, and toString prints only id and name. Toggling updates the in-memory map at once and
 * queues the matching database write through AsyncScheduler, so the stored row catches up only
 * when that task runs.
 */
package net.drasavel.core.api;

import java.util.HashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import net.drasavel.core.service.player.DefaultPlayerService;

@NoArgsConstructor
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = {"id", "name"})
public class PlayerData {
    private int id;
    private String name;
    private Lang lang;
    private long lastOnline;
    private long registration;
    private int secondsOnline;
    private String region;
    private String lastIp;
    private String regIp;
    private String email;
    private int version;
    private int regVersion;
    private boolean autoLogin;
    private boolean premium;
    private String lastServerIp;
    private String regServerIp;
    private String lastClientSettings;
    private String regClientSettings;
    // Keyed by setting id; values are strings such as "0"/"1" or "true"/"false".
    private HashMap<Integer, String> settings = new HashMap<>();

    // Leaves lastClientSettings and regClientSettings null; the next constructor sets them as
    // well.
    public PlayerData(int id, String name, Lang lang, long lastOnline, long registration, int secondsOnline,
            String region, String lastIp, String regIp, String email, int version, int regVersion, boolean autoLogin,
            boolean premium, String lastServerIp, String regServerIp) {
        this.id = id;
        this.name = name;
        this.lang = lang;
        this.lastOnline = lastOnline;
        this.registration = registration;
        this.secondsOnline = secondsOnline;
        this.region = region;
        this.lastIp = lastIp;
        this.regIp = regIp;
        this.email = email;
        this.version = version;
        this.regVersion = regVersion;
        this.autoLogin = autoLogin;
        this.premium = premium;
        this.lastServerIp = lastServerIp;
        this.regServerIp = regServerIp;
    }

    public PlayerData(int id, String name, Lang lang, long lastOnline, long registration, int secondsOnline,
            String region, String lastIp, String regIp, String email, int version, int regVersion, boolean autoLogin,
            boolean premium, String lastServerIp, String regServerIp, String lastClientSettings,
            String regClientSettings) {
        this.id = id;
        this.name = name;
        this.lang = lang;
        this.lastOnline = lastOnline;
        this.registration = registration;
        this.secondsOnline = secondsOnline;
        this.region = region;
        this.lastIp = lastIp;
        this.regIp = regIp;
        this.email = email;
        this.version = version;
        this.regVersion = regVersion;
        this.autoLogin = autoLogin;
        this.premium = premium;
        this.lastServerIp = lastServerIp;
        this.regServerIp = regServerIp;
        this.lastClientSettings = lastClientSettings;
        this.regClientSettings = regClientSettings;
    }

    // Changes only the in-memory map, overwriting any value already stored for the id; nothing is
    // written to the database here.
    public void setSetting(int settingId, String value) {
        if (this.settings.containsKey(settingId))
            this.settings.replace(settingId, value);
        else
            this.settings.put(settingId, value);
    }

    // Translates the name to an id through DefaultPlayerService before reading.
    public String getSettingStatus(String settingName) {
        return getSettingStatus(DefaultPlayerService.getInstance().getSettingIDByName(settingName));
    }

    // An id with no stored value reads as "false".
    public String getSettingStatus(int settingId) {
        return this.settings.getOrDefault(settingId, "false");
    }

    public String changeSettingStatus(String settingName) {
        return changeSettingStatus(DefaultPlayerService.getInstance().getSettingIDByName(settingName));
    }

    // Flips a stored value between "1" and "0" or between "true" and "false", and returns the new
    // value. Example: stored "true" becomes "false" through an UPDATE, and any other stored value
    // such as "yes" falls to the default and becomes "0".
    public String changeSettingStatus(int settingId) {
        if (this.settings.containsKey(settingId)){
            String oldValue = this.settings.get(settingId);
            String newValue;
            switch (oldValue){
                case "1":
                    newValue = "0";
                    break;
                case "0":
                    newValue = "1";
                    break;
                case "true":
                    newValue = "false";
                    break;
                case "false":
                    newValue = "true";
                    break;
                default:
                    newValue = "0";
            }
            AsyncScheduler.run(() -> SQL.getJooq().execute("UPDATE `players_settings` SET `value`=? WHERE `player_id`=? AND `setting_id`=?", newValue, this.getId(), settingId));
            this.settings.replace(settingId, newValue);
        } else {
            // An id with no stored value is inserted as "0" rather than flipped from the "false"
            // that getSettingStatus reports for it.
            AsyncScheduler.run(() -> SQL.getJooq().execute("INSERT INTO `players_settings` (`player_id`, `setting_id`, `value`) VALUES (?, ?, ?)", this.getId(), settingId, "0"));
            this.settings.put(settingId, "0");
        }
        // Reads the value just written to the map rather than the database, so it is returned
        // without waiting for the async write.
        return this.settings.get(settingId);
    }

}

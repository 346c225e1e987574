/*
 * Holds one bot user: an id, a Properties bag that stores the linked platform ids and the admin
 * and main flags, the player data and a language. Every typed accessor reads or writes one of the
 * fixed keys "vk", "ds", "tg", "admin" and "main" in that bag, so the named getters and setters
 * and the platform-keyed pair all reach the same stored values.
 */
package net.drasavel.bungee.service.utils.bot.objects;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.PlayerData;

@Setter
@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class BotPlayer {

    private int id;
    private Properties properties;
    private PlayerData playerData;
    private Lang lang;

    /**
     * Writes all five keys in one call; properties must be non-null, or the first put throws
     * NullPointerException.
     */
    public void setData(long vk, long ds, long tg, int admin, int main)
    {
        properties.put("vk", vk);
        properties.put("ds", ds);
        properties.put("tg", tg);
        properties.put("admin", admin);
        properties.put("main", main);
    }

    public long getVk () {
        return properties.get("vk", 0L);
    }
    public void setVk (long vk) {
        properties.put("vk", vk);
    }

    public long getDs() {
        return properties.get("ds", 0L);
    }
    public void setDs(long ds){
        properties.put("ds", ds);
    }

    public long getTg(){
        return properties.get("tg", 0L);
    }
    public void setTg(long tg){
        properties.put("tg", tg);
    }

    // platform - как в заявке на привязку: vk, ds или tg
    public long getByPlatform(String platform) {
        // Lower-casing lets "VK" or "Tg" match. Any other name yields 0L, which is also the
        // default the getters pass to properties.get, and a null platform throws
        // NullPointerException.
        switch (platform.toLowerCase()) {
            case "vk":
                return getVk();
            case "ds":
                return getDs();
            case "tg":
                return getTg();
            default:
                return 0L;
        }
    }

    public void setByPlatform(long id, String platform) {
        // An unrecognised platform falls through every case, so nothing is stored and no error is
        // raised.
        switch (platform.toLowerCase()) {
            case "vk":
                setVk(id);
                break;
            case "ds":
                setDs(id);
                break;
            case "tg":
                setTg(id);
                break;
        }
    }

    public Lang getLang() {
        // Falls back to RU when no language is set; because this getter is written out, Lombok
        // generates no getter for lang.
        return (lang == null ? Lang.RU : lang);
    }

    public boolean isAdmin()
    {
        // Only a stored 1 counts as admin; for example 2, or the default 0, both give false.
        return properties.get("admin", 0) == 1;
    }
    public void setAdmin(int admin)
    {
        properties.put("admin", admin);
    }

    public boolean isMain()
    {
        return properties.get("main", 0) == 1;
    }
    public void setMain(int main)
    {
        properties.put("main", main);
    }

}

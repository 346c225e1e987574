/*
 * Chooses a language for a player from the country of their connection address. Startup runs the
 * GeoIP updater, then onEnable opens the database and reads the "tab-geo" config: a default
 * language and a "regions" map from country code to language name. A lookup goes ip to country
 * through GeoIP, then country to language through regions, falling back to the default when the
 * database is not loaded or the country is unknown or unmapped.
 */
package net.drasavel.bungee.service.geoip;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.BungeeLibsPlugin;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Lang;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Service;

@Service
public class GeoIpService extends ConfigurableService {

    private final static Logger log = Logger.getLogger(GeoIpService.class.getName());

    @Override
    public String getConfigName() {
        return "tab-geo";
    }

    private GeoIP geoIP;

    //Язык по умолчанию
    private Lang defaultLang = Lang.EN;

    //Регионы
    private final HashMap<String, Lang> regions = new HashMap<>();

    //БД
    private final String fireDB = "GeoLite2-Country.mmdb";

    @PostConstruct
    public void onInit() {
        File pathGeoIp = new File(BungeeLibsPlugin.getInstance().getDataFolder() + File.separator + this.fireDB);
        // The update runs before onEnable so that the database file opened there is the freshly
        // unpacked one.
        GeoIpUpdater.checkForUpdatesAndInstall(BungeeLibsPlugin.getInstance().getDataFolder(), pathGeoIp);
        this.onEnable();
    }

    @Override
    public void afterConfigReload() {
        // A reload reopens the database file and re-reads both the default language and the region
        // map.
        this.onEnable();
    }

    public void onEnable() {
        // If opening fails, geoIP keeps its previous reader, which is null on first start;
        // getRegion then returns null and every lookup falls back to the default language.
        try {
            geoIP = new GeoIP(BungeeLibsPlugin.getInstance().getDataFolder() + File.separator + this.fireDB);
        } catch (IOException e) {
            log.severe("Ошибка при загрузке tabgeoapi.");
            e.printStackTrace();
        }

        Config config = this.getConfig();


        //Устанавливаем значения по умолчанию
        config.setIfNotExist("default", defaultLang.getName());
        config.setDefault("regions.US", Lang.EN.getName());
        config.setDefault("regions.UA", Lang.RU.getName());


        // A name that Lang does not recognise is logged and replaced with EN.
        defaultLang = Lang.forName(config.getString("default"));
        if (defaultLang == null) {
            log.severe("Язык по-умолчанию не найден.");
            defaultLang = Lang.EN;
        }

        // Cleared first so that regions removed from the config do not survive a reload; entries
        // with an unknown language are logged and skipped.
        regions.clear();

        //Регионы
        for (String region : config.getKeys("regions")) {
            String langName = config.getString("regions." + region);
            Lang lang = Lang.forName(langName);
            if (lang == null) {
                log.severe("Язык '" + langName + "' региона '" + region + "' не найден.");
                continue;
            }

            regions.put(region, lang);
        }

    }

    public Lang getLang(ProxiedPlayer player) {
        return this.getLang(player.getAddress().getHostString());
    }

    public Lang getLang(PendingConnection connection) {
        return this.getLang(connection.getAddress().getHostString());
    }

    public Lang getLang(String ip) {
        return this.getLangRegion(this.getRegion(ip));
    }

    /**
     * With the built-in defaults, "UA" gives RU, while an unmapped code such as "DE" or the empty
     * string from a failed lookup gives defaultLang.
     */
    public Lang getLangRegion(String region) {
        if (region == null) {
            return defaultLang;
        }

        Lang lang = regions.get(region);
        if (lang == null) {
            return defaultLang;
        }

        return lang;
    }

    public String getRegion(String ip) {
        if (geoIP == null) {
            return null;
        }
        return geoIP.getCountry(ip);
    }

}

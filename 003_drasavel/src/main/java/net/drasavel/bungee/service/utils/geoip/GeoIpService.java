/*
 * Maps a player's IP address to a Lang. GeoIP supplies a country code, and a region table read
 * from config turns that code into a language, with a configured default for anything unmapped.
 * Spring calls onInit once; it refreshes the database file and then runs onEnable. A config reload
 * runs onEnable again, which reopens the database and rebuilds the table. Every getLang overload
 * ends in getLangRegion.
 */
package net.drasavel.bungee.service.utils.geoip;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;

import net.drasavel.bungee.BungeeLibsPlugin;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.util.geo.GeoUtils;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.stereotype.Service;

@Service
public class GeoIpService extends ConfigurableService {

    private static final Logger log = Logger.getLogger(GeoIpService.class.getName());
    private GeoIP geoIP;
    private Lang defaultLang = Lang.EN;
    private final HashMap<String, Lang> regions = new HashMap<>();
    private final String fireDB = "GeoLite2-Country.mmdb";

    @Override
    public String getConfigName() {
        return "tab-geo";
    }

    @PostConstruct
    public void onInit(){
        File pathGeoIp = new File(BungeeLibsPlugin.getInstance().getDataFolder() + File.separator + fireDB);
        Config config = getConfig();
        // The MD5 and download URLs come from config; when they are absent, the updater's own
        // links are written as defaults before the file is checked.
        GeoIpUpdater.checkForUpdatesAndInstall(BungeeLibsPlugin.getInstance().getDataFolder(), pathGeoIp,
                config.getOrSet("download.md5-url", GeoIpUpdater.md5HashLink), config.getOrSet("download.url", GeoIpUpdater.mmdbLink));
        onEnable();
    }

    @Override
    public void afterConfigReload()
    {
        onEnable();
    }

    public void onEnable()
    {
        try
        {
            // On IOException, geoIP keeps its previous value: null on first start, so getRegion
            // returns null, or the old reader after a reload.
            geoIP = new GeoIP(BungeeLibsPlugin.getInstance().getDataFolder() + File.separator + fireDB);
        }
        catch (IOException e)
        {
            log.severe("Ошибка при загрузке tabgeoapi.");
            e.printStackTrace();
        }

        Config config = getConfig();

        // Установка значения по умолчанию
        config.setIfNotExist("default", defaultLang.getName());

        // Регионы по умолчанию
        config.setDefault("regions.US", Lang.EN.getName()); // США
        config.setDefault("regions.UA", Lang.RU.getName()); // Украина

        // An unknown name makes Lang.forName return null; the check below then falls back to EN.
        defaultLang = Lang.forName(config.getString("default"));

        GeoUtils.setIpGeoBaseUrl(config.getOrSet("ipgeobase-url", "http://ipgeobase.ru:7020/geo?ip="));

        // Если не удалось найти дефолтный язык
        if (defaultLang == null)
        {
            log.severe("Язык по-умолчанию не найден.");
            defaultLang = Lang.EN;
        }

        // Cleared first, so regions removed from config stop applying after a reload.
        regions.clear();

        // Загрузка языков по регионам
        for (String region : config.getKeys("regions"))
        {
            String langName = config.getString("regions." + region);

            Lang lang = Lang.forName(langName);

            if (lang == null)
            {
                log.severe("Язык '" + langName + "' региона '" + region + "' не найден.");
                // A region whose language is unknown is skipped, so its players get the default
                // language.
                continue;
            }

            regions.put(region, lang);
        }
    }

    public Lang getLang(ProxiedPlayer player)
    {
        return getLang(player.getAddress().getHostString());
    }

    public Lang getLang(PendingConnection connection)
    {
        return getLang(connection.getAddress().getHostString());
    }

    public Lang getLang(String ip)
    {
        return getLangRegion(getRegion(ip));
    }

    public Lang getLangRegion(String region)
    {
        // A null region (no database) and any unmapped code both resolve to defaultLang, including
        // the empty string GeoIP returns on failure. For example, "US" gives EN with the default
        // table, while "DE" gives the default.
        if (region == null) return defaultLang;

        Lang lang = regions.get(region);

        if (lang == null) return defaultLang;
        else return lang;
    }

    public String getRegion(String ip)
    {
        if (geoIP == null) return null;
        return geoIP.getCountry(ip);
    }

}

package net.drasavel.bungee.service.utils.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GeoIpUpdater fetches the MaxMind DB from its address (here the local DB of stubs/run/geoip/make-db.sh as file
 * URLs) and unpacks it; GeoIP finds an address's country in it.
 */
class GeoIpTest {

    @Test
    void updaterFetchesTheDatabaseAndCountriesAreFound(@TempDir Path dir) throws Exception {
        // The file sits under the basedir system property. Its checksum is at the same address
        // plus ".md5".
        String db = new File(System.getProperty("basedir"), "stubs/run/geoip/GeoLite2-Country.tar.gz").toURI().toString();
        File mmdb = dir.resolve("GeoLite2-Country.mmdb").toFile();

        GeoIpUpdater.checkForUpdatesAndInstall(dir.toFile(), mmdb, db + ".md5", db);

        // The archive stays in the directory next to the unpacked mmdb.
        assertTrue(new File(dir.toFile(), "GeoLite2-Country.tar.gz").isFile());
        GeoIP geoIP = new GeoIP(mmdb.getPath());
        assertEquals("US", geoIP.getCountry("192.0.2.7"));
        assertEquals("UA", geoIP.getCountry("198.51.100.200"));
        // An address with no country gives an empty string, not null.
        assertEquals("", geoIP.getCountry("203.0.113.5"), "an address in no country");
        assertEquals("RU", geoIP.getCountry("127.0.0.1"), "the local address counts as RU");
    }
}

/*
 * Resolves an IP address string to an ISO country code using a MaxMind GeoIP2 country database
 * that is opened once, in the constructor.
 */
package net.drasavel.bungee.service.geoip;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CountryResponse;
import com.maxmind.geoip2.record.Country;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Logger;

public class GeoIP {
    private final static Logger log = Logger.getLogger(GeoIP.class.getName());
    private DatabaseReader reader;


    public GeoIP(String fileName) throws IOException {
        //file
        File database = new File(fileName);
        //parser
        reader = new DatabaseReader.Builder(database).build();
    }


    public String getCountry(String ip) {
        // Only this exact loopback literal is mapped without a lookup; other forms such as
        // "localhost" go through the database.
        if (ip.equals("127.0.0.1")) {
            return "RU";
        }
        try {
            InetAddress ipAddress = InetAddress.getByName(ip);
            CountryResponse response = reader.country(ipAddress);
            Country country = response.getCountry();
            return country.getIsoCode();
        } catch (GeoIp2Exception | IOException e) {
            log.severe("Can't resolve region for IP: " + ip);
            return "";
        }
    }
}

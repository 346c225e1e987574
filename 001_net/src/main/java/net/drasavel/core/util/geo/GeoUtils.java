/*
 * Looks up where an IP address is by asking IpGeoBase over HTTP and reading the country, region
 * and city elements from its XML answer. The service address is a replaceable prefix to which the
 * URL-encoded IP is appended. Network, HTTP and parse errors are logged and yield a location with
 * empty strings, so callers always receive an object.
 */
package net.drasavel.core.util.geo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Определение местоположения IP адреса через IpGeoBase (XML ответ вида
 * {@code <ip-answer><ip value="..."><country>RU</country><region>...</region><city>...</city></ip></ip-answer>}).
 * Адрес сервиса задается настройкой "ipgeobase-url" конфига tab-geo (GeoIpService), к нему дописывается IP.
 */
public final class GeoUtils {

    private static final Logger log = Logger.getLogger(GeoUtils.class.getName());
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * Volatile so a new prefix set by one thread is seen by lookups running on others.
     */
    private static volatile String ipGeoBaseUrl = "http://ipgeobase.ru:7020/geo?ip=";

    public static void setIpGeoBaseUrl(String url) {
        ipGeoBaseUrl = url;
    }

    /**
     * Местоположение IP адреса; при ошибке - с пустыми полями
     */
    public static GeoLocation getIpGeoBaseDataByIp2(String ip) {
        try {
            // The prefix is expected to end where the IP value starts, as the default ends in
            // "ip=".
            URL url = new URL(ipGeoBaseUrl + URLEncoder.encode(ip, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Each timeout is 5 s on its own, so a slow lookup can take longer than 5 s in total.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            byte[] answer;
            try (InputStream in = connection.getInputStream()) {
                // The raw bytes are kept so the parser, not a reader, picks the charset from the
                // XML declaration.
                answer = IOUtils.toByteArray(in);
            }
            // ipgeobase отвечает в windows-1251, если это указано в заголовке XML - парсер это учтет
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A response containing a DOCTYPE fails to parse and ends in the catch, giving empty
            // fields.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(answer));
            return new GeoLocation(text(document, "country"), text(document, "region"), text(document, "city"));
        } catch (Exception e) {
            // An HTTP error status makes getInputStream throw, so it lands here too.
            log.severe("Не удалось определить местоположение IP " + ip + " через ipgeobase: " + e);
            return new GeoLocation("", "", "");
        }
    }

    private static String text(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        // Takes the first element with that tag anywhere in the document; a missing tag gives an
        // empty string.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private GeoUtils() {
        throw new UnsupportedOperationException();
    }
}

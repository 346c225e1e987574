// Stand-in for the IpGeoBase geo service (ipgeobase.ru, "geo?ip=<address>"), which can't be reached here, written
// for this project: it answers in IpGeoBase's XML from the address ranges it is given (country, region, city), or
// "Not found" for an address in none of them. Only the JDK's HTTP server is used, so it also runs alone:
//   java -cp target/classes standin.IpGeoBaseStandIn <port> <a.b.c.d/bits>=<country>,<region>,<city> ...
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IpGeoBaseStandIn implements AutoCloseable {
    private final HttpServer server;
    private final List<String[]> ranges = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:{@code port} (0: any free port); answers GET /geo?ip=... */
    public IpGeoBaseStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/geo", this::handle);
        server.start();
    }

    /** IPv4 addresses in {@code cidr} (e.g. 192.0.2.0/24) are in that country, region and city. */
    public void addRange(String cidr, String country, String region, String city) {
        ranges.add(new String[]{cidr, country, region, city});
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String ip = query == null || !query.startsWith("ip=") ? "" : URLDecoder.decode(query.substring(3), "UTF-8");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ip-answer>\n<ip value=\"")
                .append(escape(ip)).append("\">");
        String[] range = find(ip);
        if (range == null) {
            xml.append("<message>Not found</message>");
        } else {
            xml.append("<inetnum>").append(range[0]).append("</inetnum><country>").append(escape(range[1]))
                    .append("</country><city>").append(escape(range[3])).append("</city><region>")
                    .append(escape(range[2])).append("</region>");
        }
        byte[] bytes = xml.append("</ip>\n</ip-answer>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] find(String ip) {
        long address = ipv4(ip);
        if (address < 0) {
            return null;
        }
        for (String[] range : ranges) {
            String[] cidr = range[0].split("/");
            int bits = Integer.parseInt(cidr[1]);
            long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
            if ((address & mask) == (ipv4(cidr[0]) & mask)) {
                return range;
            }
        }
        return null;
    }

    /** The address as a number, or -1 if it is not a dotted IPv4 address. */
    private static long ipv4(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return -1;
                }
                value = value << 8 | octet;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return value;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        IpGeoBaseStandIn standIn = new IpGeoBaseStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] range = args[i].split("=", 2);
            String[] place = range[1].split(",", 3);
            standIn.addRange(range[0], place[0], place[1], place[2]);
        }
        System.out.println("IpGeoBase stand-in on 127.0.0.1:" + standIn.getPort());
    }
}

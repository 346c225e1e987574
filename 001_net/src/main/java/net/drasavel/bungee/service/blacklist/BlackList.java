/*
 * Holds one IPv4 blacklist in memory as single addresses plus address ranges, both keyed by the
 * 32-bit int form of an address. loadCache fills the sets from the cache file. syncDownload
 * replaces them from the URL and rewrites that file in the same format: a millisecond timestamp,
 * then one address or CIDR net per line. One of the two must run before contains or the public
 * addIpOrNet, because those methods use the sets they create.
 */
package net.drasavel.bungee.service.blacklist;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

public class BlackList {

    private final String url;
    private final File cache;
    private final long cacheTimeSeconds;

    @Getter
    private long lastUpdateMillis;

    @Getter
    private volatile IntHashSet blackIps;

    @Getter
    private volatile IntRangeSet blackNets;


    private static final Pattern netPattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+(/[0-9]+)?");

    public BlackList(String url, File cache, long cacheTimeSeconds) {
        this.url = url;
        this.cache = cache;
        this.cacheTimeSeconds = cacheTimeSeconds;
    }

    @SneakyThrows
    public void loadCache() {
        blackNets = new IntRangeSet();
        blackIps = new IntHashSet(8, 0);
        // Without a cache file the sets stay empty and lastUpdateMillis keeps its value (zero at
        // first), so the caller sees the list as expired.
        if (!cache.exists()) {
            return;
        }
        try (LineIterator iterator = FileUtils.lineIterator(cache, StandardCharsets.UTF_8.name())) {
            if (!iterator.hasNext()) {
                return;
            }
            // first line of the cache file is the download timestamp
            lastUpdateMillis = Long.parseLong(iterator.next());
            while (iterator.hasNext()) {
                String ip = iterator.next();
                // The pattern must match the whole line, so a line with spaces or a trailing
                // comment is skipped.
                if (!isValid(ip)) {
                    continue;
                }
                addIpOrNet(ip);
            }
        }
    }

    @SneakyThrows
    public void syncDownload() {
        IntRangeSet nets = new IntRangeSet();
        IntHashSet ips = new IntHashSet(8, 0);

        // Entries are written to a side file and moved over the cache only after the whole stream
        // was read, so a failed download leaves the old cache and the current sets as they were.
        File temp = new File(cache.getPath() + ".tmp");
        if (temp.exists()) {
            temp.delete();
        }
        temp.createNewFile();

        long current = System.currentTimeMillis();
        URLConnection connection = new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
        try (LineIterator iterator = IOUtils.lineIterator(connection.getInputStream(), StandardCharsets.UTF_8); FileOutputStream stream = new FileOutputStream(temp, true)) {
            // Timestamp taken before the request; it becomes the first line that loadCache parses.
            stream.write(String.valueOf(current).getBytes(StandardCharsets.UTF_8));
            while (iterator.hasNext()) {
                String ip = iterator.next();
                if (!isValid(ip)) {
                    continue;
                }
                stream.write(("\n" + ip).getBytes(StandardCharsets.UTF_8));
                addIpOrNet(ip, ips, nets);
            }
        }
        Files.move(temp.toPath(), cache.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // References are swapped only after the new sets are complete, so lookups never see a
        // half-filled set.
        blackNets = nets;
        blackIps = ips;
        lastUpdateMillis = current;
    }

    public void addIpOrNet(String ip) {
        addIpOrNet(ip, blackIps, blackNets);
    }

    private static void addIpOrNet(String ip, IntHashSet ips, IntRangeSet nets) {
        int mask = 32;
        if (ip.contains("/")) {
            String[] data = ip.split("/");
            mask = Integer.parseInt(data[1]);
            ip = data[0];
        }
        int blackIp = ip2int(ip);
        if (mask == 32) {
            ips.add(blackIp);
        } else {
            // lowest and highest address of the subnet
            int down = blackIp & (0xffffffff << (32 - mask));
            int up = blackIp | (0xffffffff >>> mask);
            nets.addRange(down, up);
        }
    }

    public boolean contains(String ip) {
        int ipInt = ip2int(ip);
        return blackIps.contains(ipInt) || blackNets.contains(ipInt);
    }

    @Override
    public String toString() {
        return "BlackList{" +
                "url='" + url + '\'' +
                '}';
    }

    public static int ip2int(String ip) {
        String[] data = ip.split("\\.");
        return Integer.parseInt(data[0]) << 24 | Integer.parseInt(data[1]) << 16 | Integer.parseInt(data[2]) << 8 | Integer.parseInt(data[3]);
    }

    public static String int2ip(int ip) {
        // Masking each shifted byte with 0xff undoes the sign extension of >>, so a negative int
        // still prints its top octet as 128 to 255.
        return String.format("%d.%d.%d.%d",
                (ip >> 24) & 0xff,
                (ip >> 16) & 0xff,
                (ip >> 8) & 0xff,
                ip & 0xff);
    }

    public static boolean isValid(String ip) {
        return netPattern.matcher(ip).matches();
    }

    public String getUrl() {
        return url;
    }

    public File getCache() {
        return cache;
    }

    public long getCacheTimeSeconds() {
        return cacheTimeSeconds;
    }
}

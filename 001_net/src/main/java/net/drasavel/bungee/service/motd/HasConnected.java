/*
 * Per-connection state for status pings. It holds a language looked up from the client IP by
 * GeoIP. It also holds separate rotating positions in the text list and the hover list, so that
 * repeated pings from one connection cycle through the entries.
 */
package net.drasavel.bungee.service.motd;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Stream;

import net.drasavel.bungee.service.utils.geoip.GeoIpService;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.ServerPing;

public class HasConnected {

    private final GeoIpService geoIpService;

    /**
     * This Random is static, so all instances share it.
     */
    private static final Random random = new Random();
    /**
     * -1 means nothing has been shown yet, and the first call picks a random start.
     */
    private int indexLastText = -1;
    private int indexLastHover = -1;
    private Lang lang;
    private final InetSocketAddress address;

    HasConnected(InetSocketAddress address, GeoIpService geoIpService) {
        this.address = address;
        this.geoIpService = geoIpService;
    }

    /**
     * lang is set only here or by setLang, so one of them must run before a translation is
     * requested.
     */
    public void init() {
        String ip = address.getHostString();
        lang = geoIpService.getLang(ip);
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    /**
     * Example with three texts: a random start of 1 returns texts[1] and leaves the index at 2.
     * The next calls return texts[2], then wrap to texts[0]. An empty list makes nextInt(0) throw
     * IllegalArgumentException.
     */
    public String nextText(List<String> texts) {
        if (indexLastText == -1) {
            indexLastText = random.nextInt(texts.size());
        } else if (indexLastText >= texts.size()) {
            indexLastText = 0;
        }
        String key = texts.get(indexLastText++);
        return Message.getTranslation(key, lang);
    }

    public ServerPing.PlayerInfo[] nextHover(List<String> hovers) {
        if (indexLastHover == -1) {
            indexLastHover = random.nextInt(hovers.size());
        } else if (indexLastHover >= hovers.size()) {
            indexLastHover = 0;
        }
        String key = hovers.get(indexLastHover++);
        // Each line of the translated hover becomes one player entry with a random UUID, so a
        // multi-line text shows as several rows.
        return Stream.of(Message.getTranslation(key, lang).split("\n"))
                .map(s -> new ServerPing.PlayerInfo(s, UUID.randomUUID()))
                .toArray(ServerPing.PlayerInfo[]::new);
    }

    public int getIndexLastText() {
        return indexLastText;
    }
}

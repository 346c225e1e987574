/*
 * Loads a netset list once from a file URI and once from the cache that download wrote. It checks
 * that both report the same update time and the same membership for single addresses and CIDR
 * nets, including the edges of each range.
 */
package net.drasavel.bungee.service.blacklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlackListTest {

    @TempDir
    Path dir;

    @Test
    void addressesAndNetsFromTheListAreBlackAndOthersClean() throws Exception {
        Path netset = dir.resolve("list.netset");
        // Besides entries, the list carries a comment line and a line that is not an address; the
        // assertions below cover only the entries.
        Files.write(netset, ("# firehol\n127.0.0.90\n10.0.0.0/8\n200.1.2.0/24\n200.1.3.0/24\nnot an ip\n0.0.0.0\n")
                .getBytes(StandardCharsets.UTF_8));
        File cache = dir.resolve("list.cache").toFile();

        BlackList downloaded = new BlackList(netset.toUri().toString(), cache, 60);
        downloaded.syncDownload();
        // The source string is never fetched here, so this list can hold only what loadCache reads
        // back.
        BlackList cached = new BlackList("unused", cache, 60);
        cached.loadCache();
        assertEquals(downloaded.getLastUpdateMillis(), cached.getLastUpdateMillis());

        for (BlackList list : new BlackList[]{downloaded, cached}) {
            for (String black : new String[]{"127.0.0.90", "10.0.0.0", "10.200.3.4", "10.255.255.255",
                    "200.1.2.77", "200.1.3.255", "0.0.0.0"}) {
                assertTrue(list.contains(black), black);
            }
            // Each clean address sits just outside a listed address or net.
            for (String clean : new String[]{"127.0.0.91", "11.0.0.0", "9.255.255.255", "200.1.4.0", "200.1.1.255"}) {
                assertFalse(list.contains(clean), clean);
            }
        }
    }
}

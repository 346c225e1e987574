/*
 * Converts a row from the servers table into a BukkitServer, reading its id, name, display name
 * and online limit, plus a host string that may carry a port.
 */
package net.drasavel.core.service.bukkitserver;

import com.google.common.net.HostAndPort;

import java.net.InetSocketAddress;

import net.drasavel.core.api.BukkitServer;

import org.jooq.Record;

public class BukkitServerUtils {

    public static BukkitServer fromRecord(Record serverRecord) {
        String host = serverRecord.get("host", String.class);
        HostAndPort hostAndPort = HostAndPort.fromString(host);
        return new BukkitServer(
                serverRecord.get("id", int.class),
                serverRecord.get("name", String.class),
                serverRecord.get("display_name", String.class),
                serverRecord.get("online_limit", int.class),
                new InetSocketAddress(hostAndPort.getHost(), hostAndPort.getPortOrDefault(25565))
        );
    }

    private BukkitServerUtils() {

    }

}

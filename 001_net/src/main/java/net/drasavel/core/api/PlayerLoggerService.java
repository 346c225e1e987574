/*
 * Takes a protocol version number and a packet string to log.
 */
package net.drasavel.core.api;

public interface PlayerLoggerService {

    void log(int version, String packet);
}

// Stand-in for ua.lokha.jediswrapper (not served by any registry), written for this project:
// a binary pub/sub listener that JedisWrapper calls on its executor.
package ua.lokha.jediswrapper;

@FunctionalInterface
public interface BinaryJedisPubSubListener {
    void onMessage(String channel, byte[] message) throws Exception;
}

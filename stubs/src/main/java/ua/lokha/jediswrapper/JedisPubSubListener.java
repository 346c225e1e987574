// Stand-in for ua.lokha.jediswrapper (not served by any registry), written for this project:
// a text pub/sub listener that JedisWrapper calls on its executor.
package ua.lokha.jediswrapper;

@FunctionalInterface
public interface JedisPubSubListener {
    void onMessage(String channel, String message) throws Exception;
}

// Stand-in for su.selromex.botapi.callback.ResponseCallback (the VK bot library su.selromex:botapi, not served).
package su.selromex.botapi.callback;

/**
 * Stand-in for su.selromex.botapi.callback.ResponseCallback of the VK bot library su.selromex:botapi,
 * which no registry serves: the answer of a VK API call, handed to {@link su.selromex.botapi.utility.VkApi#callSync}.
 */
public interface ResponseCallback {

    /**
     * The body the API answered (JSON: {"response": ...} or {"error": ...})
     */
    void onResponse(String result);

    /**
     * The call could not be made (connection, timeout...)
     */
    void onException(Exception exception);
}

/*
 * Per-user prefix and display name lookups, a batch form keyed by user id, and removal of one
 * user's cached entry.
 */
package net.drasavel.core.api;

import java.util.Collection;
import java.util.Map;

public interface DisplayNameService {

    String getPrefix(int userId);

    String getDefaultPrefix();

    void removeCache(int userId);

    String getDisplayName(int userId);

    Map<Integer, String> getDisplayNames(Collection<Integer> userIds);
}

// Stand-in for com.github.games647.craftapi.UUIDAdapter (craftapi is served by no registry), written for this
// project with only the member the code calls: a UUID from Mojang's form without dashes.
package com.github.games647.craftapi;

import java.util.UUID;

public class UUIDAdapter {

    /** "069a79f444e94726a5befca90e38aaf5" to a UUID. */
    public static UUID parseId(String withoutDashes) {
        return new UUID(Long.parseUnsignedLong(withoutDashes.substring(0, 16), 16),
                Long.parseUnsignedLong(withoutDashes.substring(16), 16));
    }

    private UUIDAdapter() {
    }
}

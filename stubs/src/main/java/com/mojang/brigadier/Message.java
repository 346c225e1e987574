// Stand-in for Mojang's brigadier (com.mojang:brigadier, not served by any registry), written for this project with
// only what the proxy's TabCompleteResponse packet uses: a suggestion's tooltip. Part of the stand-in proxy.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

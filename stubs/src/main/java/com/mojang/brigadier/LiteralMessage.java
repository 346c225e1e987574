// Stand-in for Mojang's brigadier (com.mojang:brigadier, not served by any registry), written for this project with
// only what the proxy's TabCompleteResponse packet uses: a plain text tooltip. Part of the stand-in proxy.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}

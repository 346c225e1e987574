// Stand-in for Mojang's brigadier (com.mojang:brigadier, not served by any registry), written for this project with
// only what the proxy's TabCompleteResponse packet uses: the part of the typed text a suggestion replaces.
package com.mojang.brigadier.context;

/**
 * Unlike brigadier, has no equals or hashCode.
 */
public class StringRange {
    private final int start;
    private final int end;

    public StringRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public static StringRange between(int start, int end) {
        return new StringRange(start, end);
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return end - start;
    }

    @Override
    public String toString() {
        return "StringRange{start=" + start + ", end=" + end + '}';
    }
}

// Stand-in for Mojang's brigadier (com.mojang:brigadier, not served by any registry), written for this project with
// only what the proxy's TabCompleteResponse packet uses: the suggestions for one range of the typed text.
package com.mojang.brigadier.suggestion;

import java.util.List;

import com.mojang.brigadier.context.StringRange;

public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = suggestions;
    }

    public StringRange getRange() {
        return range;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    /**
     * The list only; brigadier's also prints range.
     */
    @Override
    public String toString() {
        return suggestions.toString();
    }
}

// Stand-in for Mojang's brigadier (com.mojang:brigadier, not served by any registry), written for this project with
// only what the proxy's TabCompleteResponse packet uses: one suggested text with its tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /**
     * Text only; brigadier's also prints range, tooltip.
     */
    @Override
    public String toString() {
        return text;
    }
}

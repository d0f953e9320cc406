// Part of the stand-in for the game.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/**
 * Unlike Brigadier's Suggestion, which defines equals and hashCode over range, text and tooltip,
 * this stub defines neither.
 */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) { this(range, text, null); }
    public Suggestion(StringRange range, String text, Message tooltip) { this.range = range; this.text = text; this.tooltip = tooltip; }

    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }

    public String apply(String input) {
        StringBuilder b = new StringBuilder();
        if (range.getStart() > 0) b.append(input, 0, range.getStart());
        b.append(text);
        if (range.getEnd() < input.length()) b.append(input.substring(range.getEnd()));
        return b.toString();
    }

    @Override public int compareTo(Suggestion o) { return text.compareTo(o.text); }
    @Override public String toString() { return "Suggestion{range=" + range + ", text='" + text + "'}"; }
}

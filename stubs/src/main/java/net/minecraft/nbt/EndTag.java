// Part of the stand-in for the game.
package net.minecraft.nbt;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public byte getId() { return TAG_END; }
    @Override public EndTag copy() { return this; }
    /**
     * Empty here; Minecraft gives END.
     */
    @Override public String getAsString() { return ""; }
    @Override public String toString() { return "END"; }
}

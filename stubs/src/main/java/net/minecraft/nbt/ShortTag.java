// Part of the stand-in for the game.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short data;

    ShortTag(short data) { this.data = data; }

    /**
     * Always builds a new tag here; the game hands out cached instances for small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public Number getAsNumber() { return data; }
    @Override public String toString() { return data + "s"; }
}

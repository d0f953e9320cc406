// Part of the stand-in for the game.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.List;

/**
 * Implements only Tag in this stub, so it is no List; Minecraft's IntArrayTag extends
 * CollectionTag of IntTag.
 */
public class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public IntArrayTag(List<? extends Number> data) {
        this.data = new int[data.size()];
        for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i).intValue();
    }

    public int[] getAsIntArray() { return data; }
    public int size() { return data.length; }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    @Override public String getAsString() { return toString(); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append(']').toString();
    }
}

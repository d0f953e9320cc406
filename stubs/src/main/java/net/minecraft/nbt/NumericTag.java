// Part of the stand-in for the game.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {}

    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }
    /**
     * Truncates toward zero, so -1.5 gives -1; the game's float and double tags floor it to -2.
     */
    public int getAsInt() { return getAsNumber().intValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }

    @Override public String getAsString() { return String.valueOf(getAsNumber()); }
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber()); }
    @Override public int hashCode() { return getAsNumber().hashCode(); }
}

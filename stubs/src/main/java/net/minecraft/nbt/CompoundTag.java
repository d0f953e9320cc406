// Part of the stand-in for the game.
package net.minecraft.nbt;

public class CompoundTag implements Tag {
    private final java.util.Map<String, Tag> tags = new java.util.HashMap<>();

    public CompoundTag() {}

    @Override public byte getId() { return TAG_COMPOUND; }
    public java.util.Set<String> getAllKeys() { return tags.keySet(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof Num);
    }
    public void remove(String key) { tags.remove(key); }
    private record Num(byte id, Number value) implements Tag {
        @Override public byte getId() { return id; }
        @Override public Tag copy() { return this; }
        @Override public String getAsString() { return String.valueOf(value); }
    }
    private Number number(String key) {
        Tag tag = tags.get(key);
        return tag instanceof Num n ? n.value : tag instanceof DoubleTag d ? (Number) d.getAsDouble() : tag instanceof FloatTag f ? (Number) f.getAsFloat() : 0;
    }
    public void putByte(String key, byte v) { tags.put(key, new Num((byte) TAG_BYTE, v)); }
    public void putShort(String key, short v) { tags.put(key, new Num((byte) TAG_SHORT, v)); }
    public void putInt(String key, int v) { tags.put(key, new Num((byte) TAG_INT, v)); }
    public void putLong(String key, long v) { tags.put(key, new Num((byte) TAG_LONG, v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putUUID(String key, java.util.UUID v) { putString(key, v.toString()); }
    public boolean hasUUID(String key) { return tags.get(key) instanceof StringTag; }
    public java.util.UUID getUUID(String key) { return java.util.UUID.fromString(getString(key)); }
    public byte getByte(String key) { return number(key).byteValue(); }
    public short getShort(String key) { return number(key).shortValue(); }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }
    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).getId() == type)) return list;
        return new ListTag();
    }
    @Override public CompoundTag copy() { CompoundTag copy = new CompoundTag(); tags.forEach((k, v) -> copy.tags.put(k, v.copy())); return copy; }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && tags.equals(t.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return tags.toString(); }
}

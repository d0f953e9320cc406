// Part of the stand-in for the game.
package net.minecraft.nbt;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

/** Named tags, each under its key. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new HashMap<>()); }

    protected CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }

    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    @Nullable public Tag put(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    public void putByte(String key, byte value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putShort(String key, short value) { tags.put(key, ShortTag.valueOf(value)); }
    public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
    public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }
    public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }
    public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }
    public void putByteArray(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }
    public void putIntArray(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    public void putIntArray(String key, List<Integer> value) { tags.put(key, new IntArrayTag(value)); }
    public void putLongArray(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }
    public void putLongArray(String key, List<Long> value) { tags.put(key, new LongArrayTag(value)); }
    public void putUUID(String key, UUID value) { tags.put(key, NbtUtils.createUUID(value)); }

    @Nullable public Tag get(String key) { return tags.get(key); }

    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) { return tags.containsKey(key); }

    public boolean contains(String key, int type) {
        int id = getTagType(key);
        return id == type || (type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE);
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag t && t.getAsIntArray().length == 4;
    }

    public UUID getUUID(String key) { return NbtUtils.loadUUID(tags.get(key)); }

    private NumericTag number(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte getByte(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String key) { NumericTag n = number(key); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String key) { NumericTag n = number(key); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String key) { NumericTag n = number(key); return n == null ? 0.0F : n.getAsFloat(); }
    public double getDouble(String key) { NumericTag n = number(key); return n == null ? 0.0 : n.getAsDouble(); }
    public boolean getBoolean(String key) { return getByte(key) != 0; }

    public String getString(String key) { return tags.get(key) instanceof StringTag s ? s.getAsString() : ""; }
    public byte[] getByteArray(String key) { return tags.get(key) instanceof ByteArrayTag t ? t.getAsByteArray() : new byte[0]; }
    public int[] getIntArray(String key) { return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public long[] getLongArray(String key) { return tags.get(key) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0]; }
    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }

    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) return list;
        return new ListTag();
    }

    public void remove(String key) { tags.remove(key); }

    /** Copies the other's entries in, merging nested compounds; returns this. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag value = e.getValue();
            if (value instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else tags.put(e.getKey(), value.copy());
        }
        return this;
    }

    @Override public CompoundTag copy() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    public Map<String, Tag> entries() { return Collections.unmodifiableMap(tags); }

    @Override public String getAsString() { return toString(); }
    @Override public boolean equals(Object o) { return this == o || (o instanceof CompoundTag t && tags.equals(t.tags)); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.keySet().stream().sorted().forEach(k -> {
            if (b.length() > 1) b.append(',');
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quoteAndEscape(k)).append(':').append(tags.get(k));
        });
        return b.append('}').toString();
    }
}

// Part of the stand-in for the game.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }
    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override public Tag createList(Stream<Tag> input) {
        List<Tag> tags = input.toList();
        // Lists of bytes stay a ListTag here, while Minecraft's NbtOps turns an all-byte list into
        // a ByteArrayTag, as done below for ints and longs.
        if (!tags.isEmpty() && tags.stream().allMatch(t -> t.getId() == Tag.TAG_INT)) return new IntArrayTag(tags.stream().map(t -> ((IntTag) t).getAsNumber()).toList());
        if (!tags.isEmpty() && tags.stream().allMatch(t -> t.getId() == Tag.TAG_LONG)) return new LongArrayTag(tags.stream().map(t -> ((LongTag) t).getAsNumber()).toList());
        ListTag list = new ListTag();
        boolean mixed = tags.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag t : tags) {
            if (mixed && !(t instanceof CompoundTag)) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", t);
                list.add(wrapper);
            } else list.add(t);
        }
        return list;
    }

    @Override public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach((k, v) -> tag.put(k.getAsString(), v));
        return tag;
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list)
            return DataResult.success(list.stream().map(t -> t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t));
        if (input instanceof IntArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (byte b : a.getAsByteArray()) out.add(ByteTag.valueOf(b));
            return DataResult.success(out.stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c)
            return DataResult.success(c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k))));
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            // Deep-copies every value in this stub; Minecraft's NbtOps puts the same value objects
            // into its new compound.
            CompoundTag copy = c.copy();
            copy.remove(key);
            return copy;
        }
        return input;
    }

    @Override public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            // Array tags reach convertList here; Minecraft's NbtOps hands them to the target's
            // createByteList, createIntList and createLongList.
            default -> convertList(outOps, input);
        };
    }

    @Override public String toString() { return "NBT"; }
}

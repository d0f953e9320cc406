// Part of the stand-in for the game.
package net.minecraft.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import javax.annotation.Nullable;

/** A byte buffer with the game's ways of writing values: var-ints, strings, positions, tags. */
public class FriendlyByteBuf extends ByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final short MAX_STRING_LENGTH = Short.MAX_VALUE;
    public static final int MAX_COMPONENT_STRING_LENGTH = 262144;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf getSource() { return source; }

    public static int getVarIntSize(int value) {
        for (int i = 1; i < 5; i++) if ((value & -1 << i * 7) == 0) return i;
        return 5;
    }

    public static int getVarLongSize(long value) {
        for (int i = 1; i < 10; i++) if ((value & -1L << i * 7) == 0L) return i;
        return 10;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0, size = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << size++ * 7;
            if (size > 5) throw new IllegalStateException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0L;
        int size = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << size++ * 7;
            if (size > 10) throw new IllegalStateException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, MAX_STRING_LENGTH); }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Text over the limit throws IllegalArgumentException here, while the game throws Netty's
        // EncoderException for this check and for the encoded byte count.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Each failed check in this method throws IllegalStateException, where the game throws
        // Netty's DecoderException at the same limits.
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }

    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }

    public <E extends Enum<E>> void writeEnumSet(EnumSet<E> set, Class<E> type) {
        E[] values = type.getEnumConstants();
        BitSet bits = new BitSet(values.length);
        for (int i = 0; i < values.length; i++) if (set.contains(values[i])) bits.set(i);
        writeFixedBitSet(bits, values.length);
    }

    public <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> type) {
        E[] values = type.getEnumConstants();
        BitSet bits = readFixedBitSet(values.length);
        EnumSet<E> set = EnumSet.noneOf(type);
        for (int i = 0; i < values.length; i++) if (bits.get(i)) set.add(values[i]);
        return set;
    }

    public void writeFixedBitSet(BitSet bits, int size) {
        // With no length check, bytes past size/8 rounded up are dropped silently (size 10 keeps 2
        // bytes), and bits above size inside the last kept byte stay set; the game throws an
        // EncoderException whenever the set's length exceeds size.
        byte[] bytes = java.util.Arrays.copyOf(bits.toByteArray(), -Math.floorDiv(-size, 8));
        writeBytes(bytes);
    }

    public BitSet readFixedBitSet(int size) {
        byte[] bytes = new byte[-Math.floorDiv(-size, 8)];
        readBytes(bytes);
        return BitSet.valueOf(bytes);
    }

    public void writeBitSet(BitSet bits) { writeLongArray(bits.toLongArray()); }
    public BitSet readBitSet() { return BitSet.valueOf(readLongArray()); }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() { return readByteArray(readableBytes()); }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        // An oversized length throws IllegalStateException here; the game throws a
        // DecoderException with this message.
        if (length > maxLength) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) writeVarInt(v);
        return this;
    }

    public int[] readVarIntArray() { return readVarIntArray(readableBytes()); }

    public int[] readVarIntArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength) throw new IllegalStateException("VarIntArray with size " + length + " is bigger than allowed " + maxLength);
        int[] values = new int[length];
        for (int i = 0; i < length; i++) values[i] = readVarInt();
        return values;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long v : values) writeLong(v);
        return this;
    }

    public long[] readLongArray() {
        int length = readVarInt();
        if (length > readableBytes() / 8) throw new IllegalStateException("LongArray with size " + length + " is bigger than allowed " + readableBytes() / 8);
        long[] values = new long[length];
        for (int i = 0; i < length; i++) values[i] = readLong();
        return values;
    }

    public FriendlyByteBuf writeNbt(@Nullable Tag tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write NBT", e);
        }
        writeBytes(bytes.toByteArray());
        return this;
    }

    @Nullable public CompoundTag readNbt() {
        Tag tag = readNbtTag();
        // A tag that is not a compound gives null in this stub, unlike the game, which throws a
        // DecoderException naming the tag.
        return tag instanceof CompoundTag compound ? compound : null;
    }

    /**
     * Reads with no size quota, so DEFAULT_NBT_QUOTA plays no part here; the game counts bytes
     * read against that quota and throws once a tag goes past it.
     */
    @Nullable public Tag readNbtTag() {
        int start = readerIndex();
        byte[] rest = new byte[readableBytes()];
        getBytes(start, rest);
        ByteArrayInputStream in = new ByteArrayInputStream(rest);
        try {
            Tag tag = NbtIo.readAnyTag(new DataInputStream(in));
            readerIndex(start + rest.length - in.available());
            return tag == EndTag.INSTANCE ? null : tag;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT", e);
        }
    }

    public FriendlyByteBuf writeVec3(Vec3 vec) {
        writeDouble(vec.x);
        writeDouble(vec.y);
        writeDouble(vec.z);
        return this;
    }

    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }

    public FriendlyByteBuf writeVector3f(Vector3f vec) {
        writeFloat(vec.x());
        writeFloat(vec.y());
        writeFloat(vec.z());
        return this;
    }

    public Vector3f readVector3f() { return new Vector3f(readFloat(), readFloat(), readFloat()); }

    public <T> void writeCollection(Collection<T> collection, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(collection.size());
        for (T t : collection) writer.accept(this, t);
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, Function<? super FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        C collection = factory.apply(size);
        for (int i = 0; i < size; i++) collection.add(reader.apply(this));
        return collection;
    }

    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }

    public <K, V> void writeMap(Map<K, V> map, BiConsumer<? super FriendlyByteBuf, K> keyWriter, BiConsumer<? super FriendlyByteBuf, V> valueWriter) {
        writeVarInt(map.size());
        map.forEach((k, v) -> { keyWriter.accept(this, k); valueWriter.accept(this, v); });
    }

    public <K, V> Map<K, V> readMap(Function<? super FriendlyByteBuf, K> keyReader, Function<? super FriendlyByteBuf, V> valueReader) {
        int size = readVarInt();
        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < size; i++) map.put(keyReader.apply(this), valueReader.apply(this));
        return map;
    }

    public <T> void writeOptional(Optional<T> value, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.accept(this, v));
    }

    public <T> Optional<T> readOptional(Function<? super FriendlyByteBuf, T> reader) { return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty(); }

    public <T> void writeNullable(@Nullable T value, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value != null);
        if (value != null) writer.accept(this, value);
    }

    @Nullable public <T> T readNullable(Function<? super FriendlyByteBuf, T> reader) { return readBoolean() ? reader.apply(this) : null; }

    public <T> void writeJsonWithCodec(Codec<T> codec, T value) {
        writeUtf(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow(e -> new IllegalStateException("Failed to encode: " + e + " " + value)).toString());
    }

    public <T> T readJsonWithCodec(Codec<T> codec) {
        JsonElement json = JsonParser.parseString(readUtf());
        return codec.parse(JsonOps.INSTANCE, json).getOrThrow(e -> new IllegalStateException("Failed to decode json: " + e));
    }

    public <T> T readWithCodecTrusted(net.minecraft.nbt.NbtOps ops, Codec<T> codec) {
        Tag tag = readNbtTag();
        return codec.parse(ops, tag).getOrThrow(e -> new IllegalStateException("Failed to decode: " + e + " " + tag));
    }

    public <T> void writeWithCodec(net.minecraft.nbt.NbtOps ops, Codec<T> codec, T value) {
        writeNbt(codec.encodeStart(ops, value).getOrThrow(e -> new IllegalStateException("Failed to encode: " + e + " " + value)));
    }

    public void writeComponent(Component component) { writeJsonWithCodec(ComponentSerialization.CODEC, component); }
    public Component readComponent() { return readJsonWithCodec(ComponentSerialization.CODEC); }

    public FriendlyByteBuf wrap(ByteBuf buf) { return new FriendlyByteBuf(buf); }

    public static FriendlyByteBuf of() { return new FriendlyByteBuf(Unpooled.buffer()); }

    // What follows hands every plain buffer operation to the source buffer.
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int decrement) { return source.release(decrement); }
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int a0) { source.capacity(a0); return this; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder a0) { return source.order(a0); }
    @Override public ByteBuf unwrap() { return source.unwrap(); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return source.asReadOnly(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { source.readerIndex(a0); return this; }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { source.writerIndex(a0); return this; }
    @Override public ByteBuf setIndex(int a0, int a1) { source.setIndex(a0, a1); return this; }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a0) { return source.isReadable(a0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a0) { return source.isWritable(a0); }
    @Override public ByteBuf clear() { source.clear(); return this; }
    @Override public ByteBuf markReaderIndex() { source.markReaderIndex(); return this; }
    @Override public ByteBuf resetReaderIndex() { source.resetReaderIndex(); return this; }
    @Override public ByteBuf markWriterIndex() { source.markWriterIndex(); return this; }
    @Override public ByteBuf resetWriterIndex() { source.resetWriterIndex(); return this; }
    @Override public ByteBuf discardReadBytes() { source.discardReadBytes(); return this; }
    @Override public ByteBuf discardSomeReadBytes() { source.discardSomeReadBytes(); return this; }
    @Override public ByteBuf ensureWritable(int a0) { source.ensureWritable(a0); return this; }
    @Override public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    @Override public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    @Override public byte getByte(int a0) { return source.getByte(a0); }
    @Override public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    @Override public short getShort(int a0) { return source.getShort(a0); }
    @Override public short getShortLE(int a0) { return source.getShortLE(a0); }
    @Override public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    @Override public int getMedium(int a0) { return source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    @Override public int getInt(int a0) { return source.getInt(a0); }
    @Override public int getIntLE(int a0) { return source.getIntLE(a0); }
    @Override public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    @Override public long getLong(int a0) { return source.getLong(a0); }
    @Override public long getLongLE(int a0) { return source.getLongLE(a0); }
    @Override public char getChar(int a0) { return source.getChar(a0); }
    @Override public float getFloat(int a0) { return source.getFloat(a0); }
    @Override public double getDouble(int a0) { return source.getDouble(a0); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { source.getBytes(a0, a1); return this; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { source.getBytes(a0, a1, a2); return this; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { source.getBytes(a0, a1); return this; }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { source.getBytes(a0, a1, a2, a3); return this; }
    @Override public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { source.getBytes(a0, a1); return this; }
    @Override public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { source.getBytes(a0, a1, a2); return this; }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }
    @Override public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { source.setBoolean(a0, a1); return this; }
    @Override public ByteBuf setByte(int a0, int a1) { source.setByte(a0, a1); return this; }
    @Override public ByteBuf setShort(int a0, int a1) { source.setShort(a0, a1); return this; }
    @Override public ByteBuf setShortLE(int a0, int a1) { source.setShortLE(a0, a1); return this; }
    @Override public ByteBuf setMedium(int a0, int a1) { source.setMedium(a0, a1); return this; }
    @Override public ByteBuf setMediumLE(int a0, int a1) { source.setMediumLE(a0, a1); return this; }
    @Override public ByteBuf setInt(int a0, int a1) { source.setInt(a0, a1); return this; }
    @Override public ByteBuf setIntLE(int a0, int a1) { source.setIntLE(a0, a1); return this; }
    @Override public ByteBuf setLong(int a0, long a1) { source.setLong(a0, a1); return this; }
    @Override public ByteBuf setLongLE(int a0, long a1) { source.setLongLE(a0, a1); return this; }
    @Override public ByteBuf setChar(int a0, int a1) { source.setChar(a0, a1); return this; }
    @Override public ByteBuf setFloat(int a0, float a1) { source.setFloat(a0, a1); return this; }
    @Override public ByteBuf setDouble(int a0, double a1) { source.setDouble(a0, a1); return this; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { source.setBytes(a0, a1); return this; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { source.setBytes(a0, a1, a2); return this; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { source.setBytes(a0, a1); return this; }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { source.setBytes(a0, a1, a2, a3); return this; }
    @Override public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { source.setBytes(a0, a1); return this; }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setZero(int a0, int a1) { source.setZero(a0, a1); return this; }
    @Override public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int a0) { return source.readBytes(a0); }
    @Override public ByteBuf readSlice(int a0) { return source.readSlice(a0); }
    @Override public ByteBuf readRetainedSlice(int a0) { return source.readRetainedSlice(a0); }
    @Override public ByteBuf readBytes(ByteBuf a0) { source.readBytes(a0); return this; }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { source.readBytes(a0, a1); return this; }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { source.readBytes(a0, a1, a2); return this; }
    @Override public ByteBuf readBytes(byte[] a0) { source.readBytes(a0); return this; }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { source.readBytes(a0, a1, a2); return this; }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer a0) { source.readBytes(a0); return this; }
    @Override public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { source.readBytes(a0, a1); return this; }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    @Override public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }
    @Override public ByteBuf skipBytes(int a0) { source.skipBytes(a0); return this; }
    @Override public ByteBuf writeBoolean(boolean a0) { source.writeBoolean(a0); return this; }
    @Override public ByteBuf writeByte(int a0) { source.writeByte(a0); return this; }
    @Override public ByteBuf writeShort(int a0) { source.writeShort(a0); return this; }
    @Override public ByteBuf writeShortLE(int a0) { source.writeShortLE(a0); return this; }
    @Override public ByteBuf writeMedium(int a0) { source.writeMedium(a0); return this; }
    @Override public ByteBuf writeMediumLE(int a0) { source.writeMediumLE(a0); return this; }
    @Override public ByteBuf writeInt(int a0) { source.writeInt(a0); return this; }
    @Override public ByteBuf writeIntLE(int a0) { source.writeIntLE(a0); return this; }
    @Override public ByteBuf writeLong(long a0) { source.writeLong(a0); return this; }
    @Override public ByteBuf writeLongLE(long a0) { source.writeLongLE(a0); return this; }
    @Override public ByteBuf writeChar(int a0) { source.writeChar(a0); return this; }
    @Override public ByteBuf writeFloat(float a0) { source.writeFloat(a0); return this; }
    @Override public ByteBuf writeDouble(double a0) { source.writeDouble(a0); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a0) { source.writeBytes(a0); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { source.writeBytes(a0, a1); return this; }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }
    @Override public ByteBuf writeBytes(byte[] a0) { source.writeBytes(a0); return this; }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { source.writeBytes(a0, a1, a2); return this; }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer a0) { source.writeBytes(a0); return this; }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeZero(int a0) { source.writeZero(a0); return this; }
    @Override public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }
    @Override public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    @Override public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    @Override public ByteBuf copy() { return source.copy(); }
    @Override public ByteBuf copy(int a0, int a1) { return source.copy(a0, a1); }
    @Override public ByteBuf slice() { return source.slice(); }
    /**
     * Returns this buffer, not the retained slice that source makes, although source's reference
     * count still rises; the game's class returns that slice.
     */
    @Override public ByteBuf retainedSlice() { source.retainedSlice(); return this; }
    @Override public ByteBuf slice(int a0, int a1) { return source.slice(a0, a1); }
    /**
     * Returns this buffer, not the retained slice of the given range; the game's class returns the
     * slice from source.
     */
    @Override public ByteBuf retainedSlice(int a0, int a1) { source.retainedSlice(a0, a1); return this; }
    @Override public ByteBuf duplicate() { return source.duplicate(); }
    /**
     * Returns this buffer, not the retained duplicate that source makes; the game's class returns
     * that duplicate.
     */
    @Override public ByteBuf retainedDuplicate() { source.retainedDuplicate(); return this; }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(java.nio.charset.Charset a0) { return source.toString(a0); }
    @Override public String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object a0) { return source.equals(a0); }
    @Override public int compareTo(ByteBuf a0) { return source.compareTo(a0); }
    @Override public String toString() { return source.toString(); }
    @Override public ByteBuf retain(int a0) { source.retain(a0); return this; }
    @Override public ByteBuf retain() { source.retain(); return this; }
    @Override public ByteBuf touch() { source.touch(); return this; }
    @Override public ByteBuf touch(Object a0) { source.touch(a0); return this; }
}

// Part of the stand-in for the game.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntFunction;

/** Stream codecs of plain values. */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((buf, v) -> buf.writeShort(v), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeVarInt(v), buf -> new FriendlyByteBuf(buf).readVarInt());
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeVarLong(v), buf -> new FriendlyByteBuf(buf).readVarLong());
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeByteArray(v), buf -> new FriendlyByteBuf(buf).readByteArray());
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(Short.MAX_VALUE);
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeNbt(v), buf -> new FriendlyByteBuf(buf).readNbtTag());
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeNbt(v), buf -> {
        CompoundTag tag = new FriendlyByteBuf(buf).readNbt();
        // An absent tag decodes to a new empty CompoundTag here, while the game's codec throws for
        // anything that is not a compound.
        return tag == null ? new CompoundTag() : tag;
    });
    /**
     * This is the same codec as COMPOUND_TAG in the stub, while the game's trusted variant reads
     * without the NBT size limit.
     */
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = COMPOUND_TAG;
    StreamCodec<ByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.of(
            (buf, v) -> new FriendlyByteBuf(buf).writeNbt(v.orElse(null)), buf -> Optional.ofNullable(new FriendlyByteBuf(buf).readNbt()));
    StreamCodec<ByteBuf, UUID> UUID_CODEC = StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeUUID(v), buf -> new FriendlyByteBuf(buf).readUUID());

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, v) -> new FriendlyByteBuf(buf).writeUtf(v, maxLength), buf -> new FriendlyByteBuf(buf).readUtf(maxLength));
    }

    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return TAG.map(tag -> codec.parse(NbtOps.INSTANCE, tag).getOrThrow(e -> new IllegalStateException("Failed to decode: " + e + " " + tag)),
                value -> codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(e -> new IllegalStateException("Failed to encode: " + e + " " + value)));
    }

    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) { return fromCodec(codec); }

    /**
     * Encodes with plain NbtOps and ignores the buffer's registries, while the game builds
     * RegistryOps from the buffer's registry access. Codecs that look up registry entries get no
     * registries here.
     */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) { return fromCodec(codec).cast(); }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistriesTrusted(Codec<T> codec) { return fromCodecWithRegistries(codec); }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, v) -> {
            buf.writeBoolean(v.isPresent());
            v.ifPresent(value -> codec.encode(buf, value));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((buf, values) -> {
            if (values.size() > maxSize) throw new IllegalStateException(values.size() + " elements exceeded max size of: " + maxSize);
            VAR_INT.encode(buf, values.size());
            for (V v : values) codec.encode(buf, v);
        }, buf -> {
            int size = VAR_INT.decode(buf);
            if (size > maxSize) throw new IllegalStateException(size + " elements exceeded max size of: " + maxSize);
            C values = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) values.add(codec.decode(buf));
            return values;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() { return codec -> collection(ArrayList::new, codec); }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) { return codec -> collection(ArrayList::new, codec, maxSize); }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, map) -> {
            VAR_INT.encode(buf, map.size());
            map.forEach((k, v) -> { keyCodec.encode(buf, k); valueCodec.encode(buf, v); });
        }, buf -> {
            int size = VAR_INT.decode(buf);
            M map = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) map.put(keyCodec.decode(buf), valueCodec.decode(buf));
            return map;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, java.util.function.ToIntFunction<T> toId) {
        return StreamCodec.of((buf, v) -> VAR_INT.encode(buf, toId.applyAsInt(v)), buf -> byId.apply(VAR_INT.decode(buf)));
    }

}

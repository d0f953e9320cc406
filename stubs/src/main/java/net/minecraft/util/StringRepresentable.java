// Part of the stand-in for the game.
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

/** A value written by its serialized name. */
public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) { return fromEnumWithMapping(values, s -> s); }

    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnumWithMapping(Supplier<E[]> values, Function<String, String> mapping) {
        Map<String, E> byName = new java.util.LinkedHashMap<>();
        for (E e : values.get()) byName.put(mapping.apply(e.getSerializedName()), e);
        return new EnumCodec<E>(byName);
    }

    static <T extends StringRepresentable> Codec<T> fromValues(Supplier<T[]> values) {
        T[] all = values.get();
        Map<String, T> byName = Arrays.stream(all).collect(Collectors.toMap(StringRepresentable::getSerializedName, e -> e));
        return Codec.STRING.comapFlatMap(s -> byName.containsKey(s) ? DataResult.success(byName.get(s)) : DataResult.error(() -> "Unknown element name: " + s), StringRepresentable::getSerializedName);
    }

    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName;

        EnumCodec(Map<String, E> byName) { this.byName = byName; }

        @Nullable public E byName(@Nullable String name) { return name == null ? null : byName.get(name); }
        public E byName(@Nullable String name, E fallback) { E e = byName(name); return e != null ? e : fallback; }

        /**
         * This always writes the serialized name; under compressed ops the game's enum codec
         * writes the ordinal instead.
         */
        @Override public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return Codec.STRING.encode(input.getSerializedName(), ops, prefix);
        }

        @Override public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> byName.containsKey(s)
                    ? DataResult.success(Pair.of(byName.get(s), ops.empty()))
                    : DataResult.error(() -> "Unknown element name: " + s));
        }
    }
}

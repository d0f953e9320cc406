// Part of the stand-in for the game.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** A codec of a single plain value. */
public interface PrimitiveCodec<A> extends Codec<A> {
    <T> DataResult<A> read(DynamicOps<T> ops, T input);

    <T> T write(DynamicOps<T> ops, A value);

    @Override default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return read(ops, input).map(a -> Pair.of(a, ops.empty()));
    }

    @Override default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        if (!prefix.equals(ops.empty())) return DataResult.error(() -> "Cannot encode a value into a non-empty prefix " + prefix, prefix);
        return DataResult.success(write(ops, input));
    }
}

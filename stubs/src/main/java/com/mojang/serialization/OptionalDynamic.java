// Part of the stand-in for the game.
package com.mojang.serialization;

import java.util.Optional;

/** The result of looking up a key in a {@link Dynamic}: a value or a missing one. */
public final class OptionalDynamic<T> {
    private final DynamicOps<T> ops;
    private final DataResult<Dynamic<T>> delegate;

    public OptionalDynamic(DynamicOps<T> ops, DataResult<Dynamic<T>> delegate) { this.ops = ops; this.delegate = delegate; }

    public DataResult<Dynamic<T>> get() { return delegate; }
    public Optional<Dynamic<T>> result() { return delegate.result(); }
    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, delegate.flatMap(d -> d.get(key).get()));
    }
    public Dynamic<T> orElseEmptyMap() { return result().orElseGet(() -> new Dynamic<>(ops, ops.emptyMap())); }
    public String asString(String fallback) { return result().map(d -> d.asString(fallback)).orElse(fallback); }
    public int asInt(int fallback) { return result().map(d -> d.asInt(fallback)).orElse(fallback); }
    public long asLong(long fallback) { return result().map(d -> d.asLong(fallback)).orElse(fallback); }
    public double asDouble(double fallback) { return result().map(d -> d.asDouble(fallback)).orElse(fallback); }
    public boolean asBoolean(boolean fallback) { return result().map(d -> d.asBoolean(fallback)).orElse(fallback); }
    public DataResult<String> asString() { return delegate.flatMap(Dynamic::asString); }
}

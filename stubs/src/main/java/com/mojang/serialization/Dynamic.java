// Part of the stand-in for the game.
package com.mojang.serialization;

import java.util.Optional;

/** A value together with the ops of its format. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }
    public Dynamic(DynamicOps<T> ops, T value) { this.ops = ops; this.value = value == null ? ops.empty() : value; }

    public DynamicOps<T> getOps() { return ops; }
    public T getValue() { return value; }

    public OptionalDynamic<T> get(String key) {
        return new OptionalDynamic<>(ops, ops.get(value, key).map(v -> new Dynamic<>(ops, v)));
    }

    public DataResult<T> getElement(String key) { return ops.get(value, key); }

    public Dynamic<T> set(String key, Dynamic<?> other) { return new Dynamic<>(ops, ops.set(value, key, other.cast(ops))); }
    public Dynamic<T> remove(String key) { return new Dynamic<>(ops, ops.remove(value, key)); }

    public Dynamic<T> createString(String s) { return new Dynamic<>(ops, ops.createString(s)); }
    public Dynamic<T> createInt(int i) { return new Dynamic<>(ops, ops.createInt(i)); }
    public Dynamic<T> createLong(long l) { return new Dynamic<>(ops, ops.createLong(l)); }
    public Dynamic<T> createDouble(double d) { return new Dynamic<>(ops, ops.createDouble(d)); }
    public Dynamic<T> createBoolean(boolean b) { return new Dynamic<>(ops, ops.createBoolean(b)); }
    public Dynamic<T> emptyMap() { return new Dynamic<>(ops, ops.emptyMap()); }

    public DataResult<String> asString() { return ops.getStringValue(value); }
    public String asString(String fallback) { return asString().result().orElse(fallback); }
    public DataResult<Number> asNumber() { return ops.getNumberValue(value); }
    public int asInt(int fallback) { return asNumber().result().map(Number::intValue).orElse(fallback); }
    public long asLong(long fallback) { return asNumber().result().map(Number::longValue).orElse(fallback); }
    public double asDouble(double fallback) { return asNumber().result().map(Number::doubleValue).orElse(fallback); }
    public boolean asBoolean(boolean fallback) { return ops.getBooleanValue(value).result().orElse(fallback); }

    /** The value in another format. */
    @SuppressWarnings("unchecked")
    public <U> U cast(DynamicOps<U> outOps) {
        return outOps == (Object) ops ? (U) value : ops.convertTo(outOps, value);
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) { return new Dynamic<>(outOps, cast(outOps)); }

    public <A> DataResult<A> read(Decoder<A> decoder) { return decoder.parse(ops, value); }

    public static <S, T> T convert(DynamicOps<S> inOps, DynamicOps<T> outOps, S input) { return new Dynamic<>(inOps, input).cast(outOps); }

    public Optional<Dynamic<T>> asOptional() { return Optional.of(this); }

    @Override public boolean equals(Object o) { return o instanceof Dynamic<?> d && ops == d.ops && value.equals(d.value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return ops + " " + value; }
}

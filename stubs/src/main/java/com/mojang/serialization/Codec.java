// Part of the stand-in for the game.
package com.mojang.serialization;

import com.google.common.base.Suppliers;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Turns values of A into a format (JSON, NBT) and back. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {

    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        @Override public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
        @Override public String toString() { return "Bool"; }
    };
    PrimitiveCodec<Byte> BYTE = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::byteValue); }
        @Override public <T> T write(DynamicOps<T> ops, Byte value) { return ops.createByte(value); }
        @Override public String toString() { return "Byte"; }
    };
    PrimitiveCodec<Short> SHORT = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Short> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::shortValue); }
        @Override public <T> T write(DynamicOps<T> ops, Short value) { return ops.createShort(value); }
        @Override public String toString() { return "Short"; }
    };
    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        @Override public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
        @Override public String toString() { return "Int"; }
    };
    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
        @Override public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
        @Override public String toString() { return "Long"; }
    };
    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
        @Override public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
        @Override public String toString() { return "Float"; }
    };
    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        @Override public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
        @Override public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
        @Override public String toString() { return "Double"; }
    };
    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        @Override public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        @Override public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
        @Override public String toString() { return "String"; }
    };

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
        };
    }

    static <A> Codec<A> unit(A value) { return MapCodec.unit(value).codec(); }
    static <A> Codec<A> unit(Supplier<A> value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        Supplier<Codec<A>> memo = Suppliers.memoize(supplier::get);
        return of(new Encoder<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return memo.get().encode(input, ops, prefix); }
        }, new Decoder<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return memo.get().decode(ops, input); }
        });
    }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    static Codec<Integer> intRange(int min, int max) { Function<Integer, DataResult<Integer>> c = checkRange(min, max); return INT.flatXmap(c, c); }
    static Codec<Float> floatRange(float min, float max) { Function<Float, DataResult<Float>> c = checkRange(min, max); return FLOAT.flatXmap(c, c); }
    static Codec<Double> doubleRange(double min, double max) { Function<Double, DataResult<Double>> c = checkRange(min, max); return DOUBLE.flatXmap(c, c); }

    static <E> Codec<List<E>> list(Codec<E> element) { return list(element, 0, Integer.MAX_VALUE); }

    static <E> Codec<List<E>> list(Codec<E> element, int min, int max) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < min || input.size() > max) return DataResult.error(() -> "List size " + input.size() + " outside of [" + min + ":" + max + "]");
                List<T> out = new ArrayList<>();
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                    out.add(r.getOrThrow());
                }
                T list = ops.createList(out.stream());
                if (prefix.equals(ops.empty())) return DataResult.success(list);
                DataResult<T> merged = DataResult.success(prefix);
                for (T t : out) merged = merged.flatMap(p -> ops.mergeToList(p, t));
                return merged;
            }

            // The first element that fails ends decoding with a bare error, and the remainder is
            // always ops.empty(); the library's list codec decodes the other elements, returns
            // them as a partial result and gives the failed elements back as the remainder.
            @Override public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> out = new ArrayList<>();
                    for (T t : stream.toList()) {
                        DataResult<E> r = element.parse(ops, t);
                        if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                        out.add(r.getOrThrow());
                    }
                    if (out.size() < min || out.size() > max) return DataResult.error(() -> "List size " + out.size() + " outside of [" + min + ":" + max + "]");
                    return DataResult.success(Pair.of(List.copyOf(out), ops.empty()));
                });
            }

            @Override public String toString() { return "List[" + element + "]"; }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            // The prefix argument is ignored and a new map is returned on its own, whereas the
            // library's map codec merges the entries into the given prefix.
            @Override public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (k.isError() || v.isError()) return DataResult.error(() -> "Cannot encode map entry " + e);
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            // A failing key or value ends decoding with a bare error naming the raw pair; the
            // library's map codec leaves out the bad entries and returns the rest as a partial
            // result.
            @Override public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(stream -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> p : stream.toList()) {
                        DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> v = valueCodec.parse(ops, p.getSecond());
                        if (k.isError() || v.isError()) return DataResult.error(() -> "Cannot decode map entry " + p);
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }
    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() { return list(this); }
    default Codec<List<A>> listOf(int min, int max) { return list(this, min, max); }
    /**
     * Returns this codec unchanged; the library's stable() wraps it so its results carry a stable
     * lifecycle.
     */
    default Codec<A> stable() { return this; }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    @SuppressWarnings("unchecked")
    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> ((DataResult<S>) to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
            }

            @Override public String toString() { return self.toString(); }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) { return flatXmap(checker, checker); }

    default Codec<A> orElse(A value) {
        Codec<A> self = this;
        return of(self, new Decoder<>() {
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> r = self.decode(ops, input);
                return r.isSuccess() ? r : DataResult.success(Pair.of(value, input));
            }
        });
    }

    /** A codec of E written as a map with a type key (read with this codec) next to the type's own fields. */
    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /**
     * Behaves exactly like dispatch here; the library's version also marks the type and element
     * results with a stable lifecycle.
     */
    default <E> Codec<E> dispatchStable(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatchMap(typeKey, type, codec).codec();
    }

    @SuppressWarnings("unchecked")
    default <E> MapCodec<E> dispatchMap(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override public <T> DataResult<E> decode(DynamicOps<T> ops, MapLike<T> input) {
                T key = input.get(typeKey);
                if (key == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                return self.parse(ops, key).flatMap(a -> ((MapCodec<E>) codec.apply(a)).decode(ops, input));
            }

            @Override public <T> RecordBuilder<T> encode(E input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                A a = type.apply(input);
                prefix.add(typeKey, self.encodeStart(ops, a));
                return ((MapCodec<E>) codec.apply(a)).encode(input, ops, prefix);
            }
        };
    }
}

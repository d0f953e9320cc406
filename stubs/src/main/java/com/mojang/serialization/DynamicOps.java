// Part of the stand-in for the game.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** How values of a format T (JSON, NBT) are built and taken apart. */
public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number number);
    T createString(String value);
    T createList(Stream<T> input);
    /** A map; keys are string values of this format. */
    T createMap(Map<T, T> map);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Stream<T>> getStream(T input);
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);
    T remove(T input, String key);

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }
    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }
    default T emptyMap() { return createMap(Map.of()); }
    default T emptyList() { return createList(Stream.empty()); }
    default T createMap(Stream<Pair<T, T>> entries) {
        Map<T, T> map = new LinkedHashMap<>();
        entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
        return createMap(map);
    }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default Number getNumberValue(T input, Number fallback) { return getNumberValue(input).result().orElse(fallback); }

    /** The entries of a map value by their string keys. */
    default DataResult<Map<String, T>> getMap(T input) {
        return getMapValues(input).flatMap(s -> {
            Map<String, T> out = new LinkedHashMap<>();
            for (Pair<T, T> p : s.collect(Collectors.toList())) {
                DataResult<String> key = getStringValue(p.getFirst());
                if (key.isError()) return DataResult.error(() -> "Not a string key: " + p.getFirst());
                out.put(key.getOrThrow(), p.getSecond());
            }
            return DataResult.success(out);
        });
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(m -> m.containsKey(key) ? DataResult.success(m.get(key)) : DataResult.error(() -> "No key " + key + " in " + input));
    }

    /**
     * For an input that is not a map this stub starts from an empty map and returns a one-entry
     * map, whereas the library's default merges through mergeToMap and returns the input unchanged
     * when that fails.
     */
    default T set(T input, String key, T value) {
        Map<T, T> map = new LinkedHashMap<>();
        getMapValues(input).result().ifPresent(s -> s.forEach(p -> map.put(p.getFirst(), p.getSecond())));
        map.keySet().removeIf(k -> key.equals(getStringValue(k).result().orElse(null)));
        map.put(createString(key), value);
        return createMap(map);
    }

    default DataResult<T> mergeToMap(T map, T key, T value) {
        Map<T, T> out = new LinkedHashMap<>();
        if (!map.equals(empty())) {
            DataResult<Stream<Pair<T, T>>> entries = getMapValues(map);
            if (entries.isError()) return DataResult.error(() -> "Not a map: " + map, map);
            entries.getOrThrow().forEach(p -> out.put(p.getFirst(), p.getSecond()));
        }
        out.put(key, value);
        return DataResult.success(createMap(out));
    }

    default DataResult<T> mergeToList(T list, T value) {
        List<T> out = new java.util.ArrayList<>();
        if (!list.equals(empty())) {
            DataResult<Stream<T>> entries = getStream(list);
            if (entries.isError()) return DataResult.error(() -> "Not a list: " + list, list);
            entries.getOrThrow().forEach(out::add);
        }
        out.add(value);
        return DataResult.success(createList(out.stream()));
    }

    /** The same value in another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        Map<U, U> map = new LinkedHashMap<>();
        // On a non-map input getOrThrow throws IllegalStateException here, and convertList below
        // does the same for non-lists; the library instead converts such input to an empty map or
        // list.
        getMapValues(input).getOrThrow().forEach(p -> map.put(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond())));
        return outOps.createMap(map);
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).getOrThrow().map(e -> convertTo(outOps, e)));
    }
}

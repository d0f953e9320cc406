// Part of the stand-in for the game.
package com.mojang.serialization;

import java.util.Map;

/** The entries of a map value, looked up by key; null for a missing key. */
public interface MapLike<T> {
    T get(String key);

    Map<String, T> entries();

    static <T> MapLike<T> forMap(Map<String, T> map) {
        return new MapLike<>() {
            @Override public T get(String key) { return map.get(key); }
            @Override public Map<String, T> entries() { return map; }
            @Override public String toString() { return "MapLike" + map; }
        };
    }
}

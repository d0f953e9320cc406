// Part of the stand-in for the game.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** The data components of a stack or block entity, by type. */
public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());

    @Nullable
    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    default boolean has(DataComponentType<?> type) { return get(type) != null; }

    default int size() { return keySet().size(); }

    default boolean isEmpty() { return size() == 0; }

    @Override
    default java.util.Iterator<TypedDataComponent<?>> iterator() {
        return keySet().stream().<TypedDataComponent<?>>map(type -> TypedDataComponent.createUnchecked(type, get(type))).iterator();
    }

    static Builder builder() { return new Builder(); }

    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> map;

        Simple(Map<DataComponentType<?>, Object> map) { this.map = map; }

        @SuppressWarnings("unchecked")
        @Nullable
        @Override
        public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }

        @Override
        public Set<DataComponentType<?>> keySet() { return map.keySet(); }

        @Override
        public boolean equals(Object other) { return other instanceof Simple s && s.map.equals(map); }

        @Override
        public int hashCode() { return map.hashCode(); }

        @Override
        public String toString() { return map.toString(); }
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new java.util.LinkedHashMap<>();

        Builder() {
        }

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value != null) map.put(type, value); else map.remove(type);
            return this;
        }

        public Builder addAll(DataComponentMap components) {
            for (DataComponentType<?> type : components.keySet()) map.put(type, components.get(type));
            return this;
        }

        public DataComponentMap build() { return map.isEmpty() ? EMPTY : new Simple(Collections.unmodifiableMap(new java.util.LinkedHashMap<>(map))); }
    }
}

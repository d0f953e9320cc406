// Part of the stand-in for the game.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * Not empty in effect: lookups fall back to the built-in registries, whereas the game's empty
     * access holds none.
     */
    Frozen EMPTY = new ImmutableRegistryAccess(List.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<RegistryEntry<?>> registries();

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries().map(RegistryEntry::key); }

    default Frozen freeze() {
        // Freezes none of the registries, unlike the game, which freezes each one here.
        return new ImmutableRegistryAccess(registries().<Registry<?>>map(RegistryEntry::value).toList());
    }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new ImmutableRegistryAccess(registries.stream().<Registry<?>>map(r -> r).toList());
    }

    interface Frozen extends RegistryAccess {
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> of(Registry<T> registry) { return new RegistryEntry<>(registry.key(), registry); }
    }

    /**
     * The registries of a server: those handed in (the data-driven ones such as biomes, structures and damage types)
     * and, behind them, the built-in ones.
     */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) this.registries.put(registry.key(), registry);
        }

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
            this.registries.putAll(registries);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> own = registries.get(key);
            if (own != null) return Optional.of((Registry<E>) own);
            // The game's immutable access answers only from its own map; this one falls back to
            // the built-ins.
            return BuiltInRegistries.REGISTRY.getOptional(key.location()).map(found -> (Registry<E>) found);
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
            BuiltInRegistries.REGISTRY.stream().forEach(r -> all.put(r.key(), r));
            all.putAll(registries);
            return all.values().stream().map(RegistryEntry::of);
        }
    }
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A holder for a registry entry known by its id before it is registered. It is bound when the registry
 * event registers the entry, and otherwise looks the entry up in its registry.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** Binds the registered value (the registry event does this). */
    void bind(R registered) {
        @SuppressWarnings("unchecked")
        T cast = (T) registered;
        this.value = cast;
    }

    @Override
    public T get() {
        T found = lookup();
        // When the registry itself is not found, this stub leaves the value unbound and fails here
        // with a NullPointerException, while NeoForge throws an IllegalStateException naming the
        // missing registry.
        if (found == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return found;
    }

    @Override
    public R value() { return get(); }

    public Optional<T> asOptional() { return Optional.ofNullable(lookup()); }

    @Override
    public boolean isBound() { return lookup() != null; }

    private T lookup() {
        if (value == null) {
            Registry<R> registry = getRegistry();
            if (registry != null && registry.containsKey(key.location())) bind(registry.get(key.location()));
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    protected Registry<R> getRegistry() {
        return (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
    }

    public ResourceLocation getId() { return key.location(); }

    public ResourceKey<R> getKey() { return key; }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    @Override
    public boolean is(ResourceLocation id) { return id.equals(key.location()); }

    @Override
    public boolean is(ResourceKey<R> resourceKey) { return resourceKey.equals(key); }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof DeferredHolder<?, ?> other && key.equals(other.key);
    }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}

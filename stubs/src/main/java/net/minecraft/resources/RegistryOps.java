// Part of the stand-in for the game.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A format (JSON, NBT) that also knows the registries, so codecs of registry entries can look ids up. Codecs read
 * through ops of any other kind find only the built-in registries.
 */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> ops ? ops.delegate : delegate, lookupProvider);
    }

    public HolderLookup.Provider lookupProvider() { return lookupProvider; }

    /** The entries of a registry, as the ops know them. */
    @SuppressWarnings("unchecked")
    public static <E> Optional<HolderGetter<E>> getter(DynamicOps<?> ops, ResourceKey<? extends Registry<? extends E>> registry) {
        if (ops instanceof RegistryOps<?> registryOps) {
            Optional<HolderGetter<E>> found = registryOps.lookupProvider.<E>lookup(registry).map(lookup -> lookup);
            if (found.isPresent()) return found;
        }
        // Both non-registry ops and a RegistryOps whose lookup lacks the registry fall back on the
        // built-in registries here. The game's getter is an instance method of RegistryOps that
        // looks only in its own lookup and gives empty otherwise.
        return BuiltInRegistries.REGISTRY.getOptional(registry.location()).map(r -> ((Registry<E>) r).asLookup());
    }

    @Override
    public T empty() { return delegate.empty(); }

    @Override
    public T createNumeric(Number number) { return delegate.createNumeric(number); }

    @Override
    public T createString(String value) { return delegate.createString(value); }

    @Override
    public T createList(Stream<T> input) { return delegate.createList(input); }

    @Override
    public T createMap(Map<T, T> map) { return delegate.createMap(map); }

    @Override
    public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }

    @Override
    public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }

    @Override
    public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }

    @Override
    public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }

    @Override
    public T remove(T input, String key) { return delegate.remove(input, key); }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, T input) { return delegate.convertTo(outOps, input); }

    @Override
    public T createBoolean(boolean value) { return delegate.createBoolean(value); }

    @Override
    public T createByte(byte value) { return delegate.createByte(value); }

    @Override
    public T createShort(short value) { return delegate.createShort(value); }

    @Override
    public T createInt(int value) { return delegate.createInt(value); }

    @Override
    public T createLong(long value) { return delegate.createLong(value); }

    @Override
    public T createFloat(float value) { return delegate.createFloat(value); }

    @Override
    public T createDouble(double value) { return delegate.createDouble(value); }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }

    @Override
    public String toString() { return "RegistryOps[" + delegate + "]"; }
}

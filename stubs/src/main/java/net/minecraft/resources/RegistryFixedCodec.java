// Part of the stand-in for the game.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

/** Reads and writes a registry entry by its id, looked up in the registries the ops carry. */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) { this.registryKey = registryKey; }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) { return new RegistryFixedCodec<>(registryKey); }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        Optional<ResourceKey<E>> key = input.unwrapKey();
        if (key.isEmpty()) return DataResult.error(() -> "Elements of " + registryKey.location() + " can only be written by id: " + input);
        return DataResult.success(ops.createString(key.get().location().toString()));
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "No registries to look " + registryKey.location() + " up in");
        Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
        if (getter.isEmpty()) return DataResult.error(() -> "Registry " + registryKey.location() + " not found");
        return ops.getStringValue(input).flatMap(id -> {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location == null) return DataResult.error(() -> "Not a valid id: " + id);
            ResourceKey<E> key = ResourceKey.create(registryKey, location);
            return getter.get().get(key).<DataResult<Pair<Holder<E>, T>>>map(holder -> DataResult.success(Pair.of(holder, input)))
                    .orElseGet(() -> DataResult.error(() -> "Unknown element " + key));
        });
    }

    @Override
    public String toString() { return "RegistryFixedCodec[" + registryKey.location() + "]"; }
}

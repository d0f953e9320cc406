// Part of the stand-in for the game.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** Writes a registry entry as its id and reads it back from the registry the ops know. */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) { return new RegistryFixedCodec<>(registryKey); }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        // Here encoding works with any ops, and decoding also finds the built-in registries. The
        // game's codec gives an error unless the ops are RegistryOps that own this registry, and
        // it also checks that the holder belongs to it.
        return input.unwrapKey()
                .map(key -> ResourceLocation.CODEC.encode(key.location(), ops, prefix))
                .orElseGet(() -> DataResult.error(() -> "Elements from registry " + registryKey.location() + " can't be serialized to a value"));
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        return ResourceLocation.CODEC.decode(ops, input).flatMap(pair -> {
            ResourceLocation id = pair.getFirst();
            return RegistryOps.<E>getter(ops, registryKey)
                    .map(getter -> getter.get(ResourceKey.create(registryKey, id))
                            .<DataResult<Pair<Holder<E>, T>>>map(holder -> DataResult.success(Pair.of(holder, pair.getSecond())))
                            .orElseGet(() -> DataResult.error(() -> "Failed to get element " + id + " of " + registryKey.location())))
                    .orElseGet(() -> DataResult.error(() -> "Can't access registry " + registryKey.location()));
        });
    }

    @Override
    public String toString() { return "RegistryFixedCodec[" + registryKey.location() + "]"; }
}

// Part of the stand-in for the game.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> java.util.Optional<Registry<E>> registry(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key);

    <E> Registry<E> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key);

}

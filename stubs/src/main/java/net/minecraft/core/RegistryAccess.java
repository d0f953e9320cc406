// Part of the stand-in for the game.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Registry<E> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key);

}

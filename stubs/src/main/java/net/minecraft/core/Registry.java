// Part of the stand-in for the game.
package net.minecraft.core;

public interface Registry<T> {
    @javax.annotation.Nullable net.minecraft.resources.ResourceLocation getKey(T value);

    java.util.Optional<T> getOptional(@javax.annotation.Nullable net.minecraft.resources.ResourceLocation id);

    java.util.Optional<? extends Holder<T>> getHolder(net.minecraft.resources.ResourceKey<T> key);

    Holder<T> wrapAsHolder(T value);
}

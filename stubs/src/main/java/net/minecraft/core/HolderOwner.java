// Part of the stand-in for the game.
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> other) { return other == this; }
}

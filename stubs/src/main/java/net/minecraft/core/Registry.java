// Part of the stand-in for the game.
package net.minecraft.core;

public interface Registry<T> {
}

// Part of the stand-in for the game.
package net.minecraft.util;

public interface RandomSource {
    int nextInt(int bound);
}

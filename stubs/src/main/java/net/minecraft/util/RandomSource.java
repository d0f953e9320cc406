// Part of the stand-in for the game.
package net.minecraft.util;

public class RandomSource {
}

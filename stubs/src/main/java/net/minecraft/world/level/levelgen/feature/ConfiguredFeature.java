// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<FC, F> {
}

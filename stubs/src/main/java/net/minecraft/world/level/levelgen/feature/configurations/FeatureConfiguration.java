// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.feature.configurations;

public class FeatureConfiguration {
}

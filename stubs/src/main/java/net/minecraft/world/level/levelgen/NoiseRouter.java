// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents, DensityFunction erosion,
        DensityFunction depth, DensityFunction ridges, DensityFunction finalDensity) {}

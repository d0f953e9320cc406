// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents, DensityFunction erosion,
        DensityFunction depth, DensityFunction ridges, DensityFunction finalDensity) {
    /** A router whose every function is zero. */
    public static NoiseRouter zero() {
        DensityFunction zero = DensityFunctions.zero();
        return new NoiseRouter(zero, zero, zero, zero, zero, zero, zero);
    }
}

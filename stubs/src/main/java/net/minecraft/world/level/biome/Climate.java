// Part of the stand-in for the game.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The game's sampler also holds spawn target points for finding a spawn; this one has only six
 * functions.
 */
public class Climate {
    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {}

    /** Samples the climate functions at a quart position (four blocks a step). */
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness, DensityFunction erosion,
            DensityFunction depth, DensityFunction weirdness) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return new TargetPoint(quantize(temperature.compute(at)), quantize(humidity.compute(at)), quantize(continentalness.compute(at)),
                    quantize(erosion.compute(at)), quantize(depth.compute(at)), quantize(weirdness.compute(at)));
        }
    }

    public static long quantize(double value) { return (long) (value * 10000.0F); }
}

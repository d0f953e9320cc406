/*
 * Reads a TFC world's temperature and rainfall noise objects by reflection and samples them at
 * block positions. of() checks the biome source's class name, then pulls both noise fields from
 * its region generator and looks up the two-double noise method; any reflective or runtime failure
 * is logged and gives empty. Each instance keeps those objects and invokes that method for every
 * sample.
 */
package io.github.branelia.lantea.integration.tfc;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.level.biome.BiomeSource;

import org.slf4j.Logger;

/**
 * The world's averaged climate, read by reflection from TFC's own temperature and rainfall
 * noise fields.
 */
public final class TfcClimate {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String BIOME_SOURCE = "net.dries007.tfc.world.biome.RegionBiomeSource";
    private static final String NOISE = "net.dries007.tfc.world.noise.Noise2D";

    /** Blocks per noise-space unit. */
    private static final double GRID_WIDTH_IN_BLOCKS = 128.0;

    private static final int POLE_SEARCH_BLOCKS = 32_000;
    private static final int POLE_SEARCH_STEP = 64;

    private final Object temperature;
    private final Object rainfall;
    private final Method sample;

    private TfcClimate(Object temperature, Object rainfall, Method sample) {
        this.temperature = temperature;
        this.rainfall = rainfall;
        this.sample = sample;
    }

    /** The climate of a TFC biome source, or empty if the source is not one (or TFC changed shape). */
    public static Optional<TfcClimate> of(BiomeSource source) {
        // The class is matched by name, so this compiles and runs without TFC classes being
        // referenced directly.
        if (!source.getClass().getName().equals(BIOME_SOURCE)) {
            return Optional.empty();
        }
        try {
            Field generatorField = source.getClass().getDeclaredField("regionGenerator");
            generatorField.setAccessible(true);
            Object generator = generatorField.get(source);
            if (generator == null) {
                return Optional.empty();
            }
            Object temperature = generator.getClass().getField("temperatureNoise").get(generator);
            Object rainfall = generator.getClass().getField("rainfallNoise").get(generator);
            // Loading through the biome source's own class loader, without initializing, finds the
            // noise type where TFC's classes live.
            Class<?> noiseType = Class.forName(NOISE, false, source.getClass().getClassLoader());
            Method sample = noiseType.getMethod("noise", double.class, double.class);
            return Optional.of(new TfcClimate(temperature, rainfall, sample));
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Lantea could not read the climate of this world: {}", e.toString());
            return Optional.empty();
        }
    }

    /** The first Z, searching north from the origin along x = 0, with the lowest sampled temperature. */
    public int northPoleZ() {
        int coldestZ = 0;
        // Starting at Double.MAX_VALUE lets the first sample replace it; if every sample is NaN,
        // no comparison succeeds and z = 0 is returned.
        double coldest = Double.MAX_VALUE;
        // Steps 0, -64, …, -32000 give 501 samples; the strict comparison keeps the coldest sample
        // nearest the origin when several tie.
        for (int z = 0; z >= -POLE_SEARCH_BLOCKS; z -= POLE_SEARCH_STEP) {
            double temperature = averageTemperature(0, z);
            if (temperature < coldest) {
                coldest = temperature;
                coldestZ = z;
            }
        }
        return coldestZ;
    }

    /** TFC's averaged climate temperature at a point. */
    public double averageTemperature(int blockX, int blockZ) {
        return sample(temperature, blockX, blockZ);
    }

    public double averageRainfall(int blockX, int blockZ) {
        return sample(rainfall, blockX, blockZ);
    }

    private double sample(Object noise, int blockX, int blockZ) {
        try {
            // The int divided by the double gives a fractional noise coordinate, e.g. block 320
            // becomes 2.5 and block -64 becomes -0.5.
            return ((Number) sample.invoke(noise, blockX / GRID_WIDTH_IN_BLOCKS, blockZ / GRID_WIDTH_IN_BLOCKS)).doubleValue();
        } catch (ReflectiveOperationException e) {
            // Reflective failures, including exceptions thrown inside the noise method, surface as
            // unchecked exceptions from averageTemperature and averageRainfall.
            throw new IllegalStateException("TFC climate noise failed", e);
        }
    }
}

/*
 * Exposes SudariaIsland's shore weight as a density function, sampled at the centre of each block
 * column. It is a stateless singleton, and the unit codec decodes to INSTANCE.
 */
package io.github.branelia.lantea.worldgen.sudaria;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.sudaria.SudariaIsland;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The shore weight of Sudaria's island at each column, from 0 to 1.
 */
public final class SudariaShoreFunction implements DensityFunction.SimpleFunction {

    public static final SudariaShoreFunction INSTANCE = new SudariaShoreFunction();

    /**
     * The unit codec stores no fields and always decodes to the same INSTANCE.
     */
    public static final MapCodec<SudariaShoreFunction> CODEC = MapCodec.unit(INSTANCE);
    private static final KeyDispatchDataCodec<SudariaShoreFunction> DISPATCH = KeyDispatchDataCodec.of(CODEC);

    private SudariaShoreFunction() {
    }

    @Override
    public double compute(FunctionContext context) {
        // The +0.5 samples the centre of the column, not its corner.
        return SudariaIsland.shore(context.blockX() + 0.5, context.blockZ() + 0.5);
    }

    @Override
    public double minValue() {
        // Declared bounds of 0 to 1, which the density graph may rely on; SudariaIsland.shore is
        // taken to stay within them.
        return 0.0;
    }

    @Override
    public double maxValue() {
        return 1.0;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}

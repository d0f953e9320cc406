/*
 * Exposes CampWay.dryness as a density function of the horizontal column only, with no dependence
 * on height.
 */
package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.core.athos.CampWay;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * The camp way's dryness at each column, from {@link CampWay#dryness}, between
 * 0 and 1.
 */
public final class AthosWayDryFunction implements DensityFunction.SimpleFunction {
    public static final AthosWayDryFunction INSTANCE = new AthosWayDryFunction();
    /**
     * unit encodes no fields, and decoding always yields the shared instance.
     */
    public static final MapCodec<AthosWayDryFunction> CODEC = MapCodec.unit(() -> INSTANCE);
    private static final KeyDispatchDataCodec<AthosWayDryFunction> DISPATCH =
            KeyDispatchDataCodec.of(CODEC);

    private AthosWayDryFunction() {
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        // Samples the centre of the block column, so x = 3 is read at 3.5.
        return CampWay.dryness(context.blockX() + 0.5, context.blockZ() + 0.5);
    }

    @Override
    public double minValue() {
        // minValue and maxValue declare the range 0 to 1, which CampWay.dryness must stay within
        // for these bounds to hold.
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

/*
 * Exposes CampWay.calm as a density function that data can reference, sampled once per block
 * column. Its two parameters are read from data with defaults of 48 and 112, which match INSTANCE,
 * and the declared range is 0 to 1.
 */
package io.github.branelia.lantea.worldgen.athos;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.athos.CampWay;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/** The camp's calm value per column, between zero and one, as given by {@link CampWay#calm}. */
public final class AthosCalmFunction implements DensityFunction.SimpleFunction {
    public static final AthosCalmFunction INSTANCE = new AthosCalmFunction(48.0D, 112.0D);

    /**
     * Decoding goes through the constructor, so the clamp on ease also applies to values read from
     * data.
     */
    public static final MapCodec<AthosCalmFunction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.DOUBLE.optionalFieldOf("keep", 48.0D).forGetter(AthosCalmFunction::keep),
            Codec.DOUBLE.optionalFieldOf("ease", 112.0D).forGetter(AthosCalmFunction::ease))
            .apply(instance, AthosCalmFunction::new));
    private static final KeyDispatchDataCodec<AthosCalmFunction> DISPATCH = KeyDispatchDataCodec.of(CODEC);

    private final double keep;
    private final double ease;

    /**
     * An ease of 0 or less becomes 1; keep is used as given.
     */
    private AthosCalmFunction(final double keep, final double ease) {
        this.keep = keep;
        // The blend is at least one block wide.
        this.ease = Math.max(1.0D, ease);
    }

    /** Read by the codec to write the function back out. */
    private double keep() {
        return this.keep;
    }

    /**
     * Returns the clamped ease, so that is what is written back.
     */
    private double ease() {
        return this.ease;
    }

    /**
     * Samples at the column's centre, so block x 5 becomes 5.5; y is ignored.
     */
    @Override
    public double compute(final DensityFunction.FunctionContext context) {
        return CampWay.calm(context.blockX() + 0.5D, context.blockZ() + 0.5D, keep, ease);
    }

    /**
     * Together with maxValue, this declares the range the framework may assume for this function.
     */
    @Override
    public double minValue() {
        return 0.0D;
    }

    @Override
    public double maxValue() {
        return 1.0D;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}

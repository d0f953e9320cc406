/*
 * Wraps another density function and passes each of its values through SudariaTown.keptRiver at
 * the centre of its column. The single-point and array paths apply the same adjustment. mapAll
 * rebuilds the wrapper around the visited argument, and the declared range widens the argument's
 * range by 0.07 each way.
 */
package io.github.branelia.lantea.worldgen.sudaria;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.sudaria.SudariaTown;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Passes the wrapped density through Sudaria's kept rivers at each column.
 */
public record SudariaRiverFunction(DensityFunction argument) implements DensityFunction {

    public static final MapCodec<SudariaRiverFunction> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    DensityFunction.HOLDER_HELPER_CODEC.fieldOf("argument").forGetter(SudariaRiverFunction::argument)
            ).apply(instance, SudariaRiverFunction::new)
    );

    private static final KeyDispatchDataCodec<SudariaRiverFunction> DISPATCH = KeyDispatchDataCodec.of(CODEC);

    @Override
    public double compute(FunctionContext context) {
        return keep(context.blockX(), context.blockZ(), argument.compute(context));
    }

    @Override
    public void fillArray(double[] values, ContextProvider provider) {
        // Fills the whole array from the argument first, then adjusts each entry using the context
        // for its index.
        argument.fillArray(values, provider);
        for (int i = 0; i < values.length; i++) {
            FunctionContext context = provider.forIndex(i);
            values[i] = keep(context.blockX(), context.blockZ(), values[i]);
        }
    }

    private static double keep(int x, int z, double surface) {
        return SudariaTown.keptRiver(surface, x + 0.5, z + 0.5);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Visits the argument first, then wraps the result and hands the new wrapper to the
        // visitor.
        return visitor.apply(new SudariaRiverFunction(argument.mapAll(visitor)));
    }

    @Override
    public double minValue() {
        // These bounds assume keptRiver moves a value by at most 0.07 either way.
        return argument.minValue() - 0.07;
    }

    @Override
    public double maxValue() {
        return argument.maxValue() + 0.07;
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return DISPATCH;
    }
}

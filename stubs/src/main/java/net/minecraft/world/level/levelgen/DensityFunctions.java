// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.util.KeyDispatchDataCodec;

/** The plain density functions a level's noise router can be built from when it has no noise settings of its own. */
public final class DensityFunctions {
    private DensityFunctions() {}

    public static DensityFunction zero() { return constant(0.0); }

    public static DensityFunction constant(double value) { return new Constant(value); }

    record Constant(double value) implements DensityFunction.SimpleFunction {
        static final KeyDispatchDataCodec<Constant> CODEC = KeyDispatchDataCodec.of(Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value));

        @Override
        public double compute(FunctionContext context) { return value; }

        @Override
        public void fillArray(double[] values, ContextProvider provider) { java.util.Arrays.fill(values, value); }

        @Override
        public double minValue() { return value; }

        @Override
        public double maxValue() { return value; }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return CODEC; }
    }
}

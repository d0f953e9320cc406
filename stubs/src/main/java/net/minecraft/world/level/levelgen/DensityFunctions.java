// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.util.KeyDispatchDataCodec;

/** Plain density functions (constants) and the codec that reads a function by reference, number or definition. */
public final class DensityFunctions {
    static final Codec<DensityFunction> HOLDER_HELPER_CODEC = new Codec<>() {
        private final Codec<Holder<DensityFunction>> reference = RegistryFixedCodec.create(Registries.DENSITY_FUNCTION);

        @Override
        public <T> DataResult<Pair<DensityFunction, T>> decode(DynamicOps<T> ops, T input) {
            var number = ops.getNumberValue(input).result();
            if (number.isPresent()) return DataResult.success(Pair.of(constant(number.get().doubleValue()), input));
            if (ops.getStringValue(input).result().isPresent()) return reference.decode(ops, input).map(p -> Pair.of(p.getFirst().value(), p.getSecond()));
            return DensityFunction.DIRECT_CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(DensityFunction input, DynamicOps<T> ops, T prefix) {
            if (input instanceof Constant constant) return DataResult.success(ops.createDouble(constant.value()));
            return DensityFunction.DIRECT_CODEC.encode(input, ops, prefix);
        }
    };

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

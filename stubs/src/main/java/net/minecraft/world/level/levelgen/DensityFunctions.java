// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.DoubleUnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.util.KeyDispatchDataCodec;

/**
 * The game's plain density functions (constants, sums, products, bounds, gradients, choices and the cache markers, which
 * compute their argument), registered by name, and the codec that reads a function by reference, number or definition.
 * The game's noises are not rebuilt, so data that names them does not decode.
 */
public final class DensityFunctions {
    static final Codec<DensityFunction> HOLDER_HELPER_CODEC = new Codec<>() {
        private final Codec<Holder<DensityFunction>> reference = RegistryFixedCodec.create(Registries.DENSITY_FUNCTION);

        @Override
        public <T> DataResult<Pair<DensityFunction, T>> decode(DynamicOps<T> ops, T input) {
            var number = ops.getNumberValue(input).result();
            // A number becomes a constant with no range check; the game accepts only values from
            // -1000000 to 1000000, for numbers and for the constant type's argument alike.
            if (number.isPresent()) return DataResult.success(Pair.of(constant(number.get().doubleValue()), input));
            // A string is resolved to the referenced function at once and kept unwrapped; the game
            // keeps a holder and writes the id back on encoding, whereas here encoding writes the
            // function's full definition.
            if (ops.getStringValue(input).result().isPresent()) return reference.decode(ops, input).map(p -> Pair.of(p.getFirst().value(), p.getSecond()));
            return DensityFunction.DIRECT_CODEC.decode(ops, input);
        }

        @Override
        public <T> DataResult<T> encode(DensityFunction input, DynamicOps<T> ops, T prefix) {
            if (input instanceof Constant constant) return DataResult.success(ops.createDouble(constant.value()));
            return DensityFunction.DIRECT_CODEC.encode(input, ops, prefix);
        }
    };

    public static final MapCodec<Constant> CONSTANT = Codec.DOUBLE.fieldOf("argument").xmap(Constant::new, Constant::value);
    public static final MapCodec<TwoArguments> ADD = twoArguments(Double::sum);
    public static final MapCodec<TwoArguments> MUL = twoArguments((a, b) -> a * b);
    public static final MapCodec<TwoArguments> MIN = twoArguments(Math::min);
    public static final MapCodec<TwoArguments> MAX = twoArguments(Math::max);
    public static final MapCodec<Mapped> ABS = mapped(Math::abs);
    public static final MapCodec<Mapped> SQUARE = mapped(d -> d * d);
    public static final MapCodec<Mapped> CUBE = mapped(d -> d * d * d);
    public static final MapCodec<Mapped> HALF_NEGATIVE = mapped(d -> d > 0.0 ? d : d * 0.5);
    public static final MapCodec<Mapped> QUARTER_NEGATIVE = mapped(d -> d > 0.0 ? d : d * 0.25);
    public static final MapCodec<Mapped> SQUEEZE = mapped(d -> {
        double c = Math.max(-1.0, Math.min(1.0, d));
        return c / 2.0 - c * c * c / 24.0;
    });
    /**
     * In the game these markers are swapped for caches when a noise chunk wires the function; here
     * they always return their argument unchanged.
     */
    public static final MapCodec<Mapped> INTERPOLATED = mapped(d -> d);
    public static final MapCodec<Mapped> CACHE_ONCE = mapped(d -> d);
    public static final MapCodec<Mapped> CACHE_ALL_IN_CELL = mapped(d -> d);
    public static final MapCodec<Mapped> BLEND_DENSITY = mapped(d -> d);
    public static final MapCodec<ColumnCache> FLAT_CACHE = columnCache();
    public static final MapCodec<ColumnCache> CACHE_2D = columnCache();
    public static final MapCodec<Clamp> CLAMP = RecordCodecBuilder.mapCodec(instance -> instance.group(
            HOLDER_HELPER_CODEC.fieldOf("input").forGetter(Clamp::input),
            Codec.DOUBLE.fieldOf("min").forGetter(Clamp::minValue),
            Codec.DOUBLE.fieldOf("max").forGetter(Clamp::maxValue)
    ).apply(instance, Clamp::new));
    /**
     * Unlike the game, the y fields and the values take any int or double here, with no range
     * check.
     */
    public static final MapCodec<YClampedGradient> Y_CLAMPED_GRADIENT = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.fieldOf("from_y").forGetter(YClampedGradient::fromY),
            Codec.INT.fieldOf("to_y").forGetter(YClampedGradient::toY),
            Codec.DOUBLE.fieldOf("from_value").forGetter(YClampedGradient::fromValue),
            Codec.DOUBLE.fieldOf("to_value").forGetter(YClampedGradient::toValue)
    ).apply(instance, YClampedGradient::new));
    public static final MapCodec<RangeChoice> RANGE_CHOICE = RecordCodecBuilder.mapCodec(instance -> instance.group(
            HOLDER_HELPER_CODEC.fieldOf("input").forGetter(RangeChoice::input),
            Codec.DOUBLE.fieldOf("min_inclusive").forGetter(RangeChoice::minInclusive),
            Codec.DOUBLE.fieldOf("max_exclusive").forGetter(RangeChoice::maxExclusive),
            HOLDER_HELPER_CODEC.fieldOf("when_in_range").forGetter(RangeChoice::whenInRange),
            HOLDER_HELPER_CODEC.fieldOf("when_out_of_range").forGetter(RangeChoice::whenOutOfRange)
    ).apply(instance, RangeChoice::new));

    private DensityFunctions() {}

    public static DensityFunction zero() { return constant(0.0); }

    public static DensityFunction constant(double value) { return new Constant(value); }

    private static MapCodec<TwoArguments> twoArguments(java.util.function.DoubleBinaryOperator operation) {
        MapCodec<TwoArguments>[] self = new MapCodec[1];
        self[0] = RecordCodecBuilder.mapCodec(instance -> instance.group(
                HOLDER_HELPER_CODEC.fieldOf("argument1").forGetter(TwoArguments::argument1),
                HOLDER_HELPER_CODEC.fieldOf("argument2").forGetter(TwoArguments::argument2)
        ).apply(instance, (a, b) -> new TwoArguments(self[0], operation, a, b)));
        return self[0];
    }

    private static MapCodec<Mapped> mapped(DoubleUnaryOperator operation) {
        MapCodec<Mapped>[] self = new MapCodec[1];
        self[0] = HOLDER_HELPER_CODEC.fieldOf("argument").xmap(argument -> new Mapped(self[0], operation, argument), Mapped::argument);
        return self[0];
    }

    private static MapCodec<ColumnCache> columnCache() {
        MapCodec<ColumnCache>[] self = new MapCodec[1];
        self[0] = HOLDER_HELPER_CODEC.fieldOf("argument").xmap(argument -> new ColumnCache(self[0], argument), ColumnCache::argument);
        return self[0];
    }

    /** A function computed point by point, whose bounds are left open. */
    private interface Plain extends DensityFunction {
        @Override
        default void fillArray(double[] values, ContextProvider provider) { provider.fillAllDirectly(values, this); }

        /**
         * The game works out each function's bounds from its arguments; these defaults report the
         * widest doubles instead, so only Constant, YClampedGradient and Clamp, whose record
         * components supply minValue and maxValue, give real bounds.
         */
        @Override
        default double minValue() { return -Double.MAX_VALUE; }

        @Override
        default double maxValue() { return Double.MAX_VALUE; }
    }

    record Constant(double value) implements DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) { return value; }

        @Override
        public void fillArray(double[] values, ContextProvider provider) { java.util.Arrays.fill(values, value); }

        @Override
        public double minValue() { return value; }

        @Override
        public double maxValue() { return value; }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(CONSTANT); }
    }

    record TwoArguments(MapCodec<TwoArguments> type, java.util.function.DoubleBinaryOperator operation, DensityFunction argument1,
            DensityFunction argument2) implements Plain {
        @Override
        public double compute(FunctionContext context) { return operation.applyAsDouble(argument1.compute(context), argument2.compute(context)); }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new TwoArguments(type, operation, argument1.mapAll(visitor), argument2.mapAll(visitor)));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(type); }
    }

    record Mapped(MapCodec<Mapped> type, DoubleUnaryOperator operation, DensityFunction argument) implements Plain {
        @Override
        public double compute(FunctionContext context) { return operation.applyAsDouble(argument.compute(context)); }

        @Override
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Mapped(type, operation, argument.mapAll(visitor))); }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(type); }
    }

    /** Computes its argument once per column, as the game's flat and two-dimensional caches do. */
    static final class ColumnCache implements Plain {
        private final MapCodec<ColumnCache> type;
        private final DensityFunction argument;
        private long column = Long.MIN_VALUE;
        private double value;

        ColumnCache(MapCodec<ColumnCache> type, DensityFunction argument) {
            this.type = type;
            this.argument = argument;
        }

        DensityFunction argument() { return argument; }

        @Override
        public double compute(FunctionContext context) {
            long at = (long) context.blockX() << 32 | context.blockZ() & 0xFFFFFFFFL;
            if (at != column) {
                value = argument.compute(new SinglePointContext(context.blockX(), 0, context.blockZ()));
                column = at;
            }
            return value;
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new ColumnCache(type, argument.mapAll(visitor))); }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(type); }
    }

    record Clamp(DensityFunction input, double minValue, double maxValue) implements Plain {
        @Override
        public double compute(FunctionContext context) { return Math.max(minValue, Math.min(maxValue, input.compute(context))); }

        @Override
        public DensityFunction mapAll(Visitor visitor) { return visitor.apply(new Clamp(input.mapAll(visitor), minValue, maxValue)); }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(CLAMP); }
    }

    record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements DensityFunction.SimpleFunction {
        @Override
        public double compute(FunctionContext context) {
            double t = Math.max(0.0, Math.min(1.0, (context.blockY() - fromY) / (double) (toY - fromY)));
            return fromValue + t * (toValue - fromValue);
        }

        @Override
        public double minValue() { return Math.min(fromValue, toValue); }

        @Override
        public double maxValue() { return Math.max(fromValue, toValue); }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(Y_CLAMPED_GRADIENT); }
    }

    record RangeChoice(DensityFunction input, double minInclusive, double maxExclusive, DensityFunction whenInRange,
            DensityFunction whenOutOfRange) implements Plain {
        @Override
        public double compute(FunctionContext context) {
            double value = input.compute(context);
            return value >= minInclusive && value < maxExclusive ? whenInRange.compute(context) : whenOutOfRange.compute(context);
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(new RangeChoice(input.mapAll(visitor), minInclusive, maxExclusive, whenInRange.mapAll(visitor), whenOutOfRange.mapAll(visitor)));
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() { return KeyDispatchDataCodec.of(RANGE_CHOICE); }
    }
}

// Part of the stand-in for the game.
package net.minecraft.util.valueproviders;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** A whole number drawn afresh each time: a constant (written as a plain number), or uniform between two bounds. */
public interface IntProvider {
    /**
     * Only the constant and uniform kinds decode in this stub, and any other type gives an error.
     * The game's codec dispatches on type over its registry of int provider kinds, which also
     * includes biased_to_bottom, clamped, clamped_normal and weighted_list.
     */
    Codec<IntProvider> CODEC = new Codec<>() {
        // max_inclusive is not checked against min_inclusive in this stub. The game's uniform
        // codec gives an error when max is below min.
        private final Codec<IntProvider> uniform = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("min_inclusive").forGetter(IntProvider::getMinValue),
                Codec.INT.fieldOf("max_inclusive").forGetter(IntProvider::getMaxValue)
        ).apply(instance, Uniform::new));

        @Override
        public <T> DataResult<Pair<IntProvider, T>> decode(DynamicOps<T> ops, T input) {
            var number = ops.getNumberValue(input).result();
            if (number.isPresent()) return DataResult.success(Pair.of(new Constant(number.get().intValue()), input));
            ResourceLocation type = ops.get(input, "type").flatMap(ops::getStringValue).result().map(ResourceLocation::tryParse).orElse(null);
            if (ResourceLocation.withDefaultNamespace("constant").equals(type)) {
                return Codec.INT.fieldOf("value").codec().decode(ops, input).map(pair -> Pair.of(new Constant(pair.getFirst()), pair.getSecond()));
            }
            if (ResourceLocation.withDefaultNamespace("uniform").equals(type)) return uniform.decode(ops, input);
            return DataResult.error(() -> "Unknown int provider " + type);
        }

        @Override
        public <T> DataResult<T> encode(IntProvider input, DynamicOps<T> ops, T prefix) {
            if (input instanceof Constant constant) return DataResult.success(ops.createInt(constant.value()));
            return uniform.encode(input, ops, prefix).map(map -> ops.set(map, "type", ops.createString("minecraft:uniform")));
        }
    };

    int sample(RandomSource random);

    int getMinValue();

    int getMaxValue();

    record Constant(int value) implements IntProvider {
        @Override public int sample(RandomSource random) { return value; }
        @Override public int getMinValue() { return value; }
        @Override public int getMaxValue() { return value; }
    }

    record Uniform(int min, int max) implements IntProvider {
        @Override public int sample(RandomSource random) { return random.nextIntBetweenInclusive(min, max); }
        @Override public int getMinValue() { return min; }
        @Override public int getMaxValue() { return max; }
    }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.VerticalAnchor;

/**
 * A height drawn afresh each time, in a world generated from a bottom up to a height: one anchor (written as the anchor
 * alone), uniform between two anchors, or trapezoid between them (flat across the plateau in its middle).
 */
public record HeightProvider(VerticalAnchor minInclusive, VerticalAnchor maxInclusive, int plateau, boolean trapezoid) {
    private static final Codec<HeightProvider> UNIFORM = RecordCodecBuilder.create(instance -> instance.group(
            VerticalAnchor.CODEC.fieldOf("min_inclusive").forGetter(HeightProvider::minInclusive),
            VerticalAnchor.CODEC.fieldOf("max_inclusive").forGetter(HeightProvider::maxInclusive)
    ).apply(instance, (min, max) -> new HeightProvider(min, max, 0, false)));
    private static final Codec<HeightProvider> TRAPEZOID = RecordCodecBuilder.create(instance -> instance.group(
            VerticalAnchor.CODEC.fieldOf("min_inclusive").forGetter(HeightProvider::minInclusive),
            VerticalAnchor.CODEC.fieldOf("max_inclusive").forGetter(HeightProvider::maxInclusive),
            Codec.INT.optionalFieldOf("plateau", 0).forGetter(HeightProvider::plateau)
    ).apply(instance, (min, max, plateau) -> new HeightProvider(min, max, plateau, true)));
    public static final Codec<HeightProvider> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<HeightProvider, T>> decode(DynamicOps<T> ops, T input) {
            var anchor = VerticalAnchor.CODEC.decode(ops, input);
            if (anchor.isSuccess()) return anchor.map(pair -> Pair.of(new HeightProvider(pair.getFirst(), pair.getFirst(), 0, false), input));
            ResourceLocation type = ops.get(input, "type").flatMap(ops::getStringValue).result().map(ResourceLocation::tryParse).orElse(null);
            if (ResourceLocation.withDefaultNamespace("constant").equals(type)) {
                return VerticalAnchor.CODEC.fieldOf("value").codec().decode(ops, input)
                        .map(pair -> Pair.of(new HeightProvider(pair.getFirst(), pair.getFirst(), 0, false), input));
            }
            if (ResourceLocation.withDefaultNamespace("uniform").equals(type)) return UNIFORM.decode(ops, input);
            if (ResourceLocation.withDefaultNamespace("trapezoid").equals(type)) return TRAPEZOID.decode(ops, input);
            // Only constant, uniform and trapezoid types are read here, so the game's other height
            // provider types, such as biased_to_bottom, very_biased_to_bottom and weighted_list,
            // end in this error.
            return DataResult.error(() -> "Unknown height provider " + type);
        }

        @Override
        public <T> DataResult<T> encode(HeightProvider input, DynamicOps<T> ops, T prefix) {
            // A constant height is written as a uniform range whose two ends are equal; the game
            // writes a constant height as the anchor alone.
            return (input.trapezoid() ? TRAPEZOID : UNIFORM).encode(input, ops, prefix)
                    .map(map -> ops.set(map, "type", ops.createString(input.trapezoid() ? "minecraft:trapezoid" : "minecraft:uniform")));
        }
    };

    public int sample(RandomSource random, int minY, int height) {
        int min = minInclusive.resolveY(minY, height);
        int max = maxInclusive.resolveY(minY, height);
        // An inverted range gives its lower end without a word; the game gives the same value but
        // first logs a warning.
        if (min > max) return min;
        if (!trapezoid) return random.nextIntBetweenInclusive(min, max);
        int span = max - min;
        if (plateau >= span) return random.nextIntBetweenInclusive(min, max);
        int slope = (span - plateau) / 2;
        return min + random.nextIntBetweenInclusive(0, span - slope) + random.nextInt(slope + 1);
    }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFixedCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/**
 * Placing hands the settings to the feature as in the game, but unlike the game's record this stub
 * has no getFeatures stream of nested features.
 */
public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** A configured feature written out: its feature's "type" and its "config". */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = BuiltInRegistries.FEATURE.byNameCodec()
            .<ConfiguredFeature<?, ?>>dispatch(ConfiguredFeature::feature, feature -> (com.mojang.serialization.MapCodec) feature.configuredCodec());
    /** A configured feature by id, or written out. */
    public static final Codec<Holder<ConfiguredFeature<?, ?>>> CODEC = new Codec<>() {
        private final Codec<Holder<ConfiguredFeature<?, ?>>> reference = RegistryFixedCodec.create(Registries.CONFIGURED_FEATURE);

        @Override
        public <T> DataResult<Pair<Holder<ConfiguredFeature<?, ?>>, T>> decode(DynamicOps<T> ops, T input) {
            if (ops.getStringValue(input).result().isPresent()) return reference.decode(ops, input);
            return DIRECT_CODEC.decode(ops, input).map(pair -> Pair.of(Holder.direct(pair.getFirst()), pair.getSecond()));
        }

        @Override
        public <T> DataResult<T> encode(Holder<ConfiguredFeature<?, ?>> input, DynamicOps<T> ops, T prefix) {
            return input.unwrapKey().isPresent() ? reference.encode(input, ops, prefix) : DIRECT_CODEC.encode(input.value(), ops, prefix);
        }
    };

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return feature.place(config, level, generator, random, origin);
    }
}

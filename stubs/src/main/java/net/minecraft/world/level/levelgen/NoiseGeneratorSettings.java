// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A noise dimension's settings, as far as the stand-in lays terrain from them: the height of its noise, its default
 * block and fluid, its sea level, and the final density of its router when that routes through functions the stand-in
 * computes (empty when it names the game's noises).
 */
public record NoiseGeneratorSettings(int minY, int height, BlockState defaultBlock, BlockState defaultFluid, Optional<DensityFunction> finalDensity,
        int seaLevel) {
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("min_y").codec().fieldOf("noise").forGetter(NoiseGeneratorSettings::minY),
            Codec.INT.fieldOf("height").codec().fieldOf("noise").forGetter(NoiseGeneratorSettings::height),
            BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
            BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("final_density").codec().xmap(Optional::of, Optional::orElseThrow)
                    .orElse(Optional.empty()).fieldOf("noise_router").forGetter(NoiseGeneratorSettings::finalDensity),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel)
    ).apply(instance, NoiseGeneratorSettings::new));

    /** Settings by id: the registered ones, or, for settings the data does not hold (the game's own), an unbound holder. */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Holder<NoiseGeneratorSettings>, T>> decode(DynamicOps<T> ops, T input) {
            return ResourceLocation.CODEC.decode(ops, input).map(pair -> {
                ResourceKey<NoiseGeneratorSettings> key = ResourceKey.create(Registries.NOISE_SETTINGS, pair.getFirst());
                Holder<NoiseGeneratorSettings> holder = RegistryOps.<NoiseGeneratorSettings>getter(ops, Registries.NOISE_SETTINGS)
                        .flatMap(getter -> getter.get(key)).<Holder<NoiseGeneratorSettings>>map(found -> found)
                        .orElseGet(() -> Holder.Reference.createStandAlone(null, key));
                return Pair.of(holder, pair.getSecond());
            });
        }

        @Override
        public <T> DataResult<T> encode(Holder<NoiseGeneratorSettings> input, DynamicOps<T> ops, T prefix) {
            return ResourceLocation.CODEC.encode(input.unwrapKey().orElseThrow().location(), ops, prefix);
        }
    };
}

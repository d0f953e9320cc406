// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** A piece of decoration placed at a position when something asks for it. */
public abstract class Feature<FC extends FeatureConfiguration> {
    public static final Feature<net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration> ORE =
            new OreFeature(net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration.CODEC);
    private final com.mojang.serialization.MapCodec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec;

    public Feature(Codec<FC> codec) {
        this.configuredCodec = codec.fieldOf("config").xmap(config -> new ConfiguredFeature<>(this, config), ConfiguredFeature::config);
    }

    public com.mojang.serialization.MapCodec<ConfiguredFeature<FC, Feature<FC>>> configuredCodec() { return configuredCodec; }

    public abstract boolean place(FeaturePlaceContext<FC> context);

    public boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return level.ensureCanWrite(origin) && place(new FeaturePlaceContext<>(Optional.empty(), level, generator, random, origin, config));
    }

    protected void setBlock(net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockState state) { level.setBlock(pos, state, 3); }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * The game's noise generator, laying plain terrain: where the dimension's noise settings route the final density through
 * functions the stand-in computes, a block is the default block where the density is above zero, else the default fluid
 * below sea level, else air; otherwise the land is flat, stone up to sea level. The surface then tops the ground open to the
 * sky with soil, sand in the desert and beach biomes as the game's surface rule lays it. The game's noises, caves and
 * carvers are not rebuilt.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(instance, NoiseBasedChunkGenerator::new));
    /** How deep the biome's soil lies under the top of the ground. */
    private static final int SOIL = 3;
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }

    @Override
    public void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager,
            ChunkAccess chunk, GenerationStep.Carving step) {}

    /** Tops each column's ground that lies open to the sky with its biome's soil, as deep as {@link #SOIL}. */
    @Override
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
        BlockState ground = defaultBlock();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                if (top < chunk.getMinBuildHeight() || chunk.getBlockState(pos.set(x, top, z)) != ground) continue;
                Holder<Biome> biome = region.getBiome(pos);
                boolean sandy = biome != null && biome.unwrapKey().map(key -> key.location().getPath().contains("desert")
                        || key.location().getPath().contains("beach")).orElse(false);
                for (int depth = 0; depth <= SOIL && chunk.getBlockState(pos.set(x, top - depth, z)) == ground; depth++) {
                    BlockState soil = sandy ? Blocks.SAND.defaultBlockState() : depth == 0 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState();
                    chunk.setBlockState(pos, soil, false);
                }
            }
        }
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {}

    @Override
    public int getGenDepth() { return settings.isBound() ? settings.value().height() : 384; }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bottom = Math.max(getMinY(), chunk.getMinBuildHeight());
        int top = Math.min(getMinY() + getGenDepth(), chunk.getMaxBuildHeight());
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++) {
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                for (int y = bottom; y < top; y++) {
                    BlockState state = stateAt(x, y, z);
                    if (!state.isAir()) chunk.setBlockState(pos.set(x, y, z), state, false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /** The block the terrain holds at a place, before its surface. */
    private BlockState stateAt(int x, int y, int z) {
        DensityFunction density = density();
        boolean solid = density == null ? y < getSeaLevel() : density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0;
        if (solid) return defaultBlock();
        return y < getSeaLevel() && settings.isBound() ? settings.value().defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    /** The final density, when the settings route it through functions the stand-in computes. */
    private DensityFunction density() {
        return settings.isBound() ? settings.value().finalDensity().orElse(null) : null;
    }

    private BlockState defaultBlock() { return settings.isBound() ? settings.value().defaultBlock() : Blocks.STONE.defaultBlockState(); }

    @Override
    public int getSeaLevel() { return settings.isBound() ? settings.value().seaLevel() : 63; }

    @Override
    public int getMinY() { return settings.isBound() ? settings.value().minY() : -64; }

    /** One above the highest block of the column's terrain that the heightmap type counts. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        if (density() == null) return Math.max(getSeaLevel(), level.getMinBuildHeight());
        for (int y = Math.min(getMinY() + getGenDepth(), level.getMaxBuildHeight()) - 1; y >= Math.max(getMinY(), level.getMinBuildHeight()); y--) {
            if (type.isOpaque().test(stateAt(x, y, z))) return y + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] states = new BlockState[level.getHeight()];
        for (int i = 0; i < states.length; i++) {
            int y = level.getMinBuildHeight() + i;
            states[i] = y >= getMinY() && y < getMinY() + getGenDepth() ? stateAt(x, y, z) : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(level.getMinBuildHeight(), states);
    }

    @Override
    public void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos) {}
}

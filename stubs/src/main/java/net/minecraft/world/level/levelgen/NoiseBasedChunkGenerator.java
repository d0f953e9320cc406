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
 * below sea level, else air; otherwise the land is flat, up to sea level. The game's own settings, which the data does not
 * hold, lay flat ground of their dimension's blocks: the overworld's stone with deepslate below y 0, the nether's
 * netherrack over blackstone, the end's end stone. The surface then tops the overworld's ground open to the sky with soil,
 * sand in the desert and beach biomes as the game's surface rule lays it. The game's noises, caves and carvers are not
 * rebuilt.
 */
public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(NoiseBasedChunkGenerator::generatorSettings)
    ).apply(instance, NoiseBasedChunkGenerator::new));
    /** How deep the biome's soil lies under the top of the ground. */
    private static final int SOIL = 3;
    private final Holder<NoiseGeneratorSettings> settings;
    /** The flat ground of the game's own settings, when the settings are not in the data. */
    private final Ground ground;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
        this.ground = settings.isBound() ? null : Ground.of(settings);
    }

    /**
     * Flat ground from the bottom up to {@code top}: {@code lower} below {@code lowerTop}, {@code block} above it, with the
     * biome's soil on top where {@code soil}.
     */
    private record Ground(int minY, int height, int seaLevel, int top, BlockState lower, int lowerTop, BlockState block, boolean soil) {
        static Ground of(Holder<NoiseGeneratorSettings> settings) {
            return switch (settings.unwrapKey().map(key -> key.location().toString()).orElse("")) {
                case "minecraft:nether" -> new Ground(0, 128, 32, 32, Blocks.BLACKSTONE.defaultBlockState(), 16, Blocks.NETHERRACK.defaultBlockState(), false);
                case "minecraft:end" -> new Ground(0, 128, 0, 64, Blocks.END_STONE.defaultBlockState(), 0, Blocks.END_STONE.defaultBlockState(), false);
                default -> new Ground(-64, 384, 63, 63, Blocks.DEEPSLATE.defaultBlockState(), 0, Blocks.STONE.defaultBlockState(), true);
            };
        }

        BlockState at(int y) { return y < lowerTop ? lower : block; }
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
        if (this.ground != null && !this.ground.soil()) return;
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
    public int getGenDepth() { return settings.isBound() ? settings.value().height() : ground.height(); }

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
        if (ground != null) return y < ground.top() ? ground.at(y) : Blocks.AIR.defaultBlockState();
        DensityFunction density = density();
        boolean solid = density == null ? y < getSeaLevel() : density.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.0;
        if (solid) return defaultBlock();
        return y < getSeaLevel() && settings.isBound() ? settings.value().defaultFluid() : Blocks.AIR.defaultBlockState();
    }

    /** The final density, when the settings route it through functions the stand-in computes. */
    private DensityFunction density() {
        return settings.isBound() ? settings.value().finalDensity().orElse(null) : null;
    }

    private BlockState defaultBlock() { return settings.isBound() ? settings.value().defaultBlock() : ground.block(); }

    @Override
    public int getSeaLevel() { return settings.isBound() ? settings.value().seaLevel() : ground.seaLevel(); }

    @Override
    public int getMinY() { return settings.isBound() ? settings.value().minY() : ground.minY(); }

    /** One above the highest block of the column's terrain that the heightmap type counts. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        if (ground != null) return Math.max(ground.top(), level.getMinBuildHeight());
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

// Part of the stand-in for the game.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.util.RandomSource;

/** Lays out a dimension's chunks; only the mod's own generators are run. */
public abstract class ChunkGenerator {
    public static final Codec<ChunkGenerator> CODEC = BuiltInRegistries.CHUNK_GENERATOR.byNameCodec().dispatchStable(ChunkGenerator::codec, java.util.function.Function.identity());
    protected final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() { return biomeSource; }

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager,
            ChunkAccess chunk, GenerationStep.Carving step);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState, ChunkAccess chunk);

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public abstract int getGenDepth();

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk);

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState);

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState);

    public abstract void addDebugScreenInfo(List<String> info, RandomState randomState, BlockPos pos);

    public int getFirstFreeHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState);
    }

    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }

    public int getSpawnHeight(LevelHeightAccessor level) { return 64; }

    /**
     * Starts, in the chunk, each structure whose placement picks it and which finds a place there; the starts are kept
     * on the chunk.
     */
    public void createStructures(net.minecraft.core.RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
            StructureManager structureManager, ChunkAccess chunk) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        structureState.forEachPlacement((structure, placement) -> {
            if (chunk.getStartForStructure(structure) != null) return;
            if (!placement.isStructureChunk(structureState, pos.x, pos.z)) return;
            StructureStart start = structure.generate(registryAccess, this, biomeSource, structureState.randomState(), structureState.getLevelSeed(), pos, 0, chunk);
            if (start.isValid()) chunk.setStartForStructure(structure, start);
        });
    }

    /**
     * Writes the pieces of the chunk's structure starts that fall in the chunk, then places the features of the biome at
     * the chunk's middle, step by step.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxBuildHeight() - 1,
                pos.getMaxBlockZ());
        RandomSource random = RandomSource.create(level.getSeed() ^ pos.toLong() * 0x5DEECE66DL);
        for (StructureStart start : chunk.getAllStarts().values()) {
            if (start.isValid()) start.placeInChunk(level, structureManager, this, random, box, pos);
        }
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = level.getBiome(new BlockPos(pos.getMiddleBlockX(), 64, pos.getMiddleBlockZ()));
        if (biome == null) return;
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ());
        for (java.util.List<net.minecraft.core.Holder<PlacedFeature>> step : biome.value().getGenerationSettings().features()) {
            for (net.minecraft.core.Holder<PlacedFeature> feature : step) feature.value().place(level, this, random, origin);
        }
    }

    /** The structure state of a level using this generator: its structures start where the structure sets place them. */
    public ChunkGeneratorStructureState createState(net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.structure.StructureSet> structureSets,
            RandomState randomState, long seed) {
        return ChunkGeneratorStructureState.createForNormal(randomState, seed, biomeSource, structureSets.listElements().map(h -> h));
    }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.util.RandomSource;

/** Lays out a dimension's chunks: its terrain, the structures its structure sets place, and the features of its biomes. */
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
     * Decorates the chunk step by step, in the order of the decoration steps: in each step, the parts of the structures
     * of that step whose starts the chunk refers to (its own and those of chunks nearby) that fall in the chunk, then the
     * features of that step of the chunk's biomes. Each structure and feature draws from its own random numbers, seeded
     * from the level's seed, the chunk and its place in the step.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(), pos.getMaxBlockX(), level.getMaxBuildHeight() - 1,
                pos.getMaxBlockZ());
        SectionPos section = SectionPos.of(pos.x, level.getMinSection(), pos.z);
        BlockPos origin = new BlockPos(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ());
        RandomSource seeds = RandomSource.create(level.getSeed());
        long decorationSeed = (long) origin.getX() * (seeds.nextLong() | 1L) + (long) origin.getZ() * (seeds.nextLong() | 1L) ^ level.getSeed();
        List<Holder<Biome>> biomes = new ArrayList<>();
        // The game gathers biomes from every section of this chunk and the eight around it; this
        // samples only this chunk, every 4 blocks across and once per 16 up, so a feature found
        // only in a neighbour's biome is not placed.
        for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y += 16) {
            for (int x = 0; x < 16; x += 4) {
                for (int z = 0; z < 16; z += 4) {
                    Holder<Biome> biome = level.getBiome(new BlockPos(origin.getX() + x, y, origin.getZ() + z));
                    if (biome != null && !biomes.contains(biome)) biomes.add(biome);
                }
            }
        }
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        for (GenerationStep.Decoration step : GenerationStep.Decoration.values()) {
            int index = 0;
            // The game places structure parts only when the structure manager says structures
            // generate; this loop runs regardless.
            for (Structure structure : structures) {
                if (structure.step() != step) continue;
                RandomSource random = RandomSource.create(decorationSeed + index++ + 10000L * step.ordinal());
                for (StructureStart start : structureManager.startsForStructure(section, structure)) {
                    start.placeInChunk(level, structureManager, this, random, box, pos);
                }
            }
            Set<PlacedFeature> features = new LinkedHashSet<>();
            for (Holder<Biome> biome : biomes) {
                List<List<Holder<PlacedFeature>>> steps = biome.value().getGenerationSettings().features();
                if (step.ordinal() < steps.size()) steps.get(step.ordinal()).forEach(feature -> features.add(feature.value()));
            }
            for (PlacedFeature feature : features) {
                // The game seeds each feature by its fixed index in the biome source's per-step
                // feature list and places it with a biome check at its positions; here the index
                // continues after the structures' and place skips that check.
                feature.place(level, this, RandomSource.create(decorationSeed + index++ + 10000L * step.ordinal()), origin);
            }
        }
    }

    /** The structure state of a level using this generator: its structures start where the structure sets place them. */
    public ChunkGeneratorStructureState createState(net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.structure.StructureSet> structureSets,
            RandomState randomState, long seed) {
        return ChunkGeneratorStructureState.createForNormal(randomState, seed, biomeSource, structureSets.listElements().map(h -> h));
    }
}

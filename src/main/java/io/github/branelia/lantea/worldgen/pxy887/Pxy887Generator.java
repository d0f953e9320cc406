/*
 * Builds PXY-887 terrain column by column from the shared valley model in Pxy887Ground. column is
 * the single source of block layout. fillFromNoise writes it into each chunk, and getBaseHeight
 * and getBaseColumn recompute it on demand, so structure placement and heightmaps see exactly the
 * blocks that are generated. Each column holds bedrock, then layered ground picked by the valley's
 * surface kind, then water up to Valley.WATER. Variation within a column comes from coordinate
 * hashes (roll and the hash in rock) that use no world seed. Carving, surface rules, original mob
 * spawning and debug info are empty overrides, because column already produces the finished
 * surface.
 */
package io.github.branelia.lantea.worldgen.pxy887;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.pxy887.Valley;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.worldgen.planet.FixedGround;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * A chunk generator that lays PXY-887 column by column from the valley model
 * ({@link Pxy887Ground#valley}). Carvers, surface rules and original mob spawning
 * are left out.
 */
public final class Pxy887Generator extends ChunkGenerator implements FixedGround {

    /**
     * Only the biome source is configured. All terrain comes from the valley model, not from codec
     * settings.
     */
    public static final MapCodec<Pxy887Generator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        BiomeSource.CODEC.fieldOf("biome_source")
            .forGetter(ChunkGenerator::getBiomeSource)
    ).apply(instance, Pxy887Generator::new));

    /** Bottom of the world, where the bedrock lies. */
    private static final int MIN_Y = -64;

    /** Height of the world. */
    private static final int DEPTH = 384;

    /** Dirt-class depth below the surface before rock. */
    private static final int SOIL = 3;

    /** Gravel-class depth (river shingle, exposed rock's loose skin). */
    private static final int SHINGLE = 2;

    /** Chance in percent of trinium ore just under an exposed wall. */
    private static final int ORE_IN_OUTCROP = 7;

    /** Chance in percent of keeping an ore block that has another ore block beside it. */
    private static final int ORE_BESIDE_ORE = 25;

    public Pxy887Generator(final BiomeSource biomeSource)
    {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec()
    {
        return CODEC;
    }

    /**
     * Filling is synchronous: every block is written before the future is returned already
     * completed.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
        final Blender blender,
        final RandomState randomState,
        final StructureManager structures,
        final ChunkAccess chunk
    )
    {
        // The valley is fetched once so all 256 columns of the chunk come from the same model,
        // even if the world seed is applied while the chunk fills.
        final Valley valley = Pxy887Ground.valley();
        final BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        final int minX = chunk.getPos().getMinBlockX();
        final int minZ = chunk.getPos().getMinBlockZ();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                final int x = minX + lx;
                final int z = minZ + lz;
                final BlockState[] column = column(valley, x, z);
                for (int i = 0; i < column.length; i++) {
                    if (column[i] != null) {
                        // Index i of the column is height MIN_Y + i. Entries above the column's
                        // ceiling are never written, so those blocks stay as they are in the
                        // chunk.
                        chunk.setBlockState(scratch.set(x, MIN_Y + i, z), column[i], false);
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * The column from bedrock up: ground up to the valley's top, then water up to
     * sea level.
     */
    static BlockState[] column(final Valley valley, final int x, final int z)
    {
        final int top = valley.top(x, z);
        final Valley.Surface kind = valley.surface(x, z);
        final boolean exposed = valley.outcrop(x, z);
        // Only bare-rock surfaces get a snow cap. On any other surface snow stays 0, so the snow
        // check in ground never fires.
        final int snow = kind == Valley.Surface.GRANITE || kind == Valley.Surface.SCREE || kind == Valley.Surface.SNOW
            ? valley.snowOnRock(x, z, top)
            : 0;
        // If the ground top is below sea level the column continues with water. For example, a top
        // two below Valley.WATER ends in two water blocks.
        final int ceiling = Math.max(top, Valley.WATER);
        // The array spans MIN_Y to ceiling inclusive. A ceiling of 70 gives 70 - (-64) + 1 = 135
        // entries.
        final BlockState[] column = new BlockState[ceiling - MIN_Y + 1];
        for (int y = MIN_Y; y <= ceiling; y++) {
            final BlockState state;
            // The lowest layer is always bedrock, whatever the ground kind.
            if (y == MIN_Y) {
                state = Blocks.BEDROCK.defaultBlockState();
            } else if (y <= top) {
                state = ground(kind, exposed, snow, x, y, z, top);
            } else {
                state = Blocks.WATER.defaultBlockState();
            }
            column[y - MIN_Y] = state;
        }
        return column;
    }

    private static BlockState ground(
        final Valley.Surface kind, final boolean exposed, final int snow, final int x, final int y, final int z, final int top)
    {
        // depth is 0 at the top block and counts up going down.
        final int depth = top - y;

        // Trinium ore scattered just under exposed walls.
        if (exposed && depth <= 2 && scatteredOre(x, y, z)) {
            return LanteaBlocks.STONE_TRINIUM_ORE.get().defaultBlockState();
        }
        // Snow cap on cold rock.
        if (depth < snow) {
            return Blocks.SNOW_BLOCK.defaultBlockState();
        }
        return switch (kind) {
            case FOREST_EDGE, CONIFER_FOREST -> {
                if (depth == 0) {
                    // With y fixed to 0 the roll is the same for the whole column. For conifer
                    // forest, 0..13 gives podzol (14%), 14..19 coarse dirt (6%) and the rest
                    // grass. Forest edge tops are always grass.
                    final int patch = roll(x, 0, z, 1);
                    if (kind == Valley.Surface.CONIFER_FOREST && patch < 14) {
                        yield Blocks.PODZOL.defaultBlockState();
                    }
                    if (kind == Valley.Surface.CONIFER_FOREST && patch < 20) {
                        yield Blocks.COARSE_DIRT.defaultBlockState();
                    }
                    yield Blocks.GRASS_BLOCK.defaultBlockState();
                }
                // Dirt fills depths 1..3, then rock begins.
                yield depth <= SOIL ? Blocks.DIRT.defaultBlockState() : rock(x, y, z);
            }
            case OLD_FOREST -> {
                if (depth == 0) {
                    // Rolls 0..49 give podzol, 50..74 moss and 75..99 grass. Below the top, old
                    // forest keeps dirt one layer deeper than forest edge, down to depth 4.
                    final int rot = roll(x, 0, z, 2);
                    if (rot < 50) {
                        yield Blocks.PODZOL.defaultBlockState();
                    }
                    if (rot < 75) {
                        yield Blocks.MOSS_BLOCK.defaultBlockState();
                    }
                    yield Blocks.GRASS_BLOCK.defaultBlockState();
                }
                yield depth <= SOIL + 1 ? Blocks.DIRT.defaultBlockState() : rock(x, y, z);
            }
            case MEADOW -> {
                if (depth == 0) {
                    yield Blocks.GRASS_BLOCK.defaultBlockState();
                }
                yield depth <= SOIL + 1 ? Blocks.DIRT.defaultBlockState() : rock(x, y, z);
            }
            case PATH -> {
                if (depth == 0) {
                    // Rolls 0..39 give dirt path, 40..74 coarse dirt and 75..99 gravel.
                    final int rut = roll(x, 0, z, 3);
                    if (rut < 40) {
                        yield Blocks.DIRT_PATH.defaultBlockState();
                    }
                    if (rut < 75) {
                        yield Blocks.COARSE_DIRT.defaultBlockState();
                    }
                    yield Blocks.GRAVEL.defaultBlockState();
                }
                yield depth <= SOIL ? Blocks.DIRT.defaultBlockState() : rock(x, y, z);
            }
            // Depths 0 and 1 are loose scree. GRANITE is not listed, so it falls to the default
            // case and is bare rock from the top block down.
            case SCREE -> depth < SHINGLE ? scree(x, y, z) : rock(x, y, z);
            case GRAVEL, WATER -> depth < SHINGLE ? Blocks.GRAVEL.defaultBlockState() : rock(x, y, z);
            case SNOW -> depth == 0 ? Blocks.SNOW_BLOCK.defaultBlockState() : rock(x, y, z);
            default -> rock(x, y, z);
        };
    }

    private static BlockState scree(final int x, final int y, final int z)
    {
        // Because y is part of the roll, each block is picked separately: 45% gravel, 30% andesite
        // and 25% cobblestone.
        final int pick = roll(x, y, z, 4);
        if (pick < 45) {
            return Blocks.GRAVEL.defaultBlockState();
        }
        if (pick < 75) {
            return Blocks.ANDESITE.defaultBlockState();
        }
        return Blocks.COBBLESTONE.defaultBlockState();
    }

    /** Deepslate below y 0; above it andesite, diorite or stone. */
    private static BlockState rock(final int x, final int y, final int z)
    {
        if (y < 0) {
            return Blocks.DEEPSLATE.defaultBlockState();
        }
        // One pick per four-block cube.
        final long hash = mix(((x >> 2) * 73856093L) ^ ((y >> 2) * 19349663L) ^ ((z >> 2) * 83492791L));
        // Shifting by 2 rounds down, so each 4x4x4 cube shares one hash (blocks x 0..3 share 0,
        // and -4..-1 share -1). Bands 0..21 give andesite (22%), 22..33 diorite (12%) and 34..99
        // stone.
        final int band = Math.floorMod(hash >> 8, 100);
        if (band < 22) {
            return Blocks.ANDESITE.defaultBlockState();
        }
        if (band < 34) {
            return Blocks.DIORITE.defaultBlockState();
        }
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Rare ore; a block with another ore roll beside it is kept only at
     * {@link #ORE_BESIDE_ORE} percent, which keeps the ore sparse.
     */
    private static boolean scatteredOre(final int x, final int y, final int z)
    {
        // Each block has a 7% base chance of ore. Most blocks stop here.
        if (roll(x, y, z, 7) >= ORE_IN_OUTCROP) {
            return false;
        }
        final int[][] beside = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        for (final int[] d : beside) {
            // If any of the six face neighbours also passes the base roll, a separate roll with
            // salt 11 keeps this block only 25% of the time. This thins clusters without looking
            // at their size.
            if (roll(x + d[0], y + d[1], z + d[2], 7) < ORE_IN_OUTCROP) {
                return roll(x, y, z, 11) < ORE_BESIDE_ORE;
            }
        }
        // A candidate with no neighbouring candidate is always kept.
        return true;
    }

    private static int roll(final int x, final int y, final int z, final int salt)
    {
        // The result depends only on the coordinates and the salt, so repeated calls, including
        // getBaseHeight's recomputation, agree with what fillFromNoise placed. Different salts
        // give independent picks for the same block.
        final long hash = mix((x * 2654435769L) ^ (y * 2246822507L) ^ (z * 3266489909L) ^ (salt * 668265263L));
        // Dropping the low 8 bits before taking the remainder gives a value in 0..99 that floorMod
        // keeps non-negative for any hash.
        return Math.floorMod(hash >> 8, 100);
    }

    private static long mix(final long value)
    {
        // A multiply, xor-shift and multiply spread small changes in the coordinates across the
        // whole word.
        long hash = value * 0x9E3779B97F4A7C15L;
        hash ^= hash >>> 31;
        hash *= 0xBF58476D1CE4E5B9L;
        return hash;
    }

    @Override
    public int getBaseHeight(
        final int x, final int z, final Heightmap.Types heightmapType, final LevelHeightAccessor level, final RandomState randomState)
    {
        // The column is rebuilt from the valley rather than read from a chunk, so this also works
        // for chunks not yet generated.
        final BlockState[] column = column(Pxy887Ground.valley(), x, z);
        for (int i = column.length - 1; i >= 0; i--) {
            if (column[i] != null && heightmapType.isOpaque().test(column[i])) {
                // Returns the height just above the highest block the heightmap type counts as
                // opaque. A match at index 130 gives -64 + 130 + 1 = 67. Water counts for
                // WORLD_SURFACE but not for OCEAN_FLOOR, which tests whether a block blocks
                // motion.
                return MIN_Y + i + 1;
            }
        }
        return MIN_Y;
    }

    /** The composed column, with air wherever it has no block. */
    public NoiseColumn getBaseColumn(final int x, final int z, final LevelHeightAccessor level, final RandomState randomState)
    {
        final BlockState[] column = column(Pxy887Ground.valley(), x, z);
        final BlockState[] states = new BlockState[level.getHeight()];
        for (int i = 0; i < states.length; i++) {
            // Build heights outside the column, such as above its ceiling, are filled with air.
            final int y = level.getMinBuildHeight() + i;
            final int idx = y - MIN_Y;
            final BlockState state = idx >= 0 && idx < column.length ? column[idx] : null;
            states[i] = state == null ? Blocks.AIR.defaultBlockState() : state;
        }
        return new NoiseColumn(level.getMinBuildHeight(), states);
    }

    @Override
    public void applyCarvers(
        final WorldGenRegion region, final long seed, final RandomState randomState, final BiomeManager biomeManager, final StructureManager structureManager, final ChunkAccess chunk, final GenerationStep.Carving step)
    {}

    /**
     * Left empty because ground already lays grass, podzol, gravel and snow in each column.
     */
    @Override
    public void buildSurface(final WorldGenRegion region, final StructureManager structureManager, final RandomState randomState, final ChunkAccess chunk)
    {}

    @Override
    public void spawnOriginalMobs(final WorldGenRegion region)
    {}

    /**
     * A depth of 384 from MIN_Y -64 spans heights -64 up to 319.
     */
    @Override
    public int getGenDepth()
    {
        return DEPTH;
    }

    /**
     * Sea level matches the height that column fills with water.
     */
    @Override
    public int getSeaLevel()
    {
        return Valley.WATER;
    }

    @Override
    public int getMinY()
    {
        return MIN_Y;
    }

    @Override
    public void addDebugScreenInfo(final List<String> info, final RandomState randomState, final BlockPos blockPos)
    {}

}

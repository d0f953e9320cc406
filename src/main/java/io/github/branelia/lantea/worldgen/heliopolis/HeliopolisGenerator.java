/*
 * Generates a whole dimension from two bundled resource files, a height map of an island and a
 * block grid of a fortress, each loaded once on first use and shared by every generator instance.
 * For each x and z, column() builds the full stack of block states from MIN_Y upward: bedrock at
 * the bottom, layered soil and mixed stone up to the island top, water up to Island.SEA, and
 * fortress blocks over all of these where the fortress has them. fillFromNoise, getBaseHeight and
 * getBaseColumn all read from that one method, so chunk contents and height queries agree.
 * Carving, surface building, mob spawning and debug info do nothing, since the columns already
 * carry their surface.
 */
package io.github.branelia.lantea.worldgen.heliopolis;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.branelia.lantea.core.heliopolis.FortressBlocks;
import io.github.branelia.lantea.core.heliopolis.Island;
import io.github.branelia.lantea.worldgen.planet.FixedGround;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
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

import org.slf4j.Logger;

/**
 * Generates Heliopolis from fixed data: an island read from a bundled height
 * file, the sea around it up to Y=63, and a fortress read from a bundled
 * block file and placed over it. Bedrock lies at the bottom of every column.
 */
public final class HeliopolisGenerator extends ChunkGenerator implements FixedGround {
    /**
     * Only the biome source is stored; the terrain is not configurable and comes from the bundled
     * files.
     */
    public static final MapCodec<HeliopolisGenerator> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(BiomeSource.CODEC
                            .fieldOf("biome_source")
                            .forGetter(ChunkGenerator::getBiomeSource))
                    .apply(instance, HeliopolisGenerator::new));

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ISLAND = "/data/lantea/heliopolis/island.bin";
    private static final String FORTRESS = "/data/lantea/heliopolis/fortress.bin";
    /**
     * Column arrays are indexed from this Y, so index i is Y MIN_Y + i; together with DEPTH this
     * spans Y -64 to 319.
     */
    private static final int MIN_Y = -64;
    private static final int DEPTH = 384;

    // Layers of dirt under the grass before the stone begins.
    private static final int SOIL = 3;

    // Depth of gravel or sand at the surface.
    private static final int SHINGLE = 2;

    /**
     * Shared by all instances; null until the first ground() call, then set once, and volatile so
     * other threads see the finished Ground without taking the lock.
     */
    private static volatile Ground ground;

    /**
     * palette[i] is the parsed state for fortress palette name i; slot 0 stays null.
     */
    private record Ground(Island island, FortressBlocks fortress, BlockState[] palette) {}

    public HeliopolisGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    /**
     * The fast path reads the field without locking; the second read inside the lock stops two
     * threads that both saw null from loading twice.
     */
    private static Ground ground() {
        Ground found = ground;
        if (found == null) {
            synchronized (HeliopolisGenerator.class) {
                found = ground;
                if (found == null) {
                    found = load();
                    ground = found;
                }
            }
        }
        return found;
    }

    /**
     * Never throws for a missing or unreadable file: each part falls back to its none() value and
     * the failure is logged, except that a missing fortress file passes without a log line.
     */
    private static Ground load() {
        Island island = Island.none();
        try (InputStream in = HeliopolisGenerator.class.getResourceAsStream(ISLAND)) {
            if (in != null) {
                // If reading throws partway, island keeps Island.none() because the assignment
                // never happens.
                island = Island.read(in);
            } else {
                LOGGER.error("Heliopolis has no island file; its sea floor stands alone");
            }
        } catch (IOException e) {
            LOGGER.error("The island of Heliopolis could not be read", e);
        }

        FortressBlocks fortress = FortressBlocks.none();
        try (InputStream in = HeliopolisGenerator.class.getResourceAsStream(FORTRESS)) {
            if (in != null) {
                fortress = FortressBlocks.read(in);
            }
        } catch (IOException e) {
            LOGGER.error("The fortress of Heliopolis could not be read", e);
        }

        // Parse the palette once, not per column. Entry 0 stands for no block.
        List<String> names = fortress.palette();
        BlockState[] palette = new BlockState[names.size()];
        for (int i = 1; i < names.size(); i++) {
            try {
                palette[i] = BlockStateParser.parseForBlock(
                                BuiltInRegistries.BLOCK.asLookup(), names.get(i), false)
                        .blockState();
            } catch (CommandSyntaxException e) {
                LOGGER.error(
                        "The fortress of Heliopolis names a block this game lacks: {}",
                        names.get(i));
                // An unknown name becomes stone bricks, so that fortress entry still yields a
                // block instead of a null.
                palette[i] = Blocks.STONE_BRICKS.defaultBlockState();
            }
        }
        return new Ground(island, fortress, palette);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Builds each of the 256 columns in full and writes only real blocks; air and null entries are
     * skipped, so those positions keep what the chunk already holds. The work runs on the calling
     * thread and is returned as an already completed future.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        Ground here = ground();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = baseX + dx;
                int z = baseZ + dz;
                BlockState[] column = column(here, x, z);
                for (int i = 0; i < column.length; i++) {
                    if (column[i] == null || column[i].isAir()) {
                        continue;
                    }
                    chunk.setBlockState(pos.set(x, MIN_Y + i, z), column[i], false);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * The column of blocks at one spot, from the bedrock at {@link #MIN_Y} up
     * to the highest of the island, the sea surface and the fortress. Index 0
     * is {@link #MIN_Y}; null entries are air.
     */
    private static BlockState[] column(Ground here, int x, int z) {
        Island island = here.island();
        int top = island.top(x, z);

        FortressBlocks fortress = here.fortress();
        boolean built = fortress.covers(x, z);
        // The fortress only raises the column where it covers this spot.
        int highest = Math.max(Math.max(top, Island.SEA), built ? fortress.highestY() : MIN_Y);
        // Worked example: where the fortress does not cover the spot and the island top of 70 is
        // above Island.SEA, highest is 70 and the array has 135 entries, Y -64 to 70.
        BlockState[] column = new BlockState[highest - MIN_Y + 1];
        Island.Surface surface = island.surface(x, z);
        for (int y = MIN_Y; y <= highest; y++) {
            BlockState state = null;
            // The lowest Y is bedrock before the fortress step, so island rock and sea start one
            // block up.
            if (y == MIN_Y) {
                state = Blocks.BEDROCK.defaultBlockState();
            } else if (y <= top) {
                state = rock(surface, x, y, z, top);
            } else if (y <= Island.SEA) {
                // Sea above the island floor up to sea level.
                state = Blocks.WATER.defaultBlockState();
            }

            // Fortress entries are applied last and override bedrock, rock or water at the same Y;
            // entry 0 leaves the terrain state in place.
            if (built) {
                int entry = fortress.at(x, y, z);
                if (entry != 0) {
                    state = here.palette()[entry];
                }
            }
            column[y - MIN_Y] = state;
        }
        return column;
    }

    /**
     * What the ground is made of at a depth below the surface: the surface
     * layers for the given surface kind, and stone underneath.
     */
    private static BlockState rock(Island.Surface surface, int x, int y, int z, int top) {
        // Worked example with top 70: on GRASS, Y 70 is grass, 69 to 67 dirt and 66 down stone; on
        // GRAVEL or SAND, Y 70 and 69 take that block and 68 down is stone. Cases that do not
        // return leave the switch and reach stone, so any other surface kind is stone right to the
        // top.
        int down = top - y;
        switch (surface) {
            case GRASS -> {
                if (down == 0) return Blocks.GRASS_BLOCK.defaultBlockState();
                if (down <= SOIL) return Blocks.DIRT.defaultBlockState();
            }
            case GRAVEL -> {
                if (down < SHINGLE) return Blocks.GRAVEL.defaultBlockState();
            }
            case SAND -> {
                if (down < SHINGLE) return Blocks.SAND.defaultBlockState();
            }
            default -> {}
        }
        return stone(x, y, z);
    }

    // Stone mixed with andesite and tuff in 4x4x4 cells.
    private static BlockState stone(int x, int y, int z) {
        // The shifts floor-divide by 4, so all 64 blocks of a 4x4x4 cell share one roll, also for
        // negative coordinates, where x from -1 to -4 all give -1.
        long cell = mix((x >> 2) * 73856093L ^ (y >> 2) * 19349663L ^ (z >> 2) * 83492791L);
        // floorMod keeps roll in 0..99 even for negative hashes; 18 values give andesite, 9 give
        // tuff and 73 give stone.
        int roll = Math.floorMod(cell >> 8, 100);
        if (roll < 18) return Blocks.ANDESITE.defaultBlockState();
        if (roll < 27) return Blocks.TUFF.defaultBlockState();
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Multiplies, folds the high bits into the low ones with an unsigned shift, and multiplies
     * again, spreading small differences in the cell key across the long before the caller takes
     * bits from 8 upward.
     */
    private static long mix(long value) {
        long v = value * -7046029254386353131L;
        v ^= v >>> 31;
        return v * -4658895280553007687L;
    }

    /**
     * Scans the rebuilt column from the top and returns one above the highest block the heightmap
     * type treats as opaque, or MIN_Y when there is none; an opaque top at index 134 (Y 70), for
     * example, gives 71. Null entries are air and never match.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        Ground here = ground();
        BlockState[] column = column(here, x, z);
        for (int i = column.length - 1; i >= 0; i--) {
            if (column[i] != null && type.isOpaque().test(column[i])) {
                return MIN_Y + i + 1;
            }
        }
        return MIN_Y;
    }

    /**
     * Maps each Y of the requested build range onto the column: at is the column index for that Y,
     * and anything below MIN_Y or above the column's top becomes air; with a minimum build height
     * of -64, at equals i.
     */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        BlockState[] column = column(ground(), x, z);
        BlockState[] states = new BlockState[height.getHeight()];
        for (int i = 0; i < states.length; i++) {
            int at = height.getMinBuildHeight() + i - MIN_Y;
            BlockState state = at >= 0 && at < column.length ? column[at] : null;
            states[i] = state == null ? Blocks.AIR.defaultBlockState() : state;
        }
        return new NoiseColumn(height.getMinBuildHeight(), states);
    }

    /**
     * No carving, so no caves are cut into the fixed terrain.
     */
    @Override
    public void applyCarvers(
            WorldGenRegion level,
            long seed,
            RandomState random,
            BiomeManager biomeManager,
            StructureManager structures,
            ChunkAccess chunk,
            GenerationStep.Carving step) {}

    /**
     * Surface layers are already set by rock() when columns are filled, so no surface pass runs.
     */
    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {}

    /**
     * No mobs are spawned at generation.
     */
    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {}

    /**
     * Matches the 384-block span from MIN_Y used for columns.
     */
    @Override
    public int getGenDepth() {
        return DEPTH;
    }

    /**
     * The same level up to which column() fills water.
     */
    @Override
    public int getSeaLevel() {
        return Island.SEA;
    }

    @Override
    public int getMinY() {
        return MIN_Y;
    }

    /**
     * Adds no lines to the debug screen.
     */
    @Override
    public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {}
}

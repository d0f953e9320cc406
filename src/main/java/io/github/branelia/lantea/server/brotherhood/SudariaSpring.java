/*
 * Chooses one spot on Sudaria for a spring near the gate, crypt and chest sites, stores it in the
 * planet's saved places, and builds it once the chunks around it are entity-ticking. The level
 * tick polls look, which asks spot for the stored or newly chosen column, checks the laid flag and
 * chunk loading, then calls build and records the water height. The saved compound under SPRING
 * moves through two states: first X, Z and Laid false from spot, then Laid true and Y from look.
 * laidAt and pot read only the second state, so they stay empty until the spring exists.
 */
package io.github.branelia.lantea.server.brotherhood;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.brotherhood.CryptSite.Column;
import io.github.branelia.lantea.core.brotherhood.MuralMap;
import io.github.branelia.lantea.core.brotherhood.SpringSite;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.item.BrotherhoodMapPieceItem;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.chunk.ChunksOnDisk;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/** Picks and builds the spring on Sudaria: a pool of water in a cobblestone ring, with stone pillars,
 *  two decorated pots holding loose map pieces, lilies, moss and grass around it. */
public final class SudariaSpring {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SPRING = "Spring";
    /**
     * Key of the flag that tells a chosen spot from a built one; laidAt trusts Y only once this is
     * true.
     */
    private static final String LAID = "Laid";

    /**
     * Together with the modulo test in onLevelTick, this makes the check run once every 20 game
     * ticks.
     */
    private static final int LOOK_EVERY = 20;
    /**
     * Number of candidate columns asked of SpringSite before falling back to the first one.
     */
    private static final int TRIES = 64;

    /**
     * POOL and RIM are compared with squared distances, not radii: the pool takes cells with
     * dx²+dz² up to 5 (21 cells) and the rim takes those with 8, 9 or 10.
     */
    private static final double POOL = 5.5;
    private static final double RIM = 10.5;

    /** Offsets of the decorated pots that hold loose map pieces. */
    private static final int[][] POTS = {
            {3, 1}, {-1, -3}};

    /**
     * Stone pillars around the ring: x and z offset, then height.
     */
    private static final int[][] STONES = {
            {5, 0, 3}, {3, 4, 2}, {0, 5, 3}, {-4, 3, 2},
            {-5, -1, 3}, {-3, -4, 2}, {1, -5, 3}, {4, -3, 2}};

    /**
     * All three lily offsets have squared distance 1 to 4, so each one floats on a pool cell.
     */
    private static final int[][] LILIES = {{1, 1}, {-1, 0}, {0, -2}};

    /** Radius up to which the ground is levelled to the pool height before easing back to the terrain. */
    private static final double LEVEL = 6.5;
    /** How far the ground may rise or fall from the middle of the spot. */
    private static final int EVEN = 3;

    /**
     * Mixed with the world seed and the column so each world and spot gets its own but repeatable
     * layout.
     */
    private static final long SALT = 0x5B216C0FD8E344A2L;

    private SudariaSpring() {
    }

    /**
     * Only server levels have saved places and chunk generation, so client ticks are ignored here.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The check runs when game time modulo 20 is 18, which is once per 20 ticks and only in
        // the Sudaria dimension.
        if (!level.dimension().equals(SudariaCrypt.SUDARIA) || level.getGameTime() % LOOK_EVERY != LOOK_EVERY - 2) {
            return;
        }
        // Every block change made while looking goes through QuietBuild.run.
        QuietBuild.run(level, () -> look(level));
    }

    // Builds the spring once its spot is known and the chunks around it are ticking.
    public static boolean look(ServerLevel level) {
        // Nothing happens while the spot can't be chosen yet, when the spring is already laid, or
        // while any chunk within 12 blocks of the spot is not entity-ticking, so the method is
        // safe to call again each poll.
        PlanetSites sites = PlanetSites.of(level);
        Optional<Column> spot = spot(level, sites);
        if (spot.isEmpty() || laidAt(sites).isPresent() || !loaded(level, spot.get(), 12)) {
            return false;
        }
        Column column = spot.get();
        int y = build(level, column);
        // getCompound returns the tag already saved by spot, so X and Z stay and only the laid
        // flag and water height are added.
        CompoundTag spring = sites.places().getCompound(SPRING);
        spring.putBoolean(LAID, true);
        spring.putInt("Y", y);
        sites.places().put(SPRING, spring);
        // Marking the sites dirty makes the laid state persist, so a restart doesn't build a
        // second spring.
        sites.setDirty();
        LOGGER.info("The spring in a stone ring on Sudaria lies at {} {} {}", column.x(), y, column.z());
        return true;
    }

    /**
     * Gives the middle of the pool at water height, or empty while the spring is only chosen or
     * not chosen at all.
     */
    public static Optional<BlockPos> laidAt(PlanetSites sites) {
        CompoundTag spring = sites.places().getCompound(SPRING);
        return spring.getBoolean(LAID) ? Optional.of(new BlockPos(spring.getInt("X"), spring.getInt("Y"),
                spring.getInt("Z"))) : Optional.empty();
    }

    /** Where the given pot from {@link #POTS} stands once the spring is laid. */
    static Optional<BlockPos> pot(PlanetSites sites, int pot) {
        // Pots stand one block above the water level; the index must be 0 or 1, since POTS has two
        // rows.
        return laidAt(sites).map(middle -> middle.offset(POTS[pot][0], 1, POTS[pot][1]));
    }

    /** The spot, chosen once and then kept. */
    public static Optional<Column> spot(ServerLevel level, PlanetSites sites) {
        // Once any SPRING tag exists, the stored column is returned without checking the terrain
        // again.
        if (sites.places().contains(SPRING)) {
            CompoundTag spring = sites.places().getCompound(SPRING);
            return Optional.of(new Column(spring.getInt("X"), spring.getInt("Z")));
        }
        Optional<Planet.Column> gate = sites.gate();
        Optional<Column> crypt = SudariaCrypt.spot(level, sites);
        Optional<Column> chest = SudariaChest.spot(level, sites);
        // The spring is placed relative to the gate, crypt and chest, so it waits until all three
        // have spots; an empty result is retried on a later poll.
        if (gate.isEmpty() || crypt.isEmpty() || chest.isEmpty()) {
            return Optional.empty();
        }
        Column chosen = choose(level, gate.get(), crypt.get(), chest.get());
        CompoundTag spring = new CompoundTag();
        spring.putInt("X", chosen.x());
        spring.putInt("Z", chosen.z());
        spring.putBoolean(LAID, false);
        sites.places().put(SPRING, spring);
        sites.setDirty();
        LOGGER.info("Sudaria keeps the spring in a stone ring at {} {}", chosen.x(), chosen.z());
        return Optional.of(chosen);
    }

    /**
     * Two passes: the first skips columns whose chunk has already been saved to disk, the second
     * accepts any column; if none is dry and even, the first candidate is used anyway.
     */
    private static Column choose(ServerLevel level, Planet.Column gate, Column crypt, Column chest) {
        List<Column> candidates = SpringSite.candidates(level.getSeed(), gate.x(), gate.z(),
                crypt, chest, TRIES);
        ChunksOnDisk disk = new ChunksOnDisk(level);
        for (boolean fresh : new boolean[]{true, false}) {
            for (Column column : candidates) {
                // Shifting by 4 turns block coordinates into chunk coordinates, for example x 100
                // gives chunk 6.
                if (fresh && disk.exists(column.x() >> 4, column.z() >> 4)) {
                    continue;
                }
                if (dryAndEven(level, column)) {
                    return column;
                }
            }
        }
        return candidates.get(0);
    }

    /**
     * Dry land above sea level with no water on top, ground within {@link #EVEN} of the middle, and no
     * river, sea, ocean or swamp biome around the spot.
     */
    private static boolean dryAndEven(ServerLevel level, Column column) {
        // Heights come from the chunk generator, so chunks that have not been generated yet can
        // still be judged.
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        int middle = generator.getBaseHeight(column.x(), column.z(), Heightmap.Types.OCEAN_FLOOR_WG, level, random);
        // Samples a 5 by 5 grid, every 4 blocks from -8 to +8, which is 25 columns around the
        // spot.
        for (int dx = -8; dx <= 8; dx += 4) {
            for (int dz = -8; dz <= 8; dz += 4) {
                int x = column.x() + dx;
                int z = column.z() + dz;
                int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                int top = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
                // A difference between the world-surface and ocean-floor heights means fluid or
                // something else stands over the floor; the floor must also be more than 2 above
                // sea level and within EVEN of the middle, so a middle of 70 allows 67 to 73.
                if (top != floor || floor <= generator.getSeaLevel() + 2
                        || Math.abs(floor - middle) > EVEN) {
                    return false;
                }
                Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(x),
                        QuartPos.fromBlock(floor), QuartPos.fromBlock(z), random.sampler());
                // A biome without a registry key gets an empty name and passes the name test.
                String name = biome.unwrapKey().map(key -> key.location().getPath()).orElse("");
                if (name.contains("river") || name.contains("sea") || name.contains("ocean")
                        || name.contains("swamp")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the spring: clears trees, levels the ground to the median height, lays a pool of water on
     * gravel and clay with soul sand in the middle, a cobblestone rim, stone pillars, the pots with their
     * map pieces, moss carpet, lilies, ferns and grass. Returns the water level.
     */
    static int build(ServerLevel level, Column column) {
        // Builds outward from the middle: trees go first so the height samples read the real
        // ground, then the ground is shaped, then pillars, pots and plants are placed on top.
        int x0 = column.x();
        int z0 = column.z();
        // The random is seeded from the world and the column, so the same spot gets the same
        // layout, but only while the calls to it keep their order.
        Random random = new Random(level.getSeed() ^ SALT ^ ((long) x0 << 32) ^ z0);
        int reach = 8;
        // Trees are cleared three blocks past the reach, from -11 to +11, so trunks and crowns at
        // the edge don't hang over the shaped ground.
        for (int dx = -reach - 3; dx <= reach + 3; dx++) {
            for (int dz = -reach - 3; dz <= reach + 3; dz++) {
                clearTrees(level, x0 + dx, z0 + dz);
            }
        }
        // Samples a 9 by 9 grid every 2 blocks; after sorting, index 40 of the 81 heights is the
        // median, which becomes the water level y0.
        List<Integer> heights = new ArrayList<>();
        for (int dx = -reach; dx <= reach; dx += 2) {
            for (int dz = -reach; dz <= reach; dz += 2) {
                heights.add(SudariaCrypt.ground(level, x0 + dx, z0 + dz).getY());
            }
        }
        Collections.sort(heights);
        int y0 = heights.get(heights.size() / 2);
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Cells beyond radius 8.5 are left as they are, so the built area is round.
                double d2 = dx * dx + dz * dz;
                double r = Math.sqrt(d2);
                if (r > reach + 0.5) {
                    continue;
                }
                int x = x0 + dx;
                int z = z0 + dz;
                int ground = SudariaCrypt.ground(level, x, z).getY();
                // The target height is y0 up to radius 6.5 and blends to the column's own ground
                // at 8.5; at radius 7.5 with ground 70 and y0 66, ease is 0.5 and top is 68.
                double ease = Math.max(0, Math.min(1, (r - LEVEL) / (reach + 0.5 - LEVEL)));
                int top = (int) Math.round(y0 + (ground - y0) * ease);
                // Fill up to the eased height with dirt, then clear the ground and plants above it.
                for (int y = ground + 1; y < top; y++) {
                    set(level, x, y, z, Blocks.DIRT.defaultBlockState());
                }
                // Above the ground only replaceable non-air blocks such as plants are cleared;
                // from top up to the ground every block is removed, which lowers columns that
                // stood higher than top.
                for (int y = Math.max(top, ground) + 3; y > top; y--) {
                    BlockState here = level.getBlockState(new BlockPos(x, y, z));
                    if (y <= ground || (!here.isAir() && here.canBeReplaced())) {
                        set(level, x, y, z, Blocks.AIR.defaultBlockState());
                    }
                }
                // The middle cell gets soul sand under its water and the other pool cells get clay
                // or gravel, with the bed one block below y0.
                if (d2 <= POOL) {
                    BlockState bottom;
                    if (dx == 0 && dz == 0) {
                        bottom = Blocks.SOUL_SAND.defaultBlockState();
                    } else {
                        bottom = random.nextDouble() < 0.4 ? Blocks.CLAY.defaultBlockState()
                                : Blocks.GRAVEL.defaultBlockState();
                    }
                    // Gives the pool floor a sturdy support below it.
                    solidUnder(level, x, y0 - 1, z);
                    set(level, x, y0 - 1, z, bottom);
                    set(level, x, y0, z, Blocks.WATER.defaultBlockState());
                } else if (d2 <= RIM) {
                    // Rim cells sit at y0, the same height as the levelled ground around them, so
                    // the rim is flush with the grass.
                    solidUnder(level, x, y0, z);
                    set(level, x, y0, z,
                            random.nextDouble() < 0.65 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                                    : Blocks.COBBLESTONE.defaultBlockState());
                } else {
                    // Outside the rim the column ends in grass at its eased height.
                    solidUnder(level, x, top, z);
                    set(level, x, top, z, grass);
                }
            }
        }
        // Let the soul sand under the middle start its bubble column.
        level.scheduleTick(new BlockPos(x0, y0 - 1, z0), Blocks.SOUL_SAND, 20);
        // Each pillar replaces the ground at y0 with cobblestone, has a mossy first block and
        // stone above up to its height, for example 3 gives heights y0+1 to y0+3.
        for (int[] s : STONES) {
            set(level, x0 + s[0], y0, z0 + s[1], Blocks.COBBLESTONE.defaultBlockState());
            for (int y = 1; y <= s[2]; y++) {
                set(level, x0 + s[0], y0 + y, z0 + s[1], y == 1 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                        : Blocks.STONE.defaultBlockState());
            }
        }
        // The map comes from the world seed; the pots use the loose pieces at indexes 3 and 4, so
        // the loose list needs at least five entries.
        MuralMap map = MuralMap.of(level.getSeed());
        List<Integer> loose = map.loose();
        for (int i = 0; i < POTS.length; i++) {
            BlockPos pos = new BlockPos(x0 + POTS[i][0], y0 + 1, z0 + POTS[i][1]);
            // Both pot offsets have squared distance 10, so the pots stand on the rim.
            QuietBuild.set(level, pos, Blocks.DECORATED_POT.defaultBlockState(), Block.UPDATE_CLIENTS);
            int piece = loose.get(3 + i);
            // The item is only set if the placed block really has a decorated pot block entity.
            if (level.getBlockEntity(pos) instanceof DecoratedPotBlockEntity pot) {
                pot.setTheItem(BrotherhoodMapPieceItem.of(LanteaItems.BROTHERHOOD_MAP_PIECE.get(), piece,
                        map.piece(piece).lines()));
                pot.setChanged();
            }
        }
        // Moss carpet on free spots of the rim.
        for (int dx = -reach; dx <= reach; dx++) {
            // The random draw only happens for free rim cells, because the conditions before it
            // short-circuit.
            for (int dz = -reach; dz <= reach; dz++) {
                double d2 = dx * dx + dz * dz;
                BlockPos above = new BlockPos(x0 + dx, y0 + 1, z0 + dz);
                // Pots are placed first, so an air test keeps the moss from replacing them.
                if (d2 > POOL && d2 <= RIM && level.getBlockState(above).isAir()
                        && random.nextDouble() < 0.3) {
                    QuietBuild.set(level, above, Blocks.MOSS_CARPET.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        // Lilies sit one block above the water level, on the surface of the pool.
        for (int[] l : LILIES) {
            set(level, x0 + l[0], y0 + 1, z0 + l[1], Blocks.LILY_PAD.defaultBlockState());
        }
        // Each pillar tries one fern one block off on both axes, for example (6, 1) or (4, -1) for
        // the pillar at (5, 0), only if that cell lies outside the rim on grass with air above.
        for (int[] s : STONES) {
            int fx = s[0] + (random.nextBoolean() ? 1 : -1);
            int fz = s[1] + (random.nextBoolean() ? 1 : -1);
            BlockPos at = new BlockPos(x0 + fx, y0 + 1, z0 + fz);
            if (fx * fx + fz * fz > RIM && level.getBlockState(at.below()).is(Blocks.GRASS_BLOCK)
                    && level.getBlockState(at).isAir()) {
                QuietBuild.set(level, at, Blocks.FERN.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        // Grass is spread on the ring from squared distance 20 up to 72.25, outside the pillars'
        // inner side and within the built radius.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double d2 = dx * dx + dz * dz;
                // 72.25 is 8.5 squared, which matches the radius limit used when shaping the
                // ground.
                if (d2 < 20 || d2 > (reach + 0.5) * (reach + 0.5)) {
                    continue;
                }
                int x = x0 + dx;
                int z = z0 + dz;
                BlockPos foot = SudariaCrypt.ground(level, x, z).above();
                // A plant needs grass below and two free blocks, so tall grass has room for its
                // upper half.
                if (!level.getBlockState(foot.below()).is(Blocks.GRASS_BLOCK)
                        || !level.getBlockState(foot).isAir() || !level.getBlockState(foot.above()).isAir()) {
                    continue;
                }
                // About 30 percent of suitable cells get tall grass, 20 percent short grass and
                // the rest stay bare.
                double p = random.nextDouble();
                if (p < 0.3) {
                    QuietBuild.set(level, foot, Blocks.TALL_GRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
                    QuietBuild.set(level, foot.above(),
                            Blocks.TALL_GRASS.defaultBlockState().setValue(DoublePlantBlock.HALF,
                                    DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
                } else if (p < 0.5) {
                    QuietBuild.set(level, foot, Blocks.SHORT_GRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        return y0;
    }

    /** Removes natural blocks such as trunks and leaves standing above the ground of a column. */
    private static void clearTrees(ServerLevel level, int x, int z) {
        // Walks down from the world surface to just above the ground, removing only blocks that
        // SudariaSettlement.natural accepts.
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        int ground = SudariaCrypt.ground(level, x, z).getY();
        for (int y = top; y > ground; y--) {
            BlockPos at = new BlockPos(x, y, z);
            if (SudariaSettlement.natural(level.getBlockState(at))) {
                QuietBuild.air(level, at, Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Puts dirt under a block whose support is not sturdy on top. */
    private static void solidUnder(ServerLevel level, int x, int y, int z) {
        // The block under the given height is checked, not the given height itself.
        BlockPos under = new BlockPos(x, y - 1, z);
        if (!level.getBlockState(under).isFaceSturdy(level, under, Direction.UP)) {
            QuietBuild.set(level, under, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Every block placed here updates clients only, through QuietBuild.
     */
    private static void set(ServerLevel level, int x, int y, int z, BlockState state) {
        QuietBuild.set(level, new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
    }

    /**
     * Because shifts bind weaker than addition, these bounds are (x - reach) >> 4 and (x + reach)
     * >> 4; x 100 with reach 12 covers chunks 5 to 7.
     */
    private static boolean loaded(ServerLevel level, Column column, int reach) {
        for (int cx = column.x() - reach >> 4; cx <= column.x() + reach >> 4; cx++) {
            for (int cz = column.z() - reach >> 4; cz <= column.z() + reach >> 4; cz++) {
                // One block position per chunk is enough, since entity ticking is decided per
                // chunk.
                if (!level.isPositionEntityTicking(new BlockPos(cx << 4, 0, cz << 4))) {
                    return false;
                }
            }
        }
        return true;
    }
}

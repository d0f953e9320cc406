package io.github.branelia.lantea.server.brotherhood;

import io.github.branelia.lantea.core.sudaria.Embankment;
import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.core.sudaria.SudariaGateRock;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The shaped ground of the settlement: the pad each building is levelled to,
 * the monastery, the oaks around the castle and the worn paths, laid out once
 * per generator and written into each chunk as it is built.
 */
public final class SudariaLand {

    /**
     * one laid-out valley per generator, keyed weakly so a dropped generator
     * takes its valley with it
     */
    private static final Map<ChunkGenerator, SudariaLand> KNOWN = new WeakHashMap<>();

    private final long seed;

    /**
     * the ground each building is levelled to, indexed by its piece id
     */
    private final int[] grounds;

    private final SudariaCanvas canvas = new SudariaCanvas();

    /**
     * the worn columns of the roads, keyed by {@link #key(int, int)}
     */
    private final Set<Long> road = new HashSet<>();

    /**
     * Expects every piece id to lie below the piece count, since the ids index the grounds array
     * directly.
     */
    private SudariaLand(long seed, ChunkGenerator generator, LevelHeightAccessor height, RandomState noise) {
        this.seed = seed;
        this.grounds = new int[SettlementPlan.pieces().size()];

        for (SettlementPlan.Piece piece : SettlementPlan.pieces()) {
            int reach = piece.half();
            // Five samples per building: its centre and the four corners at plus or minus half its
            // size.
            int[][] at = {{0, 0}, {-reach, -reach}, {reach, -reach}, {-reach, reach}, {reach, reach}};
            int[] heights = new int[at.length];
            for (int i = 0; i < at.length; i++) {
                // The surface heightmap gives the first free block above the ground, so one less
                // is the top ground block.
                heights[i] = generator.getBaseHeight(piece.x() + at[i][0], piece.z() + at[i][1],
                        Heightmap.Types.WORLD_SURFACE_WG, height, noise) - 1;
            }
            // The pads are settled before anything is built, because the buildings stand on them
            // and land() eases the ground toward them.
            this.grounds[piece.id()] = Embankment.pad(heights);
        }

        // Order matters here: the monastery and buildings go onto the canvas before the oaks, and
        // leaves only fill air, so a crown never overwrites a wall.
        MonasteryBuilder.build(this.canvas, seed, new BlockPos(150,
                SudariaMonastery.courtyard(generator, height, noise), -130), Rotation.CLOCKWISE_90);
        for (SettlementPlan.Piece piece : SettlementPlan.pieces()) {
            DaganBuilder.build(this.canvas, seed, piece,
                    new BlockPos(piece.x(), this.grounds[piece.id()], piece.z()));
        }
        plantCastleOaks(generator, height, noise);

        roll(SettlementPlan.roadColumns());
        roll(SettlementPlan.ringColumns());
    }

    /**
     * Walk a way and wear it: each column is nudged sideways along a gentle wave
     * that fades out at both ends, and its neighbours are worn by chance, so the
     * path wanders and has ragged edges
     *
     * @param way the columns of the way, in order
     */
    private void roll(List<int[]> way) {
        // An empty way has last = -1, and the loop does not run.
        int last = way.size() - 1;
        for (int i = 0; i <= last; i++) {
            int[] here = way.get(i);
            // The heading is taken from six columns back to six ahead, clamped at the ends of the
            // way.
            int[] back = way.get(Math.max(0, i - 6));
            int[] ahead = way.get(Math.min(last, i + 6));
            double dx = ahead[0] - back[0];
            double dz = ahead[1] - back[1];
            // At least 1, so a stretch whose back and ahead columns coincide does not divide by
            // zero.
            double length = Math.max(1.0, Math.hypot(dx, dz));
            // Ramps from 0 at each end to 1 fourteen columns in, so the path meets its ends
            // unshifted; i = 7 on a long way gives 0.5.
            double ends = Math.min(1.0, Math.min(i, last - i) / 14.0);
            // The two waves add up to at most 1.45 blocks of sideways shift.
            double off = ends * (0.9 * Math.sin(i / 8.3) + 0.55 * Math.sin(i / 3.7 + 1.3));
            // (-dz, dx) / length is the unit normal to the heading, so the shift is always across
            // the path.
            int x = (int) Math.round(here[0] - (dz / length) * off);
            int z = (int) Math.round(here[1] + (dx / length) * off);

            trodden(x, z);
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                // The hash is fixed per column, so a column is worn or not no matter which way
                // reaches it; about 84% of direct neighbours wear.
                if (roll(x + d[0], z + d[1]) < .84) {
                    trodden(x + d[0], z + d[1]);
                }
                // About one column in ten two blocks out is worn too, which gives the ragged edge.
                if (roll(x + 2 * d[0], z + 2 * d[1]) > .9) {
                    trodden(x + 2 * d[0], z + 2 * d[1]);
                }
            }
        }
    }

    /**
     * Wear a column, unless the gate rock (centred at -114, 99) stands on it
     *
     * @param x the column's x
     * @param z the column's z
     */
    private void trodden(int x, int z) {
        // Gate rock heights are indexed from its centre, so the column is shifted into the rock's
        // own offsets; zero means no rock there.
        if (SudariaGateRock.height(x + 114, z - 99) == 0) {
            this.road.add(key(x, z));
        }
    }

    /**
     * a fixed pseudo-random value for a column: a cheap hash of its coordinates,
     * with no state and no seed
     *
     * @param x the column's x
     * @param z the column's z
     * @return a value in 0..1
     */
    private static double roll(int x, int z) {
        // The same column always gives the same value, in every world.
        long mixed = (x * 3129871L) ^ (z * 116129781L);
        mixed = (mixed * mixed) * 42317861L + mixed * 11L;
        // floorMod keeps the result non-negative even when the mix overflows to a negative long,
        // so the value stays in 0..0.9999.
        return Math.floorMod(mixed >> 16, 10000) / 10000.0;
    }

    /**
     * The oaks around the castle at (150, -130): rows of trees walked around
     * rectangles about the castle, kept off the gate approach, the roads and the
     * buildings
     *
     * @param generator
     *            the valley's generator
     * @param level
     *            the world's height bounds
     * @param noise
     *            the generator's random state
     */
    private void plantCastleOaks(ChunkGenerator generator, LevelHeightAccessor level, RandomState noise) {
        // Seeded from the world seed only, so the trees come out the same each time the valley is
        // laid out.
        Random random = new Random(this.seed ^ 0xAC57EE5L);
        for (int[] row : OAK_ROWS) {
            // at walks the perimeter of the 2*half-x by 2*half-z rectangle, 4 * (26 + 32) = 232
            // steps for the first row, starting 0 to 3 in and stepping 4 to 7.
            for (int at = random.nextInt(4); at < 4 * (row[0] + row[1]); at += 4 + random.nextInt(4)) {
                // The courtyard row never wavers; the others sit 0 or 1 block outward.
                int out = row[2] == 0 ? 0 : random.nextInt(2);
                int hx = row[0] + out;
                int hz = row[1] + out;
                int x;
                int z;
                if (at < 2 * row[0]) { /* north */
                    x = at - row[0];
                    z = -hz;
                } else if (at < 2 * row[0] + 2 * row[1]) { /* east */
                    x = hx;
                    z = at - 2 * row[0] - row[1];
                } else if (at < 4 * row[0] + 2 * row[1]) { /* south */
                    x = at - 3 * row[0] - 2 * row[1];
                    z = hz;
                } else { /* west */
                    x = -hx;
                    z = at - 4 * row[0] - 3 * row[1];
                }

                /*
                 * the west side in front of the gate stays clear
                 */
                boolean beforeGate = x < 0 && Math.abs(x) >= row[0] && Math.abs(z) <= 6;
                // Both draws come before the skip test, so a skipped tree still uses the same
                // draws and every later tree stays where it was.
                boolean left = random.nextInt(100) < row[3];
                // Trunks are 3 to 5 blocks tall.
                int tall = 3 + random.nextInt(3);
                int ground;
                if (beforeGate || left || !oakMayStand(150 + x, -130 + z)) {
                    continue;
                }

                // The courtyard row stands on the courtyard level; the outer rows stand on the
                // eased valley ground.
                ground = row[2] == 0 ? SudariaMonastery.courtyard(generator, level, noise)
                        : land(150 + x, -130 + z,
                                generator.getBaseHeight(150 + x, -130 + z,
                                        Heightmap.Types.WORLD_SURFACE_WG, level, noise) - 1);
                oak(new BlockPos(150 + x, ground + 1, -130 + z), tall, random);
            }
        }
    }

    /**
     * The rows of oaks around the castle: {half x, half z, whether the row
     * wavers outward (0 for the courtyard row), chance in percent that a tree
     * is left out}
     */
    private static final int[][] OAK_ROWS = {{26, 32, 0, 8}, {31, 37, 1, 25}, {41, 47, 1, 35}};

    /**
     * the ground of one column, eased toward the pad of each nearby building
     * across its embankment
     *
     * @param x       the column's x
     * @param z       the column's z
     * @param natural the valley's ground
     * @return the column's ground
     */
    private int land(int x, int z, int natural) {
        int ground = natural;
        double way = SettlementPlan.roadDistance(x, z);
        // Within 2 blocks of a road, or inside the castle, the ground is never eased.
        if (way <= 2 || SettlementPlan.inCastle(x, z, 0)) {
            return ground; // roads and the castle keep the natural ground
        }

        for (SettlementPlan.Piece piece : SettlementPlan.pieces()) {
            int width = Embankment.width(piece.kind());
            int reach = piece.half() + 1;
            // The distance from the building's footprint grown by one; it is 0 inside, so only
            // columns strictly outside and within the embankment width are eased.
            double out = Math.hypot(Math.max(0, Math.abs(x - piece.x()) - reach),
                    Math.max(0, Math.abs(z - piece.z()) - reach));
            if (piece.kind() != SettlementPlan.Kind.LAMP && out > 0 && out < width) {
                // Each nearby building eases the result of the one before, so overlapping
                // embankments compound in piece order.
                ground = Embankment.ground(this.grounds[piece.id()], ground, out, width, way);
            }
        }

        return ground;
    }

    /**
     * Whether an oak may stand on a column: away from the road and clear of
     * every building
     *
     * @param x the column's x
     * @param z the column's z
     * @return whether the column is clear of the road and of every building
     */
    private static boolean oakMayStand(int x, int z) {
        if (SettlementPlan.roadDistance(x, z) < 4.5) {
            return false;
        }
        for (SettlementPlan.Piece piece : SettlementPlan.pieces()) {
            // A square margin of 3 blocks around each footprint.
            int clear = piece.half() + 3;
            if (Math.abs(x - piece.x()) <= clear && Math.abs(z - piece.z()) <= clear) {
                return false;
            }
        }
        return true;
    }

    /**
     * One oak: a straight trunk with a rounded crown of leaves, thinned at the
     * edge
     *
     * @param base  the block the trunk starts at
     * @param trunk trunk height
     * @param dice  the random that thins the crown
     */
    private void oak(BlockPos base, int trunk, Random dice) {
        for (int y = 0; y < trunk; y++) {
            this.canvas.set(base.above(y), Blocks.OAK_LOG.defaultBlockState());
        }

        /*
         * persistent, so the leaves do not decay
         */
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 2; dy++) {
                    // Scaling dy by 1.4 flattens the crown vertically.
                    double d = Math.sqrt(dx * dx + dz * dz + dy * dy * 1.4);
                    boolean edge = d > 1.7;
                    // the crown's edge, thinned
                    if (d > 2.4 || (edge && dice.nextDouble() > .6)) {
                        continue;
                    }
                    // The crown is centred on the top log.
                    BlockPos at = base.offset(dx, trunk - 1 + dy, dz);
                    // Only air is filled, so the trunk and anything already on the canvas stay.
                    if (this.canvas.get(at).isAir()) {
                        this.canvas.set(at, leaves);
                    }
                }
            }
        }
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32; the mask stops a negative z from
        // sign-extending over x, so key(1, -1) is 0x1_FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    /**
     * The valley of a generator, for a {@link WorldGenLevel}
     *
     * @param level     the world being generated
     * @param generator the valley's generator
     * @return the laid-out ground
     */
    public static SudariaLand of(WorldGenLevel level, ChunkGenerator generator) {
        ServerLevel server = level.getLevel();
        return of(server, generator);
    }

    /**
     * The valley of a live world, using its own generator
     *
     * @param level the live world
     * @return the laid-out ground
     */
    static SudariaLand of(ServerLevel level) {
        return of(level, level.getChunkSource().getGenerator());
    }

    private static SudariaLand of(ServerLevel level, ChunkGenerator generator) {
        // The lock makes threads that ask at once share one layout, while the others wait for it
        // to be built.
        synchronized (KNOWN) {
            SudariaLand land = KNOWN.get(generator);
            // A generator seen again under a different seed gets a fresh layout.
            if (land == null || land.seed != level.getSeed()) {
                land = new SudariaLand(level.getSeed(), generator, level,
                        level.getChunkSource().randomState());
                KNOWN.put(generator, land);
            }

            return land;
        }
    }

    /**
     * the ground a building was levelled to
     *
     * @param piece the building
     * @return its ground
     */
    int ground(SettlementPlan.Piece piece) {
        return this.grounds[piece.id()];
    }

    /**
     * Whether a chunk is part of the settled land
     *
     * @param cx the chunk's x
     * @param cz the chunk's z
     * @return whether the chunk is written
     */
    public static boolean holds(int cx, int cz) {
        // Takes chunk coordinates, not block coordinates.
        return Chunks.ALL.contains(key(cx, cz));
    }

    /**
     * the chunks written: every meadow chunk of the plan and two chunks around it
     */
    private static final class Chunks {
        static final Set<Long> ALL = new HashSet<>();

        static {
            for (int[] c : SettlementPlan.meadowChunks()) {
                // A 5 by 5 chunk square around each meadow chunk.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        ALL.add(key(c[0] + dx, c[1] + dz));
                    }
                }
            }
        }
    }

    /**
     * Build one chunk's part of the valley
     *
     * @param level the world being generated
     * @param cx    the chunk's x
     * @param cz    the chunk's z
     */
    public void build(WorldGenLevel level, int cx, int cz) {
        // The canvas goes first so paths and grass see the built blocks; paths come before the
        // meadow, so path columns are no longer soil and get no grass.
        this.canvas.build(level, cx, cz);

        for (int x = cx * 16; x < cx * 16 + 16; x++) {
            for (int z = cz * 16; z < cz * 16 + 16; z++) {
                if (this.road.contains(key(x, z))) {
                    path(level, x, z);
                }
            }
        }

        meadow(level, cx, cz);
    }

    /**
     * Lay a dirt path on a worn column, only over grass and dirt
     *
     * @param level the world being generated
     * @param x     the column's x
     * @param z     the column's z
     */
    private static void path(WorldGenLevel level, int x, int z) {
        BlockPos ground = SudariaCrypt.ground(level, x, z);
        BlockState here = level.getBlockState(ground);
        if (here.is(Blocks.GRASS_BLOCK) || here.is(Blocks.DIRT) || here.is(Blocks.COARSE_DIRT)
                || here.is(Blocks.PODZOL) || here.is(Blocks.ROOTED_DIRT)) {
            // Sends the change to clients without neighbour updates.
            level.setBlock(ground, Blocks.DIRT_PATH.defaultBlockState(), Block.UPDATE_CLIENTS);

            /*
             * clear replaceable plants standing on the new path
             */
            for (int y = 2; y >= 1; y--) {
                BlockState above = level.getBlockState(ground.above(y));
                if (!above.isAir() && above.canBeReplaced()) {
                    level.setBlock(ground.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Turn the meadow's soil to grass and scatter short and tall grass on it,
     * away from the castle and the buildings
     *
     * @param level the world being generated
     * @param cx    the chunk's x
     * @param cz    the chunk's z
     */
    private void meadow(WorldGenLevel level, int cx, int cz) {
        // Seeded from the world seed and the chunk, so a chunk's grass does not depend on the
        // order chunks are built in.
        Random dice = new Random(this.seed ^ ((long) cx << 32) ^ cz ^ 0x6D3AD0L);
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = cx * 16 + dx;
                int z = cz * 16 + dz;
                if (!SettlementPlan.meadow(x, z) || SettlementPlan.inCastle(x, z, 0)) {
                    continue;
                }
                BlockPos ground = SudariaCrypt.ground(level, x, z);
                BlockState soil = level.getBlockState(ground);
                if (soil.is(Blocks.PODZOL) || soil.is(Blocks.COARSE_DIRT) || soil.is(Blocks.DIRT)) {
                    level.setBlock(ground, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // The new grass is held in soil, so the check below sees it without reading
                    // the block again.
                    soil = Blocks.GRASS_BLOCK.defaultBlockState();
                }
                // Two free blocks are needed, room enough for tall grass.
                if (!soil.is(Blocks.GRASS_BLOCK) || SettlementPlan.nearBuilt(x, z, 1)
                        || !level.getBlockState(ground.above()).isAir()
                        || !level.getBlockState(ground.above(2)).isAir()) {
                    continue;
                }

                // 32% tall grass, 18% short grass, and the rest left bare.
                double p = dice.nextDouble();
                if (p < .32) {
                    level.setBlock(ground.above(), Blocks.TALL_GRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
                    level.setBlock(ground.above(2), Blocks.TALL_GRASS.defaultBlockState()
                            .setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS);
                } else if (p < .5) {
                    level.setBlock(ground.above(), Blocks.SHORT_GRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}

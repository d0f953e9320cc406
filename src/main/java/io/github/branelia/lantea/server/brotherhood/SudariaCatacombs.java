/*
 * Picks one place for the Sudaria catacombs per level, saves it with the level's sites, and lays
 * the cave into each chunk that reaches it. When a Sudaria level loads, onLevelLoad reads the
 * saved place or settles a new one. Settling takes CatacombSite candidates around the gate and
 * three other sites, and prefers dry, even ground whose chunks are not yet saved. The place and
 * floor height go into a weak per-level map of Known records, so onLevelLoad must run before build
 * can lay anything. A Known draws the whole cave once into a SudariaCanvas, mapping CatacombPlan's
 * frame into the world, and build hands each chunk to that canvas. Stone variety comes from a hash
 * of position, so every drawing picks the same blocks.
 */
package io.github.branelia.lantea.server.brotherhood;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.block.BrotherhoodGraveBlock;
import io.github.branelia.lantea.block.BrotherhoodTombDoorBlock;
import io.github.branelia.lantea.core.brotherhood.CatacombPlan;
import io.github.branelia.lantea.core.brotherhood.CatacombSite;
import io.github.branelia.lantea.core.brotherhood.CryptSite;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.server.chunk.ChunksOnDisk;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;

/// The monks' catacombs on Sudaria.
///
/// An entrance of old stone opens in dry, even ground; below it lies the
/// cave drawn from [CatacombPlan], with its candles, skulls, glow lichen,
/// cobwebs, bones and dripstone, and the grave. The whole is drawn once
/// per level and laid into each chunk it reaches.
public final class SudariaCatacombs {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key under which the place's tag is kept in the level's site places.
     */
    private static final String CATACOMBS = "Catacombs";
    /**
     * How many candidates CatacombSite is asked for.
     */
    private static final int TRIES = 128;
    /// How far the ground may rise above the mouth, tried from the
    /// gentlest first.
    private static final int[] RISE = {4, 9, 16};
    /// How far the ground may drop below the mouth.
    private static final int FALL = 2;
    /// How far above sea level the ground must stand.
    private static final int ABOVE_SEA = 4;

    // ------------------------------------------------------------------
    // what each level knows
    // ------------------------------------------------------------------

    /// The settled place of a level's catacombs and the height of their
    /// floor.
    private static final class Known {
        /**
         * The level seed, handed to CatacombPlan.of so the drawn cave follows the world's seed.
         */
        private final long seed;
        private final CatacombSite.Place place;
        /**
         * Floor height in world y, saved as the ground height at the mouth less one.
         */
        private final int y;
        /**
         * Null until the first canvas() call draws it.
         */
        private SudariaCanvas canvas;

        private Known(long seed, CatacombSite.Place place, int y) {
            this.seed = seed;
            this.place = place;
            this.y = y;
        }

        /// A block in the plan's frame, `up` counted from the floor.
        private BlockPos at(int x, int up, int z) {
            // Plan y values run from -66 to 0 in draw, so nearly the whole cave lies below this
            // floor height.
            CryptSite.Column column = place.at(x, z);
            return new BlockPos(column.x(), y + up, column.z());
        }

        /// The world direction of a step in the plan's frame.
        private Direction way(int dx, int dz) {
            // Maps the plan origin and the step into the world and takes the nearest axis
            // direction of their difference. For example, way(1, 0) gives whichever world
            // direction the plan's +x has become under the place's mapping.
            CryptSite.Column from = place.at(0, 0);
            CryptSite.Column to = place.at(dx, dz);
            return Direction.getNearest(to.x() - from.x(), 0.0, to.z() - from.z());
        }

        /// Whether a chunk's centre lies near enough to the cave to hold
        /// some of it.
        private boolean holds(int cx, int cz) {
            // own gives the chunk centre's coordinates in the plan's frame. The box is the drawn
            // span (x -4..58, z -27..25) widened by 24 on every side, so chunks whose centres lie
            // beyond the cave's edge are still built.
            int[] own = place.own(cx * 16 + 8, cz * 16 + 8);
            return own[0] >= -28
                && own[0] <= 82
                && own[1] >= -51
                && own[1] <= 49;
        }

        /// The cave as blocks, drawn once for this level.
        private synchronized SudariaCanvas canvas() {
            // Synchronized so that concurrent callers share a single drawing rather than each
            // drawing the cave.
            if (canvas == null) {
                canvas = new SudariaCanvas();
                draw(this, CatacombPlan.of(seed), canvas);
            }
            return canvas;
        }
    }

    /**
     * Weak keys let an unloaded level's entry go. The synchronized wrapper guards the map when
     * several threads read and write it.
     */
    private static final Map<ServerLevel, Known> KNOWN =
        Collections.synchronizedMap(new WeakHashMap<>());

    private SudariaCatacombs() {
    }

    // ------------------------------------------------------------------
    // finding
    // ------------------------------------------------------------------

    /// Settles Sudaria's catacombs on first load and remembers the saved
    /// place.
    public static void onLevelLoad(LevelEvent.Load event) {
        // Only the server-side Sudaria dimension has catacombs.
        if (!(event.getLevel() instanceof ServerLevel level)
            || !level.dimension().equals(SudariaCrypt.SUDARIA)) {
            return;
        }
        PlanetSites sites = PlanetSites.of(level);
        // If the place is not saved and settling fails, nothing is stored, so place, grave,
        // atMouth and build all stay empty until a later load tries again.
        if (!sites.places().contains(CATACOMBS) && !settle(level, sites)) {
            return;
        }
        // The keys read here are the ones settle writes.
        CompoundTag tag = sites.places().getCompound(CATACOMBS);
        KNOWN.put(level, new Known(level.getSeed(),
            new CatacombSite.Place(tag.getInt("X"), tag.getInt("Z"),
                tag.getInt("Turn"), tag.getBoolean("Mirrored")), tag.getInt("Y")));
    }

    /// The settled place; absent until the level holds one.
    public static Optional<CatacombSite.Place> place(ServerLevel level) {
        return Optional.ofNullable(KNOWN.get(level)).map(known -> known.place);
    }

    /// Where the grave stands in the cave.
    static Optional<BlockPos> grave(ServerLevel level) {
        // The same plan cell where draw sets the grave block.
        return Optional.ofNullable(KNOWN.get(level))
            .map(known -> known.at(39, -48, 5));
    }

    /// Whether a column lies at the catacombs' entrance.
    public static boolean atMouth(ServerLevel level, int x, int z) {
        Known known = KNOWN.get(level);
        if (known == null) {
            return false;
        }
        // The entrance box in the plan's frame is x -7..12 and z -8..8.
        int[] own = known.place.own(x, z);
        return own[0] >= -7
            && own[0] <= 12
            && Math.abs(own[1]) <= 8;
    }

    /// Lays the part of the catacombs that falls in a chunk, if the level
    /// has them.
    public static boolean build(WorldGenLevel level, int cx, int cz) {
        // Keyed by the underlying ServerLevel, the same object onLevelLoad stored.
        Known known = KNOWN.get(level.getLevel());
        // False tells the caller nothing of the catacombs was laid in this chunk.
        if (known == null || !known.holds(cx, cz)) {
            return false;
        }
        known.canvas().build(level, cx, cz);
        return true;
    }

    private static boolean settle(ServerLevel level, PlanetSites sites) {
        Optional<Planet.Column> gate = sites.gate();
        Optional<CryptSite.Column> crypt = SudariaCrypt.spot(level, sites);
        Optional<CryptSite.Column> chest = SudariaChest.spot(level, sites);
        Optional<CryptSite.Column> spring = SudariaSpring.spot(level, sites);
        // Candidates are drawn around the gate and these three sites. If any of them is missing,
        // nothing is saved, so a later load retries.
        if (gate.isEmpty() || crypt.isEmpty() || chest.isEmpty() || spring.isEmpty()) {
            return false;
        }
        Optional<CatacombSite.Place> chosen = choose(level,
            CatacombSite.candidates(level.getSeed(), gate.get().x(), gate.get().z(),
                crypt.get(), chest.get(), spring.get(), TRIES));
        // choose returns empty only when CatacombSite gave no candidates at all.
        if (chosen.isEmpty()) {
            LOGGER.warn("Sudaria has no place for the monks' catacombs");
            return false;
        }
        CatacombSite.Place place = chosen.get();
        CompoundTag tag = new CompoundTag();
        tag.putInt("X", place.x());
        tag.putInt("Z", place.z());
        tag.putInt("Turn", place.turn());
        tag.putBoolean("Mirrored", place.mirrored());
        // The floor sits a block under the ground at the mouth.
        tag.putInt("Y", level.getChunkSource().getGenerator()
            .getBaseHeight(place.x(), place.z(), Heightmap.Types.OCEAN_FLOOR_WG,
                level, level.getChunkSource().randomState()) - 1);
        // The tag holds the plan's placement (X, Z, Turn, Mirrored) plus the floor Y that Known
        // uses as its base height.
        sites.places().put(CATACOMBS, tag);
        // Marks the site data changed so the new place is written out with the level.
        sites.setDirty();
        LOGGER.info("Sudaria keeps the monks' catacombs at {} {}", place.x(), place.z());
        return true;
    }

    /// The first dry, even place none of whose chunks is saved yet; else
    /// the first dry, even one; else the first candidate.
    private static Optional<CatacombSite.Place> choose(
        ServerLevel level,
        List<CatacombSite.Place> candidates
    ) {
        // Used to test which chunks already exist in saved files.
        ChunksOnDisk disk = new ChunksOnDisk(level);
        CatacombSite.Place made = null;
        // The rises form the outer loop, so the gentlest fitting rise beats candidate order. For
        // example, a later candidate that passes at rise 4 wins over an earlier one that needs
        // rise 9.
        for (int rise : RISE) {
            for (CatacombSite.Place place : candidates) {
                if (!dryAndEven(level, place, rise)) {
                    continue;
                }
                if (!onDisk(disk, place)) {
                    return Optional.of(place);
                }
                // Keeps the first dry, even place whose chunks are already saved, as a fallback.
                made = made == null ? place : made;
            }
        }
        // With no dry, even place, the first candidate is used however rough its ground. An empty
        // list gives empty.
        return made != null ? Optional.of(made) : candidates.stream().findFirst();
    }

    /// Whether any chunk the cave covers is already saved.
    private static boolean onDisk(ChunksOnDisk disk, CatacombSite.Place place) {
        // Samples every 16 blocks and clamps to the drawn span's far edges. Along x, -4, 12, 28,
        // 44 and 60 become -4, 12, 28, 44, 58; along z, -27, -11, 5, 21 and 37 become -27, -11, 5,
        // 21, 25. That makes 25 test points, with the far corner always included.
        for (int x = -4; x <= 73; x += 16) {
            for (int z = -27; z <= 40; z += 16) {
                CryptSite.Column at = place.at(Math.min(x, 58), Math.min(z, 25));
                // Shifting right by 4 turns block coordinates into chunk coordinates, flooring for
                // negatives as well.
                if (disk.exists(at.x() >> 4, at.z() >> 4)) {
                    return true;
                }
            }
        }
        return false;
    }

    /// Whether the ground over the cave is bare, above the sea, within
    /// `rise` above and [#FALL] below the mouth (closer by the mouth
    /// itself), and away from rivers, seas, oceans and swamps.
    private static boolean dryAndEven(ServerLevel level, CatacombSite.Place place, int rise) {
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        RandomState random = level.getChunkSource().randomState();
        // The ground height at the mouth, which every sampled column is measured against.
        int mouth = generator.getBaseHeight(place.x(), place.z(),
            Heightmap.Types.OCEAN_FLOOR_WG, level, random);
        // Samples every 4 blocks up to x 12, then every 8: -4, 0, 4, 8, 12, 20, 28, 36, 44, 52.
        // Along z it samples -27 to 21 in steps of 6, giving 9 rows.
        for (int x = -4; x <= 58; x += x < 12 ? 4 : 8) {
            for (int z = -27; z <= 25; z += 6) {
                CryptSite.Column at = place.at(x, z);
                int floor = generator.getBaseHeight(at.x(), at.z(),
                    Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                int top = generator.getBaseHeight(at.x(), at.z(),
                    Heightmap.Types.WORLD_SURFACE_WG, level, random);
                // Columns near the entrance (x ≤ 8, |z| ≤ 6) may rise at most 4 whatever rise
                // allows.
                int most = x <= 8 && Math.abs(z) <= 6
                    ? Math.min(rise, 4) : rise;
                // The world-surface and ocean-floor heightmaps differ where water or other
                // non-blocking blocks lie over the ground, so such columns fail. So do columns
                // within ABOVE_SEA of sea level, columns too high above the mouth, and columns
                // more than FALL below it.
                if (top != floor || floor <= generator.getSeaLevel() + ABOVE_SEA
                    || floor - mouth > most || mouth - floor > FALL) {
                    return false;
                }
                // QuartPos converts block coordinates to the biome source's quarter-block grid.
                // The biome is sampled at the ground's height.
                Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                    QuartPos.fromBlock(at.x()), QuartPos.fromBlock(floor),
                    QuartPos.fromBlock(at.z()), random.sampler());
                // A biome with no registry key gives an empty name, which matches none of the
                // words below.
                String name = biome.unwrapKey()
                    .map(key -> key.location().getPath()).orElse("");
                if (name.contains("river") || name.contains("sea")
                    || name.contains("ocean") || name.contains("swamp")) {
                    return false;
                }
            }
        }
        return true;
    }

    // ------------------------------------------------------------------
    // stones
    // ------------------------------------------------------------------

    private static int roll(int x, int y, int z, int bound) {
        // A deterministic hash of position, so redrawing gives the same blocks. floorMod keeps the
        // result in 0..bound-1 even when the mixed value is negative.
        long mixed = x * 3129871L ^ z * 116129781L ^ y * 42317861L;
        mixed = mixed * mixed * 42317861L + mixed * 11L;
        return (int) Math.floorMod(mixed >> 16, (long) bound);
    }

    private static BlockState masonry(int x, int y, int z) {
        // Of the seven outcomes, plain bricks take 2, the three single-case blocks take 1 each,
        // and cobblestone takes the remaining 2 (cases 5 and 6).
        return switch (roll(x, y, z, 7)) {
            case 0, 1 -> LanteaBlocks.BROTHERHOOD_TOMB_STONE_BRICKS.get().defaultBlockState();
            case 2 -> LanteaBlocks.BROTHERHOOD_TOMB_MOSSY_STONE_BRICKS.get().defaultBlockState();
            case 3 -> LanteaBlocks.BROTHERHOOD_TOMB_CRACKED_STONE_BRICKS.get().defaultBlockState();
            case 4 -> LanteaBlocks.BROTHERHOOD_TOMB_MOSSY_COBBLESTONE.get().defaultBlockState();
            default -> LanteaBlocks.BROTHERHOOD_TOMB_COBBLESTONE.get().defaultBlockState();
        };
    }

    private static BlockState rock(int x, int y, int z) {
        // Andesite takes 2 of 7, tuff and cobblestone 1 each, and plain tomb stone the remaining
        // 3.
        return switch (roll(x, y, z, 7)) {
            case 0, 1 -> LanteaBlocks.BROTHERHOOD_TOMB_ANDESITE.get().defaultBlockState();
            case 2 -> LanteaBlocks.BROTHERHOOD_TOMB_TUFF.get().defaultBlockState();
            case 3 -> LanteaBlocks.BROTHERHOOD_TOMB_COBBLESTONE.get().defaultBlockState();
            default -> LanteaBlocks.BROTHERHOOD_TOMB_STONE.get().defaultBlockState();
        };
    }

    private static BlockState rough(int x, int y, int z) {
        // Four blocks take one outcome each, and cobblestone takes the remaining three.
        return switch (roll(x, y, z, 7)) {
            case 0 -> LanteaBlocks.BROTHERHOOD_TOMB_STONE.get().defaultBlockState();
            case 1 -> LanteaBlocks.BROTHERHOOD_TOMB_ANDESITE.get().defaultBlockState();
            case 2 -> LanteaBlocks.BROTHERHOOD_TOMB_TUFF.get().defaultBlockState();
            case 3 -> LanteaBlocks.BROTHERHOOD_TOMB_MOSSY_COBBLESTONE.get().defaultBlockState();
            default -> LanteaBlocks.BROTHERHOOD_TOMB_COBBLESTONE.get().defaultBlockState();
        };
    }

    /// Plain, weathered stone for the entrance.
    private static BlockState old(int x, int y, int z) {
        Block[] stones = {
            Blocks.STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS,
            Blocks.CRACKED_STONE_BRICKS, Blocks.COBBLESTONE,
            Blocks.MOSSY_COBBLESTONE
        };
        // The bound is the array length, so each of the five stones is a possible pick.
        return stones[roll(x, y, z, stones.length)].defaultBlockState();
    }

    // ------------------------------------------------------------------
    // the drawing
    // ------------------------------------------------------------------

    private static void draw(Known known, CatacombPlan plan, SudariaCanvas canvas) {
        // The entrance is laid down first, then the cave's cells.
        mouth(known, canvas);
        for (int x = -4; x <= 58; x++) {
            for (int z = -27; z <= 25; z++) {
                for (int y = -66; y <= 0; y++) {
                    // Plan codes map as follows: 1 to air, 2 to water, 3 to a top slab, 4 to 6 to
                    // the three stone mixes, and 7 to a door facing plan -z. Any other code leaves
                    // the block as generated.
                    BlockState state = switch (plan.block(x, y, z)) {
                        case 1 -> Blocks.AIR.defaultBlockState();
                        case 2 -> Blocks.WATER.defaultBlockState();
                        case 3 ->
                            LanteaBlocks.BROTHERHOOD_TOMB_SLAB.get().defaultBlockState()
                                .setValue(SlabBlock.TYPE, SlabType.TOP);
                        case 4 -> masonry(x, y, z);
                        case 5 -> rock(x, y, z);
                        case 6 -> rough(x, y, z);
                        case 7 ->
                            LanteaBlocks.BROTHERHOOD_TOMB_DOOR.get().defaultBlockState()
                                .setValue(BrotherhoodTombDoorBlock.FACING, known.way(0, -1));
                        default -> null;
                    };
                    if (state != null) {
                        canvas.set(known.at(x, y, z), state);
                    }
                }
            }
        }
        // the stairwell: stone stairs rising the way in
        for (int x = 1; x <= 16; x++) {
            // Only x positions the plan marks as steps get stairs. Each stair sits one above
            // CatacombPlan.way(x) across the three middle columns and faces plan -x.
            if (!CatacombPlan.step(x)) {
                continue;
            }
            for (int z = -1; z <= 1; z++) {
                canvas.set(known.at(x, CatacombPlan.way(x) + 1, z),
                    Blocks.COBBLESTONE_STAIRS.defaultBlockState()
                        .setValue(StairBlock.FACING, known.way(-1, 0)));
            }
        }
        for (CatacombPlan.Candle candle : plan.candles()) {
            canvas.set(at(known, candle.at()),
                Blocks.CANDLE.defaultBlockState()
                    .setValue(CandleBlock.CANDLES, candle.count())
                    .setValue(CandleBlock.LIT, candle.lit()));
        }
        for (CatacombPlan.Skull skull : plan.skulls()) {
            // Skull rotation has 16 steps, 4 per quarter turn. North and anything not listed keep
            // 0.
            int rotation = switch (known.way(skull.dx(), skull.dz())) {
                case EAST -> 4;
                case SOUTH -> 8;
                case WEST -> 12;
                default -> 0;
            };
            canvas.set(at(known, skull.at()),
                Blocks.SKELETON_SKULL.defaultBlockState()
                    .setValue(SkullBlock.ROTATION, rotation));
        }
        for (CatacombPlan.Lichen lichen : plan.lichens()) {
            // The lichen grows on the face towards the plan's given step and is placed
            // waterlogged.
            canvas.set(at(known, lichen.at()),
                Blocks.GLOW_LICHEN.defaultBlockState()
                    .setValue(MultifaceBlock.getFaceProperty(known.way(lichen.dx(), lichen.dz())), true)
                    .setValue(BlockStateProperties.WATERLOGGED, true));
        }
        for (CatacombPlan.Cell cell : plan.webs()) {
            canvas.set(at(known, cell), Blocks.COBWEB.defaultBlockState());
        }
        for (CatacombPlan.Cell cell : plan.bones()) {
            // Each bone block lies along X or Z by a two-way roll of its plan cell.
            canvas.set(at(known, cell),
                Blocks.BONE_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS,
                    roll(cell.x(), cell.y(), cell.z(), 2) == 0 ? Direction.Axis.X : Direction.Axis.Z));
        }
        for (CatacombPlan.Cell cell : plan.spikes()) {
            canvas.set(at(known, cell), Blocks.POINTED_DRIPSTONE.defaultBlockState());
        }
        // The grave faces plan +x, at the same spot grave() reports.
        canvas.set(known.at(39, -48, 5),
            LanteaBlocks.BROTHERHOOD_GRAVE.get().defaultBlockState()
                .setValue(BrotherhoodGraveBlock.FACING, known.way(1, 0)));
    }

    private static BlockPos at(Known known, CatacombPlan.Cell cell) {
        return known.at(cell.x(), cell.y(), cell.z());
    }

    /// The entrance: open sky over the stairwell, old stone walls and
    /// footing where it meets the ground, and an arch over the way in.
    private static void mouth(Known known, SudariaCanvas canvas) {
        // clear the sky over the stairwell
        for (int x = -1; x <= 5; x++) {
            for (int z = -1; z <= 1; z++) {
                // column hands the callback the level and world x and z, so the work can read the
                // ground where the chunk is built. The loop clears from nine above the floor down
                // to one above it.
                BlockPos at = known.at(x, 0, z);
                canvas.column(at.getX(), at.getZ(), (level, wx, wz) -> {
                    for (int y = known.y + 9; y > known.y; y--) {
                        clear(level, new BlockPos(wx, y, wz));
                    }
                });
            }
        }
        for (int x = -1; x <= 6; x++) {
            for (int z = -2; z <= 2; z++) {
                // Walls run along the stairwell's sides (|z| = 2) for x 1..6 and across its far
                // end at x 6. Footing covers x ≤ 0.
                boolean wall = x > 0
                    && (Math.abs(z) == 2
                    || x == 6);
                boolean foot = x <= 0;
                if (!wall && !foot) {
                    continue;
                }
                BlockPos at = known.at(x, 0, z);
                // The footing columns in the middle three rows also get a block at floor height.
                boolean head = x <= 0 && Math.abs(z) < 2;
                canvas.column(at.getX(), at.getZ(), (level, wx, wz) -> {
                    int ground = SudariaCrypt.ground(level, wx, wz).getY();
                    // Clear above the ground, raise old stone walls up to
                    // the ground beside the stairwell, and fill under the
                    // ground down towards the floor.
                    for (int y = Math.max(ground, known.y) + 2; y > ground; y--) {
                        clear(level, new BlockPos(wx, y, wz));
                    }
                    if (wall) {
                        // Walls rise from one above the floor up to the ground, never more than 8
                        // blocks.
                        for (int y = known.y + 1; y <= Math.min(ground, known.y + 8); y++) {
                            level.setBlock(new BlockPos(wx, y, wz), old(wx, y, wz), Block.UPDATE_CLIENTS);
                        }
                    }
                    // Fills only where the ground lies below the floor, at most 6 blocks deep. For
                    // example, floor 70 over ground 66 fills 70, 69, 68 and 67.
                    for (int y = known.y; y > ground && y > known.y - 6; y--) {
                        level.setBlock(new BlockPos(wx, y, wz), old(wx, y, wz), Block.UPDATE_CLIENTS);
                    }
                    // Set after the fill, so these columns get a floor-height block even where the
                    // ground is higher than the floor.
                    if (head) {
                        level.setBlock(new BlockPos(wx, known.y, wz), old(wx, known.y, wz), Block.UPDATE_CLIENTS);
                    }
                });
            }
        }
        // the arch over the way in, with a chiselled keystone
        for (int z : new int[] {-2, 2}) {
            for (int y = 0; y <= 3; y++) {
                canvas.set(known.at(0, y, z), old(0, y, z));
            }
        }
        for (int z = -2; z <= 2; z++) {
            canvas.set(known.at(0, 4, z),
                z == 0 ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState()
                    : old(0, 4, z));
        }
    }

    private static void clear(WorldGenLevel level, BlockPos pos) {
        // Only non-air blocks are replaced, which spares a setBlock on columns that are already
        // open.
        if (!level.getBlockState(pos).isAir()) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}

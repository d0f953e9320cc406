/*
 * Stores a town's origin, quarter-turn count and plan seed; in each chunk's postProcess it gets
 * the plan for that seed, levels that chunk's part of the plot, then sets each plan block whose
 * turned position falls inside the chunk. Plans come from a two-entry cache shared by all pieces,
 * so the chunks of one town reuse one plan. world() turns plan cells outward to place blocks,
 * toPlan() turns world columns back for grading, and direction() applies the same turns to
 * facings. Only origin, turns and seed are saved, so a reloaded piece gets its plan again from the
 * same seed.
 */
package io.github.branelia.lantea.worldgen.abydos;

import io.github.branelia.lantea.block.BeamEndBlock;
import io.github.branelia.lantea.core.abydos.NagadaLayout;
import io.github.branelia.lantea.core.abydos.NagadaTurn;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaStructures;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Nagada as a single piece: the ground under the town is levelled and the buildings of
 * its plan are laid on it in one postProcess. The plan is built from the seed by
 * {@link #plan(long)} and turned in quarter turns about the origin.
 */
public final class NagadaPiece extends StructurePiece {

    /** How far below the street the ground may be filled. */
    private static final int FOOTING = 32;
    /** How far above the street the ground may be cleared. */
    private static final int CLEARED_ABOVE = 40;
    /** Outside the wall the ground stays at street level to this distance, then eases
     *  back to the natural terrain over {@code APRON_EASE} blocks. */
    private static final double APRON_LEVEL = 16;
    private static final double APRON_EASE = 12;
    /** Half the width of the town plot. */
    private static final int HALF = 80;
    /** Flags passed to {@code setBlock}. */
    private static final int FLAGS = 2;
    /** Plans are costly to build, so the two most recently used are kept. */
    private static final Map<Long, NagadaLayout> PLANS = new LinkedHashMap<Long, NagadaLayout>(4, 0.75f, true) {
        // The third constructor argument, true, makes the map keep access order, so each get or
        // computeIfAbsent moves that seed to the young end and the entry offered for removal here
        // is the least recently used.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, NagadaLayout> eldest) {
            // Evicts after an insertion that brings the map to three entries, so at most two plans
            // stay; a seed dropped this way is built again the next time it is asked for.
            return size() > 2;
        }
    };

    /**
     * Block position of plan cell (0,0,0); plan y offsets are added to its y unchanged, and the
     * street is graded one below it.
     */
    private final BlockPos origin;
    /**
     * Quarter turns applied through NagadaTurn to plan x/z offsets, and as clockwise turns to
     * facings.
     */
    private final int turns;
    /**
     * Key into PLANS and input to NagadaLayout.build; NagadaStructure has already mixed a salt
     * into it.
     */
    private final long seed;

    NagadaPiece(BlockPos origin, int turns, long seed) {
        // Generation depth 0; the box reaches HALF blocks each way horizontally and from FOOTING
        // below to CLEARED_ABOVE above origin.y.
        super(LanteaStructures.NAGADA_PIECE.get(), 0, bounds(origin));
        this.origin = origin;
        this.turns = turns;
        this.seed = seed;
    }

    /**
     * Reads the keys written by addAdditionalSaveData; key names in both methods must stay the
     * same or loaded pieces get zeros.
     */
    public NagadaPiece(CompoundTag tag) {
        super(LanteaStructures.NAGADA_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
        this.turns = tag.getInt("Turns");
        this.seed = tag.getLong("Seed");
    }

    private static BoundingBox bounds(BlockPos origin) {
        return new BoundingBox(
                origin.getX() - HALF, origin.getY() - FOOTING, origin.getZ() - HALF,
                origin.getX() + HALF, origin.getY() + CLEARED_ABOVE, origin.getZ() + HALF);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // Only these three values are saved; the plan and every block state are derived from them
        // again on load.
        tag.putInt("OriginX", origin.getX());
        tag.putInt("OriginY", origin.getY());
        tag.putInt("OriginZ", origin.getZ());
        tag.putInt("Turns", turns);
        tag.putLong("Seed", seed);
    }

    public BlockPos origin() { return origin; }
    public int turns() { return turns; }
    public long seed() { return seed; }

    /**
     * Returns the cached plan, building it on a miss. The lock is needed because an access-ordered
     * LinkedHashMap changes its order even on reads, and generation may call this from several
     * threads; build runs while the lock is held, so other callers wait for it.
     */
    public static NagadaLayout plan(long seed) {
        synchronized (PLANS) {
            return PLANS.computeIfAbsent(seed, NagadaLayout::build);
        }
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator gen,
                            RandomSource rnd, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        // Grading runs before the buildings, so building blocks overwrite the levelled ground
        // rather than the reverse.
        NagadaLayout town = plan(seed);
        ground(level, chunkBox, town);

        for (Map.Entry<NagadaLayout.Cell, NagadaLayout.Block> entry : town.blocks().entrySet()) {
            NagadaLayout.Cell cell = entry.getKey();
            BlockPos at = world(cell);
            // postProcess is called per chunk with that chunk's box, so a cell is set only by the
            // call whose box holds its world position.
            if (!chunkBox.isInside(at)) continue;
            level.setBlock(at, state(town, cell, entry.getValue()), FLAGS);
        }
    }

    /** Levels the plot to the street at {@code origin.y-1}: inside the wall the ground is
     *  cut and filled to the street, outside it the level eases back to the terrain. */
    private void ground(WorldGenLevel level, BoundingBox box, NagadaLayout town) {
        // The street height: inside the wall every column is graded to this level.
        int index = origin.getY() - 1;
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int z = box.minZ(); z <= box.maxZ(); z++) {
                // Each column is turned back into plan coordinates so the plot square, the wall
                // test and the wall distance are measured in the plan's own frame.
                int[] plan = toPlan(x - origin.getX(), z - origin.getZ());
                // Columns beyond HALF on either plan axis lie outside the plot and keep their
                // terrain.
                if (Math.abs(plan[0]) > HALF || Math.abs(plan[1]) > HALF) continue;

                // WORLD_SURFACE_WG gives the height just above the top occupied block, so
                // subtracting one gives that top block.
                int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                // Outside the wall the target level blends from the street to the terrain
                // with a smoothstep.
                boolean inside = !town.outside(plan[0], plan[1]);
                int grade = index;
                if (!inside) {
                    // t is 0 up to APRON_LEVEL from the wall and 1 from APRON_LEVEL+APRON_EASE on,
                    // and smoothstep flattens both ends. For example, 22 blocks from the wall
                    // gives t=(22-16)/12=0.5, smoothstep 0.5, and with street 64 and surface 74
                    // the grade is 69.
                    double t = Math.max(0, Math.min(1, (town.fromWall(plan[0], plan[1]) - APRON_LEVEL) / APRON_EASE));
                    t = t * t * (3 - 2 * t);
                    grade = (int) Math.round(index + (surface - index) * t);
                }
                // Clears from grade+1 up to the old surface, at most CLEARED_ABOVE below that
                // surface and never above origin.y+CLEARED_ABOVE; where the surface is at or below
                // grade the loop does not run.
                for (int y = Math.max(grade + 1, surface - CLEARED_ABOVE); y <= Math.min(surface, origin.getY() + CLEARED_ABOVE); y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), FLAGS);
                }
                // Fills from just above the old surface up to grade, no deeper than FOOTING below
                // grade; where the surface is at or above grade nothing is filled.
                for (int y = Math.max(surface + 1, grade - FOOTING); y <= grade; y++) {
                    // Inside the wall the fill is all sandstone; outside, the top three layers,
                    // grade-2 to grade, are sand over sandstone.
                    BlockState fill = inside || y < grade - 2
                            ? Blocks.SANDSTONE.defaultBlockState() : Blocks.SAND.defaultBlockState();
                    level.setBlock(new BlockPos(x, y, z), fill, FLAGS);
                }

                // Where ground outside the wall was cut down, the new surface is sand.
                if (!inside && surface > grade) {
                    // The clearing loop starts at grade+1, so the block at grade is still old
                    // terrain until this replaces it.
                    level.setBlock(new BlockPos(x, grade, z), Blocks.SAND.defaultBlockState(), FLAGS);
                }
            }
        }
    }

    /**
     * Only BEAM, BEAM_END, LADDER, LOOM and SMOKER use the turned facing; BEAM takes just its
     * axis, so opposite facings give the same log. Kinds not listed become air.
     */
    private BlockState state(NagadaLayout town, NagadaLayout.Cell cell, NagadaLayout.Block block) {
        Direction facing = direction(block.facing());
        return switch (block.kind()) {
            case SAND -> Blocks.SAND.defaultBlockState();
            case SANDSTONE -> Blocks.SANDSTONE.defaultBlockState();
            case SMOOTH_SANDSTONE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case CUT_SANDSTONE -> Blocks.CUT_SANDSTONE.defaultBlockState();
            case CHISELED_SANDSTONE -> Blocks.CHISELED_SANDSTONE.defaultBlockState();
            case PACKED_MUD -> Blocks.PACKED_MUD.defaultBlockState();
            case MUD_BRICKS -> Blocks.MUD_BRICKS.defaultBlockState();
            case TERRACOTTA -> Blocks.TERRACOTTA.defaultBlockState();
            case BEAM -> Blocks.STRIPPED_JUNGLE_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, facing.getAxis());
            case BEAM_END -> LanteaBlocks.BEAM_END.get().defaultBlockState().setValue(BeamEndBlock.FACING, facing);
            case PLANKS -> Blocks.JUNGLE_PLANKS.defaultBlockState();
            // Fence sides depend on neighbouring plan cells, so this needs the whole plan and not
            // only this block.
            case FENCE -> fence(town, cell);
            case LADDER -> Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, facing);
            case WHITE_WOOL -> Blocks.WHITE_WOOL.defaultBlockState();
            case RED_WOOL -> Blocks.RED_WOOL.defaultBlockState();
            case BROWN_WOOL -> Blocks.BROWN_WOOL.defaultBlockState();
            case WHITE_CARPET -> Blocks.WHITE_CARPET.defaultBlockState();
            case RED_CARPET -> Blocks.RED_CARPET.defaultBlockState();
            case BROWN_CARPET -> Blocks.BROWN_CARPET.defaultBlockState();
            case WHITE_AWNING -> LanteaBlocks.WHITE_AWNING.get().defaultBlockState();
            case RED_AWNING -> LanteaBlocks.RED_AWNING.get().defaultBlockState();
            case BROWN_AWNING -> LanteaBlocks.BROWN_AWNING.get().defaultBlockState();
            case DECORATED_POT -> Blocks.DECORATED_POT.defaultBlockState();
            case BARREL -> Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP);
            case HAY -> Blocks.HAY_BLOCK.defaultBlockState();
            case LOOM -> Blocks.LOOM.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing);
            case SMOKER -> Blocks.SMOKER.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing);
            // Level 3 is the highest cauldron level, so the cauldron is full.
            case CAULDRON -> Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, 3);
            case WATER -> Blocks.WATER.defaultBlockState();
            case BRAZIER -> LanteaBlocks.BRAZIER.get().defaultBlockState();
            case CHAIN -> Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, Direction.Axis.Y);
            default -> Blocks.AIR.defaultBlockState();
        };
    }

    /** A fence joins, on each of its four sides, to masonry, wood, barrels, hay and other
     *  fences of the plan. */
    private BlockState fence(NagadaLayout town, NagadaLayout.Cell cell) {
        BlockState state = Blocks.JUNGLE_FENCE.defaultBlockState();
        // Neighbours are looked up in plan coordinates with the unturned facing, while the side
        // property is set on the turned world direction, so connections stay correct after the
        // town is turned.
        for (NagadaLayout.Facing facing : new NagadaLayout.Facing[] {
                NagadaLayout.Facing.NORTH, NagadaLayout.Facing.EAST, NagadaLayout.Facing.SOUTH, NagadaLayout.Facing.WEST }) {
            int[] step = step(facing);
            NagadaLayout.Block across = town.blocks().get(new NagadaLayout.Cell(cell.x() + step[0], cell.y(), cell.z() + step[1]));
            // A cell absent from the plan counts as no connection; world blocks around the fence
            // are never read.
            boolean connects = across != null && switch (across.kind()) {
                case SANDSTONE, SMOOTH_SANDSTONE, CUT_SANDSTONE, CHISELED_SANDSTONE,
                     PACKED_MUD, MUD_BRICKS, TERRACOTTA, BEAM,
                     PLANKS, FENCE, BARREL, HAY -> true;
                default -> false;
            };
            if (connects) state = state.setValue(side(direction(facing)), true);
        }
        return state;
    }

    /**
     * fence passes only the four horizontal directions; anything else falls to WEST.
     */
    private static BooleanProperty side(Direction direction) {
        return switch (direction) {
            case NORTH -> CrossCollisionBlock.NORTH;
            case EAST -> CrossCollisionBlock.EAST;
            case SOUTH -> CrossCollisionBlock.SOUTH;
            default -> CrossCollisionBlock.WEST;
        };
    }

    /**
     * Plan x/z offset of one step, with north as -z and east as +x as in world coordinates; other
     * facings give no offset.
     */
    private static int[] step(NagadaLayout.Facing facing) {
        return switch (facing) {
            case NORTH -> new int[] { 0, -1 };
            case SOUTH -> new int[] { 0, 1 };
            case EAST -> new int[] { 1, 0 };
            case WEST -> new int[] { -1, 0 };
            default -> new int[] { 0, 0 };
        };
    }

    /** Turns a plan facing into a world direction, rotated by the town's turns; facings
     *  that are not horizontal give {@code UP}. */
    private Direction direction(NagadaLayout.Facing facing) {
        Direction spun = switch (facing) {
            case NORTH -> Direction.NORTH;
            case SOUTH -> Direction.SOUTH;
            case EAST -> Direction.EAST;
            case WEST -> Direction.WEST;
            default -> Direction.UP;
        };
        // Vertical facings are returned unturned.
        if (spun == Direction.UP) return spun;
        // Each pass is one clockwise quarter turn, e.g. NORTH with turns 3 becomes EAST, SOUTH,
        // then WEST.
        for (int i = 0; i < turns; i++) spun = spun.getClockWise();
        return spun;
    }

    private BlockPos world(NagadaLayout.Cell cell) {
        // Only x and z are turned; the plan's y offset is added to origin.y as it is.
        int[] spun = NagadaTurn.turn(cell.x(), cell.z(), turns);
        return origin.offset(spun[0], cell.y(), spun[1]);
    }

    /** Inverse of {@link #world}: turns a world offset from the origin back into plan
     *  coordinates. */
    private int[] toPlan(int x, int z) {
        return NagadaTurn.turn(x, z, -turns);
    }
}

package io.github.branelia.lantea.worldgen.athos;

import io.github.branelia.lantea.core.athos.CampWay;
import io.github.branelia.lantea.registry.LanteaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * One stretch of the camp way along X around {@link #middle}: it treads the
 * path into the ground, lays planks over water and builds the rest stops.
 */
public final class AthosWayPiece extends StructurePiece {

    /** Reach west of the piece's middle column. */
    static final int BEFORE = 68;

    /** Reach east of the piece's middle column. */
    static final int AFTER = 63;

    /** Flags without neighbour block updates; the world is still being shaped. */
    private static final int FLAGS = 2;

    /** The X column the piece is centred on. */
    private final int middle;

    AthosWayPiece(int middle, int y) {
        super(LanteaStructures.ATHOS_WAY_PIECE.get(), 0, bounds(middle, y));
        this.middle = middle;
    }

    /**
     * Must read the same "Middle" key that addAdditionalSaveData writes.
     */
    public AthosWayPiece(CompoundTag tag) {
        super(LanteaStructures.ATHOS_WAY_PIECE.get(), tag);
        this.middle = tag.getInt("Middle");
    }

    /**
     * The reach is clipped to X 20..542; middle 88 gives 20..151. Pieces stand 128 apart and reach
     * 132 columns, so neighbours share 4 columns.
     */
    private static int from(int middle) {
        return Math.max(20, middle - BEFORE);
    }

    private static int to(int middle) {
        return Math.min(542, middle + AFTER);
    }

    /**
     * The box covering the path over the piece's X reach, with a margin on
     * each side.
     */
    private static BoundingBox bounds(int middle, int y) {
        // -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double.
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (int x = from(middle); x <= to(middle); x++) {
            low = Math.min(low, CampWay.pathMiddle(x));
            high = Math.max(high, CampWay.pathMiddle(x));
        }
        // Y spans 32 below to 40 above the given height. Z spans the path's lowest and highest
        // middle over the reach, widened by 8.
        return new BoundingBox(from(middle), y - 32, (int) Math.floor(low) - 8,
                to(middle), y + 40, (int) Math.ceil(high) + 8);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("Middle", this.middle);
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBounds, ChunkPos chunkPos, BlockPos pivot) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

        // Only columns in both this chunk and the piece's reach; each chunk's call treads its own
        // share.
        int west = Math.max(chunkBounds.minX(), from(this.middle));
        int east = Math.min(chunkBounds.maxX(), to(this.middle));
        for (int x = west; x <= east; x++) {
            for (int z = chunkBounds.minZ(); z <= chunkBounds.maxZ(); z++) {
                int kind = CampWay.path(x, z);
                if (kind == 0) {
                    continue;
                }
                // Top block of the ocean-floor heightmap, so under water this is the bed, not the
                // water.
                int surface = top(level, x, z);
                // Fixed per column, so the look does not depend on generation order.
                int noise = Math.floorMod(x * 734287 + z * 912931, 100);

                at.set(x, surface + 1, z);
                if (level.getFluidState(at).is(FluidTags.WATER)) {
                    // Over water, lay a plank at the water's surface.
                    int deck = surface + 1;
                    // Climb to the topmost water block: a bed at 60 with water at 61..63 puts the
                    // plank at 63, replacing the top water.
                    while (level.getFluidState(at.set(x, deck + 1, z)).is(FluidTags.WATER)) {
                        deck++;
                    }
                    at.set(x, deck, z);
                    level.setBlock(at, Blocks.SPRUCE_PLANKS.defaultBlockState(), FLAGS);
                    continue;
                }

                at.set(x, surface, z);
                BlockState ground = level.getBlockState(at);
                // Only grass and dirt are trodden; sand, stone and the like are left.
                if (!ground.is(Blocks.GRASS_BLOCK) && !ground.is(BlockTags.DIRT)) {
                    continue;
                }
                BlockState trodden = kind == 2
                        ? (noise < 75 ? Blocks.DIRT_PATH.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState())
                        // Beside the path only patches of coarse dirt.
                        : (noise < 60 ? Blocks.COARSE_DIRT.defaultBlockState() : null);
                if (trodden != null) {
                    level.setBlock(at, trodden, FLAGS);
                }
                // Clears plants and other replaceables from the two blocks above the tread.
                for (int above = surface + 1; above <= surface + 2; above++) {
                    at.set(x, above, z);
                    BlockState in = level.getBlockState(at);
                    if (in.is(BlockTags.REPLACEABLE_BY_TREES) || in.is(BlockTags.FLOWERS)) {
                        level.setBlock(at, Blocks.AIR.defaultBlockState(), FLAGS);
                    }
                }
            }
        }

        for (CampWay.Mark mark : CampWay.marks()) {
            // Marks a little past the piece's reach still count; set() clips
            // their blocks to the chunk.
            if (mark.x() < from(this.middle) - 4 || mark.x() > to(this.middle) + 4) {
                continue;
            }
            // A rest stop covers x-1..x+3 and z..z+3; marks whose stop misses this chunk are left
            // to the chunks they touch.
            if (mark.x() + 3 < chunkBounds.minX() || mark.x() - 1 > chunkBounds.maxX()
                    || mark.z() + 3 < chunkBounds.minZ() || mark.z() > chunkBounds.maxZ()) {
                continue;
            }
            switch (mark.kind()) {
                case REST -> rest(level, chunkBounds, mark.x(), mark.z());
                default -> {
                }
            }
        }
    }

    /** The worldgen heightmap while it is primed, otherwise the final one. */
    private static int top(WorldGenLevel level, int x, int z) {
        boolean worldgen = level.getChunk(x >> 4, z >> 4)
                .hasPrimedHeightmap(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap.Types type = worldgen ? Heightmap.Types.OCEAN_FLOOR_WG : Heightmap.Types.OCEAN_FLOOR;
        // Heightmaps give the first free Y; minus 1 is the topmost floor block.
        return level.getHeight(type, x, z) - 1;
    }

    private static void set(WorldGenLevel level, BoundingBox chunk, int x, int y, int z, BlockState state) {
        BlockPos at = new BlockPos(x, y, z);
        // Blocks outside this chunk are dropped; that chunk builds them in its own pass.
        if (chunk.isInside(at)) {
            level.setBlock(at, state, FLAGS);
        }
    }

    /**
     * A rest stop: two rows of stripped logs, a lit campfire on a fence post
     * between them, and a stack of logs beside. Each block stands on the
     * ground of its own column.
     */
    private static void rest(WorldGenLevel level, BoundingBox chunk, int x, int z) {
        // Lying along X, each row runs three blocks from x-1 to x+1, one row at z and one at z+3.
        BlockState pole = Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        for (int m = -1; m <= 1; m++) {
            set(level, chunk, x + m, top(level, x + m, z) + 1, z, pole);
            set(level, chunk, x + m, top(level, x + m, z + 3) + 1, z + 3, pole);
        }
        // The hearth sits between the rows at z+1.
        int hearth = top(level, x, z + 1) + 1;
        set(level, chunk, x, hearth, z + 1, Blocks.SPRUCE_FENCE.defaultBlockState());
        set(level, chunk, x, hearth + 1, z + 1,
                Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true));
        BlockState beam = Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
        // The stack stands two logs high at x+3, over z and z+1.
        for (int m = 0; m <= 1; m++) {
            int bench = top(level, x + 3, z + m) + 1;
            set(level, chunk, x + 3, bench, z + m, beam);
            set(level, chunk, x + 3, bench + 1, z + m, beam);
        }
    }
}

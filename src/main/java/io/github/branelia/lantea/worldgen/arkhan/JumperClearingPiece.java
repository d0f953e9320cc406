/*
 * Shapes a grass clearing one chunk at a time. The static middle method picks the clearing's
 * centre from the terrain. postProcess then walks each column of the piece's box that lies in the
 * current chunk and asks SiteLayout what share of that column belongs to the clearing. It blends
 * the column's floor between the middle's height and the existing ground by that share, then
 * reshapes the column with grass over dirt. The middle position is the only state and is saved to
 * NBT for later passes.
 */
package io.github.branelia.lantea.worldgen.arkhan;

import io.github.branelia.lantea.core.arkhan.SiteLayout;
import io.github.branelia.lantea.registry.LanteaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A grass clearing around the Jumper, levelled to the middle's height at its
 * centre and blending into the surrounding ground toward its edge.
 */
public final class JumperClearingPiece extends StructurePiece {
    /**
     * Sets the box's vertical half-height and how far below the floor dirt may be filled; the
     * horizontal half-width is three less.
     */
    private static final int REACH = 12;
    private final BlockPos middle;

    JumperClearingPiece(BlockPos middle) {
        super(LanteaStructures.ARKHAN_CLEARING_PIECE.get(), 0, bounds(middle));
        this.middle = middle;
    }

    public JumperClearingPiece(CompoundTag tag) {
        super(LanteaStructures.ARKHAN_CLEARING_PIECE.get(), tag);
        this.middle = new BlockPos(tag.getInt("MiddleX"), tag.getInt("MiddleY"), tag.getInt("MiddleZ"));
    }

    /**
     * With REACH 12 the box spans 19 blocks on X and Z (9 each way) and 25 on Y around the middle.
     */
    private static BoundingBox bounds(BlockPos middle) {
        int reach = REACH - 3;
        return new BoundingBox(
                middle.getX() - reach, middle.getY() - REACH, middle.getZ() - reach,
                middle.getX() + reach, middle.getY() + REACH, middle.getZ() + reach);
    }

    /**
     * Where the clearing's middle sits for a gate at this column: two blocks
     * below the lowest surface of the 3x3 columns around it.
     */
    static BlockPos middle(ChunkGenerator generator, LevelHeightAccessor heights, RandomState noise,
                           int gateX, int gateZ) {
        // Lowest column across the footprint, so a raised corner does not lift the pad.
        int lowest = Integer.MAX_VALUE;
        // Example: if the lowest of the nine base heights is 69, the middle lands at Y 67.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                lowest = Math.min(lowest, generator.getBaseHeight(gateX + dx, gateZ + dz,
                        Heightmap.Types.WORLD_SURFACE_WG, heights, noise));
            }
        }
        return new BlockPos(gateX, lowest - 1 - 1, gateZ);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("MiddleX", middle.getX());
        tag.putInt("MiddleY", middle.getY());
        tag.putInt("MiddleZ", middle.getZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunk, BlockPos pivot) {
        RandomState noise = level.getLevel().getChunkSource().randomState();
        // Shares are measured from the middle minus the layout's jumper offset, not from the
        // middle itself.
        int gateX = middle.getX() - SiteLayout.JUMPER.x();
        int gateZ = middle.getZ() - SiteLayout.JUMPER.z();
        BoundingBox box = getBoundingBox();
        // Iteration is clamped to the overlap of the piece box and the chunk box, so only this
        // chunk's columns are shaped.
        int startX = Math.max(box.minX(), chunkBox.minX());
        int endX = Math.min(box.maxX(), chunkBox.maxX());
        int startZ = Math.max(box.minZ(), chunkBox.minZ());
        int endZ = Math.min(box.maxZ(), chunkBox.maxZ());
        for (int x = startX; x <= endX; x++) {
            for (int z = startZ; z <= endZ; z++) {
                // A share of zero or less marks a column outside the clearing, which is left
                // untouched.
                double share = SiteLayout.clearing(x - gateX, z - gateZ);
                if (share <= 0) {
                    continue;
                }
                // The base height is the first free Y above the surface, so subtracting one gives
                // the top block.
                int ground = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, noise) - 1;
                // Blend the floor between the middle's height and the ground by the clearing share.
                int floor = (int) Math.round(middle.getY() * share + ground * (1 - share));
                // Example: middle Y 64, ground 70 and share 0.5 give floor round(32 + 35) = 67,
                // while share 1 gives 64. Passing the higher of floor and ground as top clears
                // terrain standing above a lowered floor, and any share below 1 marks an edge
                // column.
                shape(level, x, z, floor, Math.max(floor, ground), share < 1);
            }
        }
    }

    /** One column: clears above the floor, lays grass on it, fills dirt below; edge columns may get short grass. */
    private void shape(WorldGenLevel level, int x, int z, int floor, int top, boolean edgeColumn) {
        // Clear everything above the floor.
        for (int y = floor + 1; y <= top + 2; y++) {
            // Clearing reaches two above top, so plants on the former ground go too; blocks that
            // are already air are not rewritten.
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.getBlockState(pos).isAir()) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        level.setBlock(new BlockPos(x, floor, z), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Dirt fills at most REACH - 1 = 11 blocks below the floor and stops at the first non-air,
        // fluid-free, non-replaceable block, so water under a raised floor becomes dirt.
        for (int y = floor - 1; y > floor - REACH; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState below = level.getBlockState(pos);
            if (!below.isAir() && below.getFluidState().isEmpty() && !below.canBeReplaced()) {
                break; // solid ground met
            }
            level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Only edge columns whose SiteLayout.roll value is below 0.35 get short grass; centre
        // columns with a share of 1 never do.
        if (edgeColumn && SiteLayout.roll(x, 40, z) < 0.35) {
            level.setBlock(new BlockPos(x, floor + 1, z), Blocks.SHORT_GRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}

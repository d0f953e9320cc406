package io.github.branelia.lantea.worldgen.athos;

import io.github.branelia.lantea.core.athos.CampLake;
import io.github.branelia.lantea.core.athos.CampPlan;
import io.github.branelia.lantea.registry.LanteaStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * One part of the lake: it levels the ground around the lake, lays the lake's blocks and fills the gaps below them
 * with stone, in the columns its box covers. A post writes only the columns of its own chunk.
 */
public final class AthosLakePiece extends StructurePiece {

    /**
     * The vertical reach of each piece's box below and above the square, and the block update
     * flags.
     */
    private static final int DOWN = 24, UP = 36, FLAGS = 2;

    /**
     * The camp square; lake offsets are relative to it, and it is not the piece's corner.
     */
    private final BlockPos origin;

    /** The piece covers the given columns, from below to above the origin. */
    AthosLakePiece(BlockPos origin, int x0, int z0, int x1, int z1) {
        super(
            LanteaStructures.ATHOS_LAKE_PIECE.get(), 0,
            new BoundingBox(x0, origin.getY() - DOWN, z0, x1, origin.getY() + UP, z1)
        );
        this.origin = origin;
    }

    public AthosLakePiece(CompoundTag tag) {
        super(LanteaStructures.ATHOS_LAKE_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("OriginX"), tag.getInt("OriginY"), tag.getInt("OriginZ"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("OriginX", origin.getX());
        tag.putInt("OriginY", origin.getY());
        tag.putInt("OriginZ", origin.getZ());
    }

    @Override
    public void postProcess(
        WorldGenLevel level,
        StructureManager structures,
        ChunkGenerator generator,
        RandomSource random,
        BoundingBox chunkBox,
        ChunkPos chunk,
        BlockPos pivot
    ) {
        CampLake lake = CampLake.get();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only the columns inside both this chunk and the piece.
        BoundingBox own = getBoundingBox();
        // The chunk box and the piece box are intersected; an empty overlap makes the loops run
        // zero times.
        int minX = Math.max(chunkBox.minX(), own.minX());
        int maxX = Math.min(chunkBox.maxX(), own.maxX());
        int minZ = Math.max(chunkBox.minZ(), own.minZ());
        int maxZ = Math.min(chunkBox.maxZ(), own.maxZ());

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int lx = x - origin.getX(), lz = z - origin.getZ();
                // Columns the camp plan does not mark for lake levelling stay untouched.
                if (!CampPlan.lakeLevels(lx, lz)) continue;

                // Level the ground around the lake.
                AthosCampPiece.level(level, origin, pos, x, z, CampLake.outside(lx, lz), 10.0);

                // The lake's own blocks, where it owns the column.
                if (!CampLake.owns(lx, lz)) continue;
                // The lake's blocks span y LOWEST to HIGHEST relative to the square.
                for (int y = CampLake.LOWEST; y <= CampLake.HIGHEST; y++) {
                    String state = lake.at(lx, y, lz);
                    // Cells with no lake block keep whatever is there.
                    if (state == null) continue;
                    pos.set(x, origin.getY() + y, z);
                    level.setBlock(pos, AthosCampPiece.state(state), FLAGS);
                }
                // Air and fluid below the lowest laid block become stone.
                for (int y = CampLake.LOWEST; y < CampLake.lowestLaid(lx, lz); y++) {
                    pos.set(x, origin.getY() + y, z);
                    BlockState below = level.getBlockState(pos);
                    // Solid blocks already there are kept.
                    if (below.isAir() || !below.getFluidState().isEmpty()) {
                        level.setBlock(pos, Blocks.STONE.defaultBlockState(), FLAGS);
                    }
                }
            }
        }
    }
}

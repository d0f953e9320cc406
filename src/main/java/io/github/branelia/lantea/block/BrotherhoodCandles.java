package io.github.branelia.lantea.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shapes shared by the Brotherhood's candle furniture, the candle bowl and the ledge.
 */
final class BrotherhoodCandles {

    private BrotherhoodCandles() {
    }

    /**
     * A box given in pixels for a block facing NORTH, turned about the block centre to the given
     * facing. A NORTH box lies against the south face, since the furniture stands against the
     * block opposite its facing.
     */
    static VoxelShape box(int x0, int y0, int z0, int x1, int y1, int z1, Direction facing) {
        // The NORTH box x 4 to 12, z 14 to 16 becomes x 0 to 2, z 4 to 12 for EAST, and x 14 to
        // 16, z 4 to 12 for WEST.
        return switch (facing) {
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
    }
}

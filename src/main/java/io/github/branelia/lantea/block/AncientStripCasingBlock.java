/*
 * A ladder that keeps all of LadderBlock's behaviour but swaps its shape for a six-pixel-wide,
 * two-pixel-deep strip running the full block height.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A climbable wall strip: a ladder with a narrow shape centred on the wall it faces away from.
 */
public class AncientStripCasingBlock extends LadderBlock {

    private static final MapCodec<AncientStripCasingBlock> CODEC = simpleCodec(AncientStripCasingBlock::new);

    /**
     * A north-facing strip hugs the south face (z 14 to 16); each of the other boxes is the same
     * strip rotated onto the face opposite its direction.
     */
    private static final VoxelShape NORTH = Block.box(5, 0, 14, 11, 16, 16);
    private static final VoxelShape SOUTH = Block.box(5, 0, 0, 11, 16, 2);
    private static final VoxelShape WEST = Block.box(14, 0, 5, 16, 16, 11);
    private static final VoxelShape EAST = Block.box(0, 0, 5, 2, 16, 11);

    public AncientStripCasingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<LadderBlock> codec() {
        // The double cast is needed because Java will not cast MapCodec<AncientStripCasingBlock>
        // straight to MapCodec<LadderBlock>.
        return (MapCodec<LadderBlock>) (MapCodec<?>) CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // FACING on a ladder holds only horizontal values, so this default matches only NORTH.
            default -> NORTH;
        };
    }
}

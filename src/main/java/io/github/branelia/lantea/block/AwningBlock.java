package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cloth awning stretched over the fence posts of a market stall: a thin sheet at the bottom of
 * its block.
 */
public class AwningBlock extends Block {

    private static final MapCodec<AwningBlock> CODEC = simpleCodec(AwningBlock::new);

    /** One pixel thick, like a carpet, resting on the posts below. */
    private static final VoxelShape SHEET = Block.box(0, 0, 0, 16, 1, 16);

    public AwningBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHEET;
    }
}

package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A standing brazier: a fire bowl on a short stand, lighting the gate rooms, the pyramid and the
 * Nagada square.
 */
public class BrazierBlock extends Block {

    private static final MapCodec<BrazierBlock> CODEC = simpleCodec(BrazierBlock::new);

    /** A stand 6 pixels across (y 0 to 8) under a bowl 12 pixels across (y 8 to 13). */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(5, 0, 5, 11, 8, 11),
            Block.box(2, 8, 2, 14, 13, 14));

    public BrazierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }
}

package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.NaquadahGeneratorConnectorBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Generator connector. The only block a naquadah generator's socket takes
 * ({@link Overhangs}); it passes the generator's energy out on its other faces
 * and grows an arm towards whatever is linked there.
 */
public class NaquadahGeneratorConnectorBlock extends BaseEntityBlock {

    public NaquadahGeneratorConnectorBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(NaquadahGeneratorConnectorBlock::new);
    }

    public static boolean isConnector(BlockState state) {
        return state.getBlock() instanceof NaquadahGeneratorConnectorBlock;
    }

    /** The sides on which a generator has this position as one of its sockets. */
    public static Collection<Direction> generatorSides(BlockGetter level, BlockPos pos) {
        List<Direction> sides = new ArrayList<>(2);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockState other = level.getBlockState(pos.relative(side));
            // side.getOpposite() is the direction from the generator back towards this position.
            if (other.getBlock() instanceof NaquadahGeneratorBlock generator
                    && NaquadahGeneratorBlock.socketSides(generator.mark(),
                            other.getValue(NaquadahGeneratorBlock.FACING)).contains(side.getOpposite())) {
                sides.add(side);
            }
        }
        return sides;
    }

    /** Whether an arm is drawn on this face: no generator there, and a cable or an energy block linked. */
    public static boolean grows(BlockGetter level, BlockPos pos, Direction side) {
        return !generatorSides(level, pos).contains(side)
                && !isConnector(level.getBlockState(pos.relative(side)))
                && PowerCableBlock.connects(level, pos, side);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new NaquadahGeneratorConnectorBlockEntity(position, state);
    }
}

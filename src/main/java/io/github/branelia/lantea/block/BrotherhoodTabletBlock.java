/*
 * A wall tablet whose only state is a horizontal FACING. It gives every tablet a
 * BrotherhoodTabletBlockEntity and turns FACING along with the block when a structure is rotated
 * or mirrored, so the carved face keeps pointing the same way relative to the structure.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.BrotherhoodTabletBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A stone tablet set into the chamber wall. Its block entity holds the one lock clue carved on
 * the face that points along FACING.
 */
public class BrotherhoodTabletBlock extends BaseEntityBlock {

    /**
     * simpleCodec rebuilds the block from its Properties alone, which is all the constructor
     * takes.
     */
    public static final MapCodec<BrotherhoodTabletBlock> CODEC = simpleCodec(BrotherhoodTabletBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public BrotherhoodTabletBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only a default; placement overwrites it from the player's view.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The Block constructor calls this before the constructor body runs, so FACING is
        // registered by the time the default state sets it.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The carved face turns toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation.rotate turns a horizontal direction; for example, NORTH under CLOCKWISE_90
        // becomes EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror.getRotation gives a half turn only when FACING lies on the mirrored axis; under
        // FRONT_BACK, EAST becomes WEST while NORTH stays.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Without this override a BaseEntityBlock renders invisible instead of from its baked
        // model.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each tablet gets its own entity whatever its facing, so every tablet holds its own clue.
        return new BrotherhoodTabletBlockEntity(pos, state);
    }
}

/*
 * Adds a thin ledge block that sits beside a pedestal and passes clicks through to it, so a tile
 * can be laid or lifted from the side. FACING points from this block toward the pedestal. Both
 * handlers look one block that way, and only if a pedestal is there do they run its lay or touch,
 * using the pedestal's own state and position. The seat is therefore still chosen from the
 * player's gaze in the pedestal's frame, not from the ledge.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BrotherhoodPedestalSideBlock extends Block {

    public static final MapCodec<BrotherhoodPedestalSideBlock> CODEC = simpleCodec(BrotherhoodPedestalSideBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");

    /**
     * Each shape is a four-pixel strip along the edge toward FACING, covering only the 10 to 16
     * pixel band; facing east gives x 12 to 16, next to a pedestal on the east.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        SHAPES.put(Direction.EAST, Block.box(12, 10, 0, 16, 16, 16));
        SHAPES.put(Direction.WEST, Block.box(0, 10, 0, 4, 16, 16));
        SHAPES.put(Direction.SOUTH, Block.box(0, 10, 12, 16, 16, 16));
        SHAPES.put(Direction.NORTH, Block.box(0, 10, 0, 16, 16, 4));
    }

    public BrotherhoodPedestalSideBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(RIGHT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RIGHT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // The pedestal is expected one block toward FACING, and its own state is passed on rather
        // than this ledge's.
        BlockPos at = pos.relative(state.getValue(FACING));
        BlockState pedestal = level.getBlockState(at);
        // When the block there is not a pedestal, the click is left to normal handling.
        return pedestal.getBlock() instanceof BrotherhoodPedestalBlock
                ? BrotherhoodPedestalBlock.lay(held, pedestal, level, at, player)
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos at = pos.relative(state.getValue(FACING));
        BlockState pedestal = level.getBlockState(at);
        // The pedestal's touch runs with its own state and position, so lifting a tile or touching
        // the print works the same as clicking the pedestal itself.
        return pedestal.getBlock() instanceof BrotherhoodPedestalBlock
                ? BrotherhoodPedestalBlock.touch(pedestal, level, at, player)
                : InteractionResult.PASS;
    }
}

package io.github.branelia.lantea.block.arkhan;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.server.arkhan.StelaGift;
import io.github.branelia.lantea.server.arkhan.StelaReading;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The Wide Stela: a stela five blocks tall whose shape reaches past its own block on either side.
 *  Each block of it is one {@link #PART}, counted from the bottom. */
public class WideStelaBlock extends Block {
    public static final int HEIGHT = 5;
    /**
     * PART runs from 0 at the bottom to HEIGHT - 1 at the top, and getShape indexes SHAPES with
     * it, so SHAPES must hold exactly HEIGHT entries.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, HEIGHT - 1);

    /**
     * Box coordinates are in sixteenths of a block. -4.8 to 20.8 reaches 4.8 past each side of the
     * block. The three middle parts share this one shape.
     */
    private static final VoxelShape SHAFT = box(-4.8, 0, 2.4, 20.8, 16, 13.6);

    private static final VoxelShape[] SHAPES = {
        // Bottom: the plinth, where it is widest, then the shaft standing on it.
        Shapes.or(
            box(-7.2, 0, 0, 23.2, 7.4, 16),
            box(-6.1, 7.4, 1.1, 22.1, 10.2, 14.9),
            box(-4.8, 10.2, 2.4, 20.8, 16, 13.6)),
        SHAFT,
        SHAFT,
        SHAFT,
        // Top: the shaft, then the cornice stepping outward.
        Shapes.or(
            box(-4.8, 0, 2.4, 20.8, 10.6, 13.6),
            box(-5.4, 10.6, 1.8, 21.4, 12.2, 14.2),
            box(-7.2, 12.2, 0.3, 23.2, 16, 15.7))
    };

    public WideStelaBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PART, 0));
    }

    /** The state for the {@code up}-th block from the bottom, counting from one, clamped to the
     *  stela's height. */
    public BlockState part(int up) {
        // Worked numbers: up 1 gives part 0, up 5 gives part 4. Up 9 clamps to part 4, and up 0 or
        // below clamps to part 0.
        return defaultBlockState().setValue(PART, Math.max(0, Math.min(HEIGHT, up) - 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PART);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(WideStelaBlock::new);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            // Passing true shows the message on the action bar instead of in chat.
            player.displayClientMessage(StelaReading.next(player, 8), true);
            // Reading the stela also offers its gift to the reader.
            if (player instanceof ServerPlayer reader) {
                StelaGift.offer(reader);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            CollisionContext context) {
        return SHAPES[state.getValue(PART)];
    }
}

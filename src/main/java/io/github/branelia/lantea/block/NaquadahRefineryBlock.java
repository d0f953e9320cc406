/*
 * A furnace-like block that faces its placer, carries a LIT flag and leaves all of the refining to
 * NaquadahRefineryBlockEntity. On the server the ticker drives that entity's serverTick, a use
 * opens a NaquadahRefineryMenu built around the same entity, and removing the block has the entity
 * drop what it holds. On the client the block never ticks and answers a use with SUCCESS without
 * opening anything.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.NaquadahRefineryBlockEntity;
import io.github.branelia.lantea.menu.NaquadahRefineryMenu;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Naquadah refinery. Works like a furnace: its block entity refines nuggets and
 * an empty vial into a naquadah vial, and LIT shows while its fire burns.
 */
public class NaquadahRefineryBlock extends BaseEntityBlock {

    /**
     * Only the four horizontal directions, the same property HorizontalDirectionalBlock uses.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * This class sets LIT only through the default of false; every change to it comes from outside
     * this class.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public NaquadahRefineryBlock(Properties properties) {
        super(properties);
        // A new refinery is unlit and faces north until placement sets FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // A new codec is built on each call, and it decodes only Properties because the
        // constructor takes nothing else.
        return simpleCodec(NaquadahRefineryBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or setValue in the constructor would throw for an
        // unknown property.
        builder.add(FACING, LIT);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The refinery faces the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; LIT keeps its value.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror.getRotation gives a half turn only when FACING lies on the mirrored axis; for
        // example, LEFT_RIGHT turns NORTH into SOUTH and leaves EAST unchanged.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Without this override a BaseEntityBlock renders invisible instead of from its model.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        // Every refinery gets an entity, and the ticker, the menu and the drops on removal all
        // look it up at this position.
        return new NaquadahRefineryBlockEntity(position, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // The refinery ticks only on the server; the client gets no ticker.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns null unless type is the registered refinery type, which is
        // what lets the lambda treat entity as the refinery and call serverTick.
        return createTickerHelper(type,
                LanteaBlockEntities.NAQUADAH_REFINERY.get(),
                (lvl, pos, st, entity) -> entity.serverTick());
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos position, BlockState newState, boolean moved) {
        // The contents drop only when the block goes, not when its LIT or FACING changes.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(position) instanceof NaquadahRefineryBlockEntity refinery) {
            // This runs before super.onRemove removes the block entity, so the items are still
            // there to drop.
            refinery.dropContents();
        }
        super.onRemove(state, level, position, newState, moved);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position,
            Player player, InteractionHand hand, BlockHitResult result) {
        // The click lands here with a held item and also with an empty hand; Uses.of turns the
        // InteractionResult into the ItemInteractionResult this override must return.
        return Uses.of(use(state, level, position, player));
    }

    private InteractionResult use(BlockState state, Level level, BlockPos position, Player player) {
        if (level.isClientSide) {
            // The client answers at once so the hand swings, while the server opens the menu.
            return InteractionResult.SUCCESS;
        }
        // If the player is not a ServerPlayer or no refinery entity is found, no menu opens, but
        // CONSUME is still returned.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(position) instanceof NaquadahRefineryBlockEntity refinery) {
            // The position is sent along with the menu so the client side can find the block.
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, opener) -> new NaquadahRefineryMenu(id, inventory, refinery),
                    getName()), position);
        }
        // CONSUME tells the server the click was handled, so it goes no further.
        return InteractionResult.CONSUME;
    }
}

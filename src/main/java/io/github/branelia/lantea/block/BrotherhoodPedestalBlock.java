/*
 * Defines a pedestal whose top plate has numbered seats for tiles and a print area. Both click
 * handlers first turn the player's eye position and look direction into the block's own frame
 * through onTop, then ask PedestalPlan which seat or area the gaze hits. A seat is therefore
 * chosen by where the player looks, not by the clicked face. Tiles are laid only where
 * BrotherhoodLock allows that number, and they can be lifted back into the player's hands. Once
 * the block entity reports full, touching the print calls its handsOn. lay and touch are
 * package-visible so the side blocks can forward clicks here.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.BrotherhoodPedestalBlockEntity;
import io.github.branelia.lantea.core.brotherhood.BrotherhoodLock;
import io.github.branelia.lantea.core.brotherhood.PedestalPlan;
import io.github.branelia.lantea.item.BrotherhoodTileItem;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.registry.LanteaItems;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BrotherhoodPedestalBlock extends BaseEntityBlock {

    public static final MapCodec<BrotherhoodPedestalBlock> CODEC = simpleCodec(BrotherhoodPedestalBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Three stacked boxes: a full-width two-pixel base, a column inset one pixel on every side,
     * and a full-width top plate from 12 to 16 pixels.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0, 0, 0, 16, 2, 16),
            Block.box(1, 2, 1, 15, 12, 15),
            Block.box(0, 12, 0, 16, 16, 16)
    );

    public static final ResourceKey<DamageType> TEST = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("lantea", "brotherhood_test"));

    public BrotherhoodPedestalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is the way the placing player looks, so that player stands on the side opposite
        // FACING; onTop orients the plate's frame from this.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing, reusing rotate
        // above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BrotherhoodPedestalBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only on the server, and createTickerHelper returns null for any other block entity
        // type, so only the pedestal's own entity gets serverTick.
        return level.isClientSide ? null : createTickerHelper(type, LanteaBlockEntities.BROTHERHOOD_PEDESTAL.get(),
                (lvl, pos, st, entity) -> entity.serverTick(lvl, pos, st));
    }

    /**
     * Where the player's gaze meets the pedestal's top plate, worked out in the block's own frame,
     * or null when it misses the plate.
     */
    @Nullable
    static double[] onTop(BlockState state, BlockPos pos, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f);
        Direction facing = state.getValue(FACING);
        Direction right = facing.getClockWise();
        // Eye offset from the block's centre in world x and z.
        double wx = eye.x - pos.getX() - 0.5, wz = eye.z - pos.getZ() - 0.5;
        // Project onto the block's axes: ex grows toward right (facing turned clockwise) and ez
        // grows against facing, both shifted back to an origin at the corner. Facing north, right
        // is east, and the result equals the world offset from the block's corner. Facing south,
        // right is west, so both axes flip, which is a half turn.
        double ex = 0.5 + wx * right.getStepX() + wz * right.getStepZ();
        double ez = 0.5 - (wx * facing.getStepX() + wz * facing.getStepZ());
        // The look vector is turned the same way but not shifted, since it is a direction rather
        // than a point.
        double dx = look.x * right.getStepX() + look.z * right.getStepZ();
        double dz = -(look.x * facing.getStepX() + look.z * facing.getStepZ());
        // The height is taken from the block's bottom and look.y passes unchanged, because the
        // rotation is only about the vertical axis.
        return PedestalPlan.onPlate(ex, eye.y - pos.getY(), ez, dx, look.y, dz);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return lay(held, state, level, pos, player);
    }

    /**
     * Shared with the side blocks; state and pos must be the pedestal's own, since onTop measures
     * against them.
     */
    static ItemInteractionResult lay(ItemStack held, BlockState state, Level level, BlockPos pos, Player player) {
        int number = BrotherhoodTileItem.number(held);
        // Only tiles with a nonzero number can be laid, because 0 is what the block entity reports
        // for an empty seat.
        if (!held.is(LanteaItems.BROTHERHOOD_TILE.get()) || number == 0) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        var uv = onTop(state, pos, player);
        // SKIP_DEFAULT_BLOCK_INTERACTION keeps touch() from running for this click when the gaze
        // misses the plate or the block entity is absent.
        if (uv == null) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        if (!(level.getBlockEntity(pos) instanceof BrotherhoodPedestalBlockEntity pedestal)) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        int seat = PedestalPlan.seatAt(uv[0], uv[1]);
        // Fails when the gaze falls between seats, testing() is true, the seat already holds a
        // tile, or BrotherhoodLock rejects that number for that seat.
        if (seat < 0 || pedestal.testing() || pedestal.tile(seat) != 0
                || !BrotherhoodLock.fits(seat, number)) return ItemInteractionResult.FAIL;
        if (!level.isClientSide) {
            // The game time is stored with the tile, and seat 4 gets a lower placing sound.
            pedestal.lay(seat, number, level.getGameTime());
            held.shrink(1);
            level.playSound(null, pos, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 1.0F, seat == 4 ? 0.6F : 0.8F);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return touch(state, level, pos, player);
    }

    static InteractionResult touch(BlockState state, Level level, BlockPos pos, Player player) {
        // The result depends on where the gaze lands: on a seat it lifts the tile, and off the
        // seats it reacts only on the print area.
        var uv = onTop(state, pos, player);
        if (uv == null) return InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof BrotherhoodPedestalBlockEntity pedestal)) return InteractionResult.PASS;
        int seat = PedestalPlan.seatAt(uv[0], uv[1]);
        if (seat >= 0) {
            int number = pedestal.tile(seat);
            // Empty seats, seat 4 and any seat while testing() is true all pass, so a tile laid in
            // seat 4 cannot be lifted here.
            if (number == 0 || seat == 4 || pedestal.testing()) return InteractionResult.PASS;
            if (!level.isClientSide) {
                pedestal.lift(seat);
                ItemStack tile = BrotherhoodTileItem.of(LanteaItems.BROTHERHOOD_TILE.get(), number);
                // Give the tile back into an empty main hand, otherwise into the inventory, and
                // drop it from the player when the inventory cannot take it.
                if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, tile);
                else if (!player.getInventory().add(tile)) player.drop(tile, false);
                level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!PedestalPlan.onPrint(uv[0], uv[1])) return InteractionResult.PASS;
        // Touching the print before the block entity reports full only gives a low knock, yet it
        // still counts as handled.
        if (!pedestal.full()) {
            if (!level.isClientSide) level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 1.0F, 0.5F);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // With every seat filled, handsOn receives the player and the game time, and CONSUME is
        // returned on both sides instead of sidedSuccess.
        if (!level.isClientSide) pedestal.handsOn(player, level.getGameTime());
        return InteractionResult.CONSUME;
    }
}

package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaBlockEntities;
import io.github.branelia.lantea.server.LanteaServerServices;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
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
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The dial-home device of a Milky Way or Pegasus gate: one block holding a {@link DhdBlockEntity}.
 * Used from the front it opens the dialing screen; used from behind, or sneaking, its power menu,
 * where the crystals go.
 */
public class DhdBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    private final GateKind kind;

    public DhdBlock(GateKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Only the properties are decoded, so the codec keeps this instance's kind.
        return simpleCodec(properties -> new DhdBlock(kind, properties));
    }

    public GateKind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** How far the device is turned about its centre, in degrees: 0 facing north, 90 east, as the models turn. */
    public static float degrees(BlockState state) {
        return (state.getValue(FACING).toYRot() + 180.0F) % 360.0F;
    }

    /** The turn as sixteenths of a full turn, as the key geometry takes it. */
    public static int index(BlockState state) {
        return Math.round(degrees(state) / 22.5F) & 15;
    }

    /** Whether the player stands behind the device, opposite the way it faces. */
    public static boolean isBehind(BlockState state, BlockPos pos, Player player) {
        return AtlantisConsoleBlock.isBehind(state, pos, player);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The device faces back toward the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof DhdBlockEntity dhd) {
            LanteaServerServices.get(level.getServer())
                    .ifPresent(services -> services.dhd().announcePlacement(dhd, placer));
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DhdBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The type check is what lets the cast below succeed. Clients get no ticker.
        if (level.isClientSide || type != LanteaBlockEntities.DHD.get()) {
            return null;
        }
        return (lv, pos, st, be) -> ((DhdBlockEntity) be).serverTick();
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        return Uses.of(useWithoutItem(state, level, pos, player, hit));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The DHD opens as the Atlantis console does, from the same block entity.
        return level.getBlockEntity(pos) instanceof DhdBlockEntity dhd
                ? AtlantisConsoleBlock.use(level, player, dhd, isBehind(state, pos, player))
                : InteractionResult.PASS;
    }

    /**
     * A sneaking player holding an item skips the block's own use; on a DHD that use still opens
     * the power menu, so a crystal in hand can be put in.
     */
    public static void onSneakUse(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockState state = level.getBlockState(event.getPos());
        if (!player.isShiftKeyDown() || !(state.getBlock() instanceof DhdBlock)
                || !(level.getBlockEntity(event.getPos()) instanceof DhdBlockEntity dhd)) {
            return;
        }
        event.setCancellationResult(AtlantisConsoleBlock.use(level, player, dhd, true));
        event.setCanceled(true);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof DhdBlockEntity dhd && !dhd.mayBreak(player)) {
            return 0.0f;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A change between states of this same block keeps the device and drops nothing.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof DhdBlockEntity dhd) {
            for (ItemStack stack : dhd.contents()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}

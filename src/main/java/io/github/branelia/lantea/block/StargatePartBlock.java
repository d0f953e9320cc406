/*
 * A non-controller piece of a stargate frame, backed by a block entity that records its controller
 * position and the cover it wears. The ASSEMBLED flag turns a plain full block into an opaque
 * segment. That segment's collision is built from the ring boxes of its cell, measured from the
 * controller, and cached by cell and axis. Server-side placement or removal of a different block
 * schedules nearby controllers to re-check the structure. Breaking, dig speed, sound and item use
 * all go through the cover logic, and a removed part drops its cover.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.StargatePartBlockEntity;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.server.structure.StargateStructureService;
import io.github.branelia.lantea.server.structure.StargateTakeUp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StargatePartBlock extends BaseEntityBlock {
    /**
     * Read by the light, skylight and collision overrides below; every new state starts with it
     * false.
     */
    public static final BooleanProperty ASSEMBLED = BooleanProperty.create("assembled");

    /**
     * Ring collision shapes, cached by
     * <em>(offset across the gate, height above the controller, axis)</em>.
     */
    private static final Map<String, VoxelShape> RING_SHAPES = new ConcurrentHashMap<>();

    private final GateKind kind;
    private final StargateStructurePart part;

    public StargatePartBlock(GateKind kind, StargateStructurePart part, BlockBehaviour.Properties properties) {
        super(properties);
        // The controller occupies the base position, so a part block for it is refused when the
        // block is built.
        if (part == StargateStructurePart.BASE) {
            throw new IllegalArgumentException("the base is the controller, not a part block");
        }
        this.kind = kind;
        this.part = part;
        registerDefaultState(stateDefinition.any().setValue(ASSEMBLED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // simpleCodec only supplies properties, so the lambda carries over this block's kind and
        // part.
        return simpleCodec(properties -> new StargatePartBlock(kind, part, properties));
    }

    public GateKind kind() {
        return kind;
    }

    public StargateStructurePart part() {
        return part;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ASSEMBLED);
    }

    /**
     * Puts the part back into the gate frame when the frame offers a state for it;
     * otherwise places the plain default state.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState socket = GateFrameBlock.putBack(context, kind, part);
        return socket != null ? socket : defaultBlockState();
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * An assembled segment blocks light completely.
     */
    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(ASSEMBLED) ? level.getMaxLightLevel() : super.getLightBlock(state, level, pos);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.getValue(ASSEMBLED) && super.propagatesSkylightDown(state, level, pos);
    }

    /**
     * A full block, except for an assembled segment whose ring cell is only partly
     * filled: that one collides with the ring boxes of its cell.
     */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Falls back to a full cube when the segment is not assembled, has no part block entity,
        // or has no controller recorded.
        if (!state.getValue(ASSEMBLED) || !(level.getBlockEntity(pos) instanceof StargatePartBlockEntity self)
                || self.controllerPos() == null) {
            return Shapes.block();
        }
        BlockPos master = self.controllerPos();
        BlockState base = level.getBlockState(master);
        // A recorded position that no longer holds a controller also yields a full cube, because
        // the facing below cannot be read from another block.
        if (!(base.getBlock() instanceof io.github.branelia.lantea.block.StargateControllerBlock)) {
            return Shapes.block();
        }
        // Offset across the ring, measured from the controller.
        net.minecraft.core.Direction.Axis axis = base.getValue(io.github.branelia.lantea.block.StargateControllerBlock.FACING)
                .getAxis();
        // With the controller facing along Z, the ring runs along X. A part at x=103, y=65 with
        // its controller at x=100, y=64 gives cell (3, 1), and across may be negative on the other
        // side.
        int across = axis == net.minecraft.core.Direction.Axis.Z
                ? pos.getX() - master.getX()
                : pos.getZ() - master.getZ();
        io.github.branelia.lantea.core.structure.StargateStructureOffset cell =
                new io.github.branelia.lantea.core.structure.StargateStructureOffset(across, pos.getY() - master.getY());

        // The cache is static and shared by every part block, with string keys such as "3,1,Z". A
        // given cell and axis is therefore built once, while whole or box-less cells skip the
        // cache and use a full cube.
        return io.github.branelia.lantea.core.structure.GateRingCollision.whole(cell)
                || io.github.branelia.lantea.core.structure.GateRingCollision.boxes(cell).isEmpty()
                ? Shapes.block()
                : RING_SHAPES.computeIfAbsent(cell.across() + "," + cell.up() + "," + axis,
                        key -> ringShape(cell, axis));
    }

    /**
     * Unions the cell's ring boxes, given in sixteenths of a block. For example, across 4 to 12
     * becomes 0.25 to 0.75 along X for axis Z, or along Z for axis X. The other horizontal
     * direction is always the fixed depth 0.24 to 0.76.
     */
    private static VoxelShape ringShape(
            io.github.branelia.lantea.core.structure.StargateStructureOffset cell,
            net.minecraft.core.Direction.Axis axis) {
        VoxelShape shape = Shapes.empty();
        for (io.github.branelia.lantea.core.structure.GateRingCollision.Box box
                : io.github.branelia.lantea.core.structure.GateRingCollision.boxes(cell)) {
            double across0 = box.across0() / 16.0;
            double across1 = box.across1() / 16.0;
            double up0 = box.up0() / 16.0;
            double up1 = box.up1() / 16.0;
            shape = Shapes.or(shape, axis == net.minecraft.core.Direction.Axis.Z
                    ? Shapes.box(across0, up0, 0.24, across1, up1, 0.76)
                    : Shapes.box(0.24, up0, across0, 0.76, up1, across1));
        }
        // Merges the unioned boxes into a compact shape before it is cached.
        return shape.optimize();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StargatePartBlockEntity(pos, state);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Only a change of block counts, not a state change on the same block such as toggling
        // ASSEMBLED, and only on the server.
        if (!state.is(oldState.getBlock()) && level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            StargateStructureService.scheduleNearbyControllers(serverLevel, pos);
        }
    }

    /**
     * The cover is dug first; if the gate is taken up instead, the normal break does
     * not happen.
     */
    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, net.minecraft.world.level.material.FluidState fluid) {
        // The terms short-circuit. If the cover logic returns false, nothing else runs, and if
        // take-up claims the block, the vanilla break is skipped.
        return GateCover.dig(state, level, pos, player)
                && !StargateTakeUp.take(level, pos, state, player, willHarvest)
                && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /**
     * The break speed is decided by the cover, given the segment's own progress.
     */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The vanilla progress is computed first and handed to the cover logic, which returns the
        // final value.
        return GateCover.destroyProgress(state, player, level, pos, super.getDestroyProgress(state, player, level, pos));
    }

    /**
     * A segment showing a cover sounds like the cover.
     */
    @Override
    public net.minecraft.world.level.block.SoundType getSoundType(BlockState state, net.minecraft.world.level.LevelReader level, BlockPos pos, @javax.annotation.Nullable Entity entity) {
        BlockState cover = GateCover.showing(level, pos, state);
        // A null cover means the segment's own sound is used.
        return cover != null ? cover.getSoundType(level, pos, entity) : super.getSoundType(state, level, pos, entity);
    }

    /**
     * Using an item on a segment is handled by the cover logic.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Through Uses, a PASS from the cover logic becomes SKIP_DEFAULT_BLOCK_INTERACTION, so the
        // block's own use path is not tried afterwards.
        return Uses.of(use(state, level, pos, player, hand, hit));
    }

    private InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return GateCover.use(state, level, pos, player, hand, hit);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Drop the cover the part was wearing.
        if (!state.is(newState.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) instanceof StargatePartBlockEntity part) {
            GateCover.drop(level, pos, part.cover());
        }
        super.onRemove(state, level, pos, newState, isMoving);
        // Rescheduling happens after removal so that the controllers see the position without this
        // part.
        if (!state.is(newState.getBlock()) && level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            StargateStructureService.scheduleNearbyControllers(serverLevel, pos);
        }
    }
}

package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.NaquadahGeneratorBlockEntity;
import io.github.branelia.lantea.blockentity.PowerCableBlockEntity;
import io.github.branelia.lantea.core.energy.CableKind;
import io.github.branelia.lantea.energy.EnergyAt;
import io.github.branelia.lantea.energy.PowerCableNetwork;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Power cable. Connects to other cables and to any block entity that exposes
 * energy on the facing side; a horizontal connection to a naquadah generator is
 * shown as a plug instead of an arm. How much it carries, and how thick it is,
 * is its {@link CableKind}.
 */
public class PowerCableBlock extends Block implements EntityBlock {

    /** What a side of the cable shows. */
    public enum Link implements StringRepresentable {
        NONE, ARM, PLUG;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Link> NORTH = EnumProperty.create("north", Link.class);
    public static final EnumProperty<Link> EAST  = EnumProperty.create("east", Link.class);
    public static final EnumProperty<Link> SOUTH = EnumProperty.create("south", Link.class);
    public static final EnumProperty<Link> WEST  = EnumProperty.create("west", Link.class);
    public static final EnumProperty<Link> UP    = EnumProperty.create("up", Link.class);
    public static final EnumProperty<Link> DOWN  = EnumProperty.create("down", Link.class);

    private static final Map<Direction, EnumProperty<Link>> LINKS = Map.of(
            Direction.NORTH, NORTH,
            Direction.EAST,  EAST,
            Direction.SOUTH, SOUTH,
            Direction.WEST,  WEST,
            Direction.UP,    UP,
            Direction.DOWN,  DOWN);

    private final CableKind kind;
    /** Shapes built once per state, since the arms decide them. */
    private final Map<BlockState, VoxelShape> shapes = new HashMap<>();

    public PowerCableBlock(CableKind kind, Properties properties) {
        super(properties);
        this.kind = kind;
        BlockState state = stateDefinition.any();
        // All six sides start unlinked; placement or neighbour updates then set them.
        for (var link : LINKS.values()) {
            state = state.setValue(link, Link.NONE);
        }
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec keeps this block's kind, as the generator's keeps its mark.
        return simpleCodec(properties -> new PowerCableBlock(kind, properties));
    }

    public CableKind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, UP, DOWN);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        synchronized (shapes) {
            return shapes.computeIfAbsent(state, this::shape);
        }
    }

    /** The core, kind.sixteenths() wide, plus an arm of the same width on every linked side. */
    private VoxelShape shape(BlockState state) {
        double low = 8 - kind.sixteenths() / 2.0;
        double high = 8 + kind.sixteenths() / 2.0;
        VoxelShape shape = Block.box(low, low, low, high, high, high);
        for (var entry : LINKS.entrySet()) {
            if (state.getValue(entry.getValue()) == Link.NONE) {
                continue;
            }
            Direction side = entry.getKey();
            // The arm runs from the core to the block's face on that side.
            double[] min = {low, low, low};
            double[] max = {high, high, high};
            int axis = side.getAxis().ordinal();
            if (side.getAxisDirection() == Direction.AxisDirection.POSITIVE) {
                max[axis] = 16;
            } else {
                min[axis] = 0;
            }
            shape = Shapes.or(shape, Block.box(min[0], min[1], min[2], max[0], max[1], max[2]));
        }
        return shape;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connections(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos position, BlockPos neighbourPos) {
        // Only the side towards the changed neighbour is recomputed.
        return link(state, level, position, direction);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos position, Block neighbour,
            BlockPos from, boolean movedByPiston) {
        super.neighborChanged(state, level, position, neighbour, from, movedByPiston);
        // Every side is rechecked, not only the one updateShape reports. This covers energy
        // neighbours whose change arrives as a neighbour update.
        lookRound(state, level, position);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos position, BlockState old, boolean movedByPiston) {
        super.onPlace(state, level, position, old, movedByPiston);
        if (!old.is(state.getBlock())) {
            PowerCableNetwork.changed(level, position);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos position, BlockState next, boolean movedByPiston) {
        if (!next.is(state.getBlock())) {
            PowerCableNetwork.changed(level, position);
        }
        super.onRemove(state, level, position, next, movedByPiston);
    }

    /**
     * Rechecks all six sides of the cable at {@code position} and stores the result if it
     * changed. Machines call this when what they offer on a side changes.
     */
    public static void lookRound(BlockState state, Level level, BlockPos position) {
        var connected = connections(state, level, position);
        // Block states are shared instances, so an unchanged result is the same object and no
        // update is sent.
        if (connected != state) {
            // UPDATE_CLIENTS syncs clients without notifying neighbours.
            level.setBlock(position, connected, Block.UPDATE_CLIENTS);
        }
    }

    private static BlockState connections(BlockState state, BlockGetter level, BlockPos position) {
        for (var direction : Direction.values()) {
            state = link(state, level, position, direction);
        }
        return state;
    }

    private static BlockState link(BlockState state, BlockGetter level, BlockPos position, Direction direction) {
        if (!connects(level, position, direction)) {
            return state.setValue(LINKS.get(direction), Link.NONE);
        }
        // A plug needs a connected horizontal side whose neighbour is a generator block entity.
        var plug = direction.getAxis().isHorizontal()
                && level.getBlockEntity(position.relative(direction)) instanceof NaquadahGeneratorBlockEntity;
        return state.setValue(LINKS.get(direction), plug ? Link.PLUG : Link.ARM);
    }

    public static boolean connects(BlockGetter level, BlockPos position, Direction direction) {
        var next = position.relative(direction);
        // Cable-to-cable links depend on the block alone, not on energy.
        if (level.getBlockState(next).getBlock() instanceof PowerCableBlock) {
            return true;
        }
        // A cable block entity is never taken as an energy neighbour here.
        var block = level.getBlockEntity(next);
        // The side queried is the neighbour's face that looks back at this cable.
        return block != null
                && !(block instanceof PowerCableBlockEntity)
                && EnergyAt.of(block, direction.getOpposite()) != null;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new PowerCableBlockEntity(position, state);
    }
}

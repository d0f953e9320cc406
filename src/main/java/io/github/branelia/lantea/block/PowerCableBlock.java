package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.NaquadahGeneratorBlockEntity;
import io.github.branelia.lantea.blockentity.PowerCableBlockEntity;
import io.github.branelia.lantea.energy.EnergyAt;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Power cable. Connects to other cables and to any block entity that exposes
 * energy on the facing side; a horizontal connection to a naquadah generator is
 * shown as a plug instead of an arm.
 */
public class PowerCableBlock extends PipeBlock implements EntityBlock {

    public static final BooleanProperty PLUG_NORTH = BooleanProperty.create("plug_north");
    public static final BooleanProperty PLUG_EAST  = BooleanProperty.create("plug_east");
    public static final BooleanProperty PLUG_SOUTH = BooleanProperty.create("plug_south");
    public static final BooleanProperty PLUG_WEST  = BooleanProperty.create("plug_west");

    /**
     * Only horizontal directions have a plug; UP and DOWN map to nothing.
     */
    private static final Map<Direction, BooleanProperty> PLUGS = Map.of(
            Direction.NORTH, PLUG_NORTH,
            Direction.EAST,  PLUG_EAST,
            Direction.SOUTH, PLUG_SOUTH,
            Direction.WEST,  PLUG_WEST);

    // Half the width of the cable's core, as PipeBlock expects it.
    private static final float APOTHEM = 3f / 16f;

    public PowerCableBlock(Properties properties) {
        // A core half-width of 3/16 makes the core 6 pixels wide.
        super(APOTHEM, properties);
        BlockState state = stateDefinition.any();
        // All six arms and all four plugs start off; placement or neighbour updates then set them.
        for (var direction : Direction.values()) {
            state = state.setValue(PROPERTY_BY_DIRECTION.get(direction), Boolean.FALSE);
        }
        for (var plug : PLUGS.values()) {
            state = state.setValue(plug, Boolean.FALSE);
        }
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends PipeBlock> codec() {
        return simpleCodec(PowerCableBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, UP, DOWN, PLUG_NORTH, PLUG_EAST, PLUG_SOUTH, PLUG_WEST);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connections(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos position, BlockPos neighbourPos) {
        // Only the side towards the changed neighbour is recomputed.
        return arm(state, level, position, direction);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos position, Block neighbour,
            BlockPos from, boolean movedByPiston) {
        super.neighborChanged(state, level, position, neighbour, from, movedByPiston);
        // Every side is rechecked, not only the one updateShape reports. This covers energy
        // neighbours whose change arrives as a neighbour update.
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
            state = arm(state, level, position, direction);
        }
        return state;
    }

    private static BlockState arm(BlockState state, BlockGetter level, BlockPos position, Direction direction) {
        var connects = connects(level, position, direction);
        var plugged = PLUGS.get(direction);
        // A plug needs a connected horizontal side whose neighbour is a generator block entity.
        // For example, with a generator to the north, NORTH is false and PLUG_NORTH is true. The
        // arm and the plug of a side are never both set.
        var plug = connects && plugged != null
                && level.getBlockEntity(position.relative(direction)) instanceof NaquadahGeneratorBlockEntity;
        state = state.setValue(PROPERTY_BY_DIRECTION.get(direction), connects && !plug);
        // Vertical sides have no plug property to set.
        return plugged == null ? state : state.setValue(plugged, plug);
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

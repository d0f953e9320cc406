package io.github.branelia.lantea.block;

import io.github.branelia.lantea.blockentity.MapRoomRecordBlockEntity;
import io.github.branelia.lantea.server.abydos.MapRoomRecords;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A multi-block record piece of the map room. Each block knows from its own state which part it
 * is, so any part can find where the piece starts.
 */
public abstract class MapRoomRecordBlock extends HorizontalDirectionalBlock implements EntityBlock {

    protected MapRoomRecordBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** numbered row by row, starting with the bottom row. */
    public abstract IntegerProperty part();

    /**
     * The number of columns per row; part() must cover width() times the row count.
     */
    public abstract int width();

    /** from any part to part 0. */
    public BlockPos first(BlockPos pos, BlockState state) {
        int part = state.getValue(part());
        Direction facing = state.getValue(FACING);
        // This must stay the inverse of partAt. For a hub (width 5), part 7 is column 2, row 1, so
        // it steps 2 clockwise and 1 down.
        return pos.relative(facing.getClockWise(), part % width())
                .below(part / width());
    }

    /** where part {@code part} of a piece that starts at {@code first} stands. */
    public BlockPos partAt(BlockPos first, Direction facing, int part) {
        // Walks counter-clockwise and up from part 0, mirroring first().
        return first.relative(facing.getCounterClockWise(), part % width())
                .above(part / width());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MapRoomRecordBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (level instanceof ServerLevel serverLevel)
            MapRoomRecords.read(serverLevel, first(pos, state), player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // only part 0 refreshes
        if (state.getValue(part()) == 0)
            MapRoomRecords.refresh(level, pos);
    }
}

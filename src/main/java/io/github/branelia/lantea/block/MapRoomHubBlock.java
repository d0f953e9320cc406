/*
 * Is the 5-wide centre piece of the record wall, numbering its 20 blocks row by row so that the
 * first and partAt methods of MapRoomRecordBlock turn a part number into a position.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * the centre piece of the {@linkplain MapRoomRecordBlock record wall}: 5 wide, 4 high.
 */
public class MapRoomHubBlock extends MapRoomRecordBlock {

    /**
     * With first(), part 13 lies 13 % 5 = 3 columns and 13 / 5 = 2 rows from part 0.
     */
    public static final int WIDTH = 5;

    /**
     * Twenty values, for 5 columns by 4 rows.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 19);

    public MapRoomHubBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The parent registers no default state, so each piece sets its own.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(MapRoomHubBlock::new);
    }

    @Override
    public IntegerProperty part() {
        return PART;
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Runs during the Block constructor, so PART has to be the static field, not something set
        // afterwards.
        builder.add(FACING, PART);
    }
}

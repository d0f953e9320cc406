package io.github.branelia.lantea.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A sky panel of the map room. {@link #TILE} holds which of its thirteen
 * tiles the block shows.
 */
public class MapRoomSkyBlock extends Block {

    /**
     * The range 0 to 12 is inclusive, giving the thirteen tiles; a newly placed block shows tile
     * 0.
     */
    public static final IntegerProperty TILE = IntegerProperty.create("tile", 0, 12);

    public MapRoomSkyBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(TILE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TILE);
    }
}

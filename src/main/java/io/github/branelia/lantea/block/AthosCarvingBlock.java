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
 * One part of the Athos carving, a {@link #WIDTH} by {@link #HEIGHT} block scene.
 * {@link #FACING} turns the part into place and {@link #PART} selects which part it is.
 */
public class AthosCarvingBlock extends HorizontalDirectionalBlock {

    /**
     * The part count is WIDTH * HEIGHT = 7 * 3 = 21, which sets the PART range 0..20. Changing
     * either size changes the range of states that saved blocks may hold.
     */
    public static final int WIDTH = 7;
    public static final int HEIGHT = 3;

    /** Part index within the carving, {@code 0..20}. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, WIDTH * HEIGHT - 1);

    public AthosCarvingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties must already be in the state definition, or setValue throws. The base
        // constructor fills it through createBlockStateDefinition before this line runs.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(AthosCarvingBlock::new);
    }
}

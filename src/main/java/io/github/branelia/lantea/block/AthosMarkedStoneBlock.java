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
 * Stone marked with Athos symbols. {@link #FACING} is the way the marked face points,
 * and {@link #VARIANT} picks one of {@link #VARIANTS} markings.
 */
public class AthosMarkedStoneBlock extends HorizontalDirectionalBlock {

    /**
     * This count sets the VARIANT range to 0..3. Lowering it leaves states saved with higher
     * variants out of range.
     */
    public static final int VARIANTS = 4;

    /** Which marking this block shows, {@code 0..3}. */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, VARIANTS - 1);

    public AthosMarkedStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING and VARIANT must both be added in createBlockStateDefinition, which the base
        // constructor runs first. Otherwise setValue here throws.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(VARIANT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, VARIANT);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec only rebuilds the block from its properties through this constructor.
        return simpleCodec(AthosMarkedStoneBlock::new);
    }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BambooStalkBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_1;
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    public BambooStalkBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AGE, 0).setValue(STAGE, 0));
    }

    @Override
    protected MapCodec<? extends BambooStalkBlock> codec() { return simpleCodec(BambooStalkBlock::new); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only age and stage are defined; the game's stalk also has a leaves property, and growth
        // is absent here.
        builder.add(AGE, STAGE);
    }
}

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

public class SmokerBlock extends AbstractFurnaceBlock {
    public SmokerBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SmokerBlock> codec() { return simpleCodec(SmokerBlock::new); }

    /**
     * The game's smoker creates its block entity here, while this stub always returns null.
     */
    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) { return null; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
}

/*
 * Gives a horizontal facing block a numeric part in its state, with each subclass supplying the
 * property and so how many parts it can be; Lintel has five and Frieze three. The base constructor
 * and createBlockStateDefinition both call part() while the object is still being built, so each
 * subclass returns a static property rather than an instance field.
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

public abstract class MapRoomCarvingBlock extends HorizontalDirectionalBlock {

    protected MapRoomCarvingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(part(), 0));
    }

    /**
     * Called during construction, before subclass instance fields are set, so it must not depend
     * on them.
     */
    public abstract IntegerProperty part();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, part());
    }

    public static class Lintel extends MapRoomCarvingBlock {
        /**
         * Parts 0 to 4.
         */
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 4);

        public Lintel(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(Lintel::new);
        }

        @Override
        public IntegerProperty part() {
            return PART;
        }
    }

    public static class Frieze extends MapRoomCarvingBlock {
        /**
         * Parts 0 to 2.
         */
        public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);

        public Frieze(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(Frieze::new);
        }

        @Override
        public IntegerProperty part() {
            return PART;
        }
    }


}

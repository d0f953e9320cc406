package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * one panel of the {@linkplain MapRoomRecordBlock record wall}: 3 wide, 2 high.
 * <p>
 * The FACE only changes which texture the panel shows.
 */
public class MapRoomPanelBlock extends MapRoomRecordBlock {

    /**
     * part() % WIDTH gives the column and part() / WIDTH the row.
     */
    public static final int WIDTH = 3;

    /** numbered row by row, starting with the bottom row. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 5);
    public static final EnumProperty<Face> FACE = EnumProperty.create("face", Face.class);

    /** the surface a panel shows; new panels default to CRUST_A. */
    public enum Face implements StringRepresentable {
        CLEAN, CRUST_A, CRUST_B, BROKEN;

        /** alternates the two crusts by slot. */
        public static Face crust(int slot) {
            // floorMod keeps negative slots alternating: -1 gives CRUST_B and -2 gives CRUST_A.
            return Math.floorMod(slot, 2) == 0 ? CRUST_A : CRUST_B;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public MapRoomPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0)
                .setValue(FACE, Face.CRUST_A));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return simpleCodec(MapRoomPanelBlock::new);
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
        builder.add(FACING, PART, FACE);
    }
}

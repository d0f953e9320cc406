/*
 * Builds the invisible shell blocks around the chamber. Each block's collision is built from
 * Chamber.solid sampled on an 8x8 grid across its footprint, as full-height columns two pixels
 * square. The block has no outline and hides no neighbouring faces. Shapes are cached per column
 * offset from FortressLayout.ORIGIN, so every block stacked in one column shares one shape. The
 * state also records a QUARTER that mirrors Chamber.Quarter, and a PANEL flag that decides whether
 * a HeliopolisWritingBlockEntity is created.
 */
package io.github.branelia.lantea.block;

import io.github.branelia.lantea.blockentity.HeliopolisWritingBlockEntity;
import io.github.branelia.lantea.core.heliopolis.Chamber;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible block of the chamber shell. Its collision is made of the
 * solid parts of the chamber within its footprint, in 8x8 full-height columns.
 */
public class HeliopolisWallBlock extends Block implements EntityBlock {

    /**
     * Block-state copy of Chamber.Quarter, in the same order; chamber() maps each value back to
     * its Chamber counterpart.
     */
    public enum Quarter implements StringRepresentable {
        NORTH_EAST(Chamber.Quarter.NORTH_EAST),
        SOUTH_EAST(Chamber.Quarter.SOUTH_EAST),
        SOUTH_WEST(Chamber.Quarter.SOUTH_WEST),
        NORTH_WEST(Chamber.Quarter.NORTH_WEST);

        private final Chamber.Quarter quarter;

        Quarter(Chamber.Quarter quarter) {
            this.quarter = quarter;
        }

        public Chamber.Quarter chamber() {
            return quarter;
        }

        @Override
        public String getSerializedName() {
            // Lower-case names such as north_east are the values written into block states, so
            // renaming a constant changes the stored state value.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Quarter> QUARTER = EnumProperty.create("quarter", Quarter.class);

    /** Set on blocks that carry a writing block entity. */
    public static final BooleanProperty PANEL = BooleanProperty.create("panel");

    /** Per footprint column, relative to the fortress origin; the shape does not depend on height. */
    private static final Map<Long, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    public HeliopolisWallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The defaults are north-east with no panel, so a block placed without these values set
        // carries no writing entity.
        registerDefaultState(stateDefinition.any().setValue(QUARTER, Quarter.NORTH_EAST).setValue(PANEL, false));
    }

    private static VoxelShape shape(int bx, int bz) {
        // Y is fixed at 0 in the key, so every height in a column reuses one cached shape.
        return SHAPES.computeIfAbsent(BlockPos.asLong(bx, 0, bz), key -> {
            VoxelShape shape = Shapes.empty();
            for (int ix = 0; ix < 8; ix++) {
                for (int iz = 0; iz < 8; iz++) {
                    // Samples each eighth-of-a-block sub-column at its centre. For bx 3, the
                    // tested x values run from 3.0625 to 3.9375 in steps of 0.125.
                    if (Chamber.solid(bx + (ix + 0.5) / 8.0, bz + (iz + 0.5) / 8.0)) {
                        // Each solid sub-column becomes a 2x2-pixel box spanning the full 16-pixel
                        // height, whatever the block's y.
                        shape = Shapes.or(shape, Block.box(ix * 2, 0, iz * 2, ix * 2 + 2, 16, iz * 2 + 2));
                    }
                }
            }
            return shape.optimize();
        });
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(QUARTER, PANEL);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();          // no outline, cannot be targeted
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                        CollisionContext context) {
        // Only x and z are made relative; y is dropped, which matches the per-column cache.
        return shape(pos.getX() - FortressLayout.ORIGIN.x(), pos.getZ() - FortressLayout.ORIGIN.z());
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();          // never hides neighbouring faces
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // PANEL alone decides whether a writing block entity exists; QUARTER plays no part here.
        return state.getValue(PANEL) ? new HeliopolisWritingBlockEntity(pos, state) : null;
    }
}

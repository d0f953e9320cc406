/*
 * Builds the invisible blocks of the fortress dais. A block's collision comes from
 * Chamber.standing sampled on an 8x8 grid, and its outline comes from Chamber.deviceIn. Blocks
 * whose DEVICE state is true get a HeliopolisDeviceBlockEntity that is ticked on the server.
 * Positions are turned into offsets from FortressLayout.ORIGIN before Chamber is asked. Each shape
 * is computed the first time the game requests it and then kept in a static concurrent map.
 */
package io.github.branelia.lantea.block;

import io.github.branelia.lantea.blockentity.HeliopolisDeviceBlockEntity;
import io.github.branelia.lantea.core.heliopolis.Chamber;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An invisible block of the fortress dais. Its collision follows the floor
 * height given by the chamber; the block flagged as device carries a ticking
 * block entity.
 */
public class HeliopolisDaisBlock extends Block implements EntityBlock {

    /** Set on the block that owns the dais's block entity. */
    public static final BooleanProperty DEVICE = BooleanProperty.create("device");

    /* Collision shapes, keyed by position relative to the fortress origin. */
    private static final Map<Long, VoxelShape> SHAPES = new ConcurrentHashMap<>();
    /* Outline shapes of the devices, keyed by absolute position. */
    private static final Map<Long, VoxelShape> TOUCH = new ConcurrentHashMap<>();

    public HeliopolisDaisBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // DEVICE starts false, so a dais block carries no block entity unless its state is set to
        // true.
        registerDefaultState(stateDefinition.any().setValue(DEVICE, false));
    }

    /** The block at this floor position: the standing height of each column, in 8x8 sub-columns. */
    private static VoxelShape shape(int bx, int by, int bz) {
        // The cache is keyed by relative position and is static, so the 64 Chamber samples for a
        // position run once and every level using this block shares the result.
        return SHAPES.computeIfAbsent(BlockPos.asLong(bx, by, bz), key -> {
            int level = by + 9;                                  // block row above the floor base
            if (level < 0 || level > 1) return Shapes.empty();   // floor spans exactly two rows
            VoxelShape shape = Shapes.empty();
            for (int ix = 0; ix < 8; ix++) {
                for (int iz = 0; iz < 8; iz++) {
                    // Each sub-column is sampled at its centre, one sixteenth of a block in from
                    // its edge. top is how far the standing height rises above this block's
                    // bottom, in blocks.
                    double top = Chamber.standing(
                            bx + (ix + 0.5) / 8.0, bz + (iz + 0.5) / 8.0) - level;
                    if (top <= 0) continue;                      // no floor in this row here
                    // Converts blocks to pixels and caps the result at a full block. Standing 0.3
                    // at by -9 gives top 0.3 and h 5. Standing 1.7 gives h 16 in that row and h 11
                    // in the row above, where top is 0.7.
                    double h = Math.min(16, Math.round(top * 16));
                    // A positive top that rounds to zero pixels still gets a one-pixel slab, so
                    // thin floor edges keep some collision.
                    shape = Shapes.or(shape, Block.box(ix * 2, 0, iz * 2, ix * 2 + 2, Math.max(1, h), iz * 2 + 2));
                }
            }
            return shape.optimize();
        });
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DEVICE);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Keyed by absolute position, unlike SHAPES, although Chamber is asked with
        // origin-relative coordinates. The outline depends only on what deviceIn returns, not on
        // the DEVICE state.
        return TOUCH.computeIfAbsent(pos.asLong(), key -> {
            double[] box = Chamber.deviceIn(
                    pos.getX() - FortressLayout.ORIGIN.x(),
                    pos.getY() - FortressLayout.ORIGIN.y(),
                    pos.getZ() - FortressLayout.ORIGIN.z());
            // A null from deviceIn leaves no outline, so the block can't be targeted. Otherwise
            // the six values are the min and max corners in block units, as Shapes.box expects.
            return box == null ? Shapes.empty()
                    : Shapes.box(box[0], box[1], box[2], box[3], box[4], box[5]);
        });
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                        CollisionContext context) {
        return shape(pos.getX() - FortressLayout.ORIGIN.x(),
                pos.getY() - FortressLayout.ORIGIN.y(),
                pos.getZ() - FortressLayout.ORIGIN.z());
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // This must agree with getTicker: only DEVICE states create the entity that the ticker
        // casts.
        return state.getValue(DEVICE) ? new HeliopolisDeviceBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Clients, non-device states and other entity types get no ticker, which keeps the cast
        // below on the registered device entity type.
        if (level.isClientSide || !state.getValue(DEVICE)
                || type != LanteaBlockEntities.HELIOPOLIS_DEVICE.get()) return null;
        return (tickLevel, pos, blockState, be) -> ((HeliopolisDeviceBlockEntity) be).serverTick();
    }
}

package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.BrotherhoodZpmPlateBlockEntity;
import io.github.branelia.lantea.core.chair.OutpostModule;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.brotherhood.BrotherhoodWorld;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The three-by-three stone mandala in the chamber's alcove. Its centre holds the Brotherhood's ZPM
 * plate: when the pedestal trial is passed the disc slides out with the module standing in it, and
 * a touch on the mandala takes the module.
 */
public class BrotherhoodMandalaBlock extends BaseEntityBlock {

    public static final MapCodec<BrotherhoodMandalaBlock> CODEC = simpleCodec(BrotherhoodMandalaBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Index of this block within the 3×3 mandala, row-major from the top-left as seen from in
     * front: column is part % 3, row is part / 3, so 4 is the centre, which holds the plate.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    public static final EnumProperty<Disc> DISC = EnumProperty.create("disc", Disc.class);

    /** Where the plate's disc is: home in the wall, slid out, or on its way. */
    public enum Disc implements StringRepresentable {
        IN, OUT, MOVING;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The part carrying the plate. */
    private static final int CENTRE = 4;

    public BrotherhoodMandalaBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, CENTRE)
                .setValue(DISC, Disc.IN));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, DISC);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the centre carries the plate, so the disc and module are drawn once.
        return state.getValue(PART) == CENTRE ? new BrotherhoodZpmPlateBlockEntity(pos, state) : null;
    }

    /** The centre of the mandala the block at {@code pos} belongs to. */
    static BlockPos centre(BlockState state, BlockPos pos) {
        int part = state.getValue(PART);
        // Seen from in front, the viewer's right is FACING turned counter-clockwise, as on the
        // mural. For example, from part 0 (top-left) the centre lies one block right and one
        // below.
        Direction right = state.getValue(FACING).getCounterClockWise();
        return pos.relative(right, 1 - part % 3).above(part / 3 - 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The plate schedules ticks while its disc slides; each one brings the disc state up to
        // date.
        if (level.getBlockEntity(pos) instanceof BrotherhoodZpmPlateBlockEntity plate) {
            plate.settle();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Any part of the mandala hands the click to the plate at its centre.
        if (!(level.getBlockEntity(centre(state, pos)) instanceof BrotherhoodZpmPlateBlockEntity plate)
                || !plate.released() || plate.taken()) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server) {
            // The module keeps what the world's entropy leaves of a full charge.
            double entropy = BrotherhoodWorld.entropy(server.getSeed());
            ItemStack module = new ItemStack(LanteaItems.ZERO_POINT_MODULE.get());
            ZeroPointModuleItem.setStored(module,
                    OutpostModule.stored(ZeroPointModuleItem.CAPACITY, entropy, entropy, 0.0));
            plate.take();
            // Recorded for the whole world, so no later trial releases a second module.
            BrotherhoodWorld.of(server.getServer()).take();
            // Hand first, then inventory, then dropped, the same order the mural uses.
            if (player.getMainHandItem().isEmpty()) player.setItemInHand(InteractionHand.MAIN_HAND, module);
            else if (!player.getInventory().add(module)) player.drop(module, false);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

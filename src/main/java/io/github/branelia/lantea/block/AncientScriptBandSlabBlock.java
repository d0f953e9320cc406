/*
 * A slab that also carries a band piece index, a glow level, a plate flag and a plate variant in
 * its state. The piece comes only from the block's coordinates and is reapplied on placement and
 * on every shape update. Placing it into a lone verdigris plate slab takes the opposite half,
 * copies the plate's variant and sets PLATE; from then on the block is a full cube that refuses
 * replacement and liquid. Placement and random ticks register the position with AncientLights,
 * removal unregisters it, and an empty-handed use reports the touch.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.server.lights.AncientLights;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The script band as a slab. It can share its block with a verdigris plate slab, filling the other half.
 */
public class AncientScriptBandSlabBlock extends SlabBlock implements AncientLight {

    private static final MapCodec<AncientScriptBandSlabBlock> CODEC = simpleCodec(AncientScriptBandSlabBlock::new);

    /** Set when this half shares its block with a verdigris plate slab. */
    public static final BooleanProperty PLATE = BooleanProperty.create("plate");

    private static final VoxelShape WHOLE = Shapes.block();

    public AncientScriptBandSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every property added in createBlockStateDefinition gets a starting value here, beside
        // the slab's own TYPE and waterlogging defaults.
        registerDefaultState(defaultBlockState().setValue(AncientScriptBandBlock.PART, 0).setValue(GLOW, 0)
                .setValue(PLATE, false).setValue(VerdigrisPlateBlock.VARIANT, 0));
    }

    /** True for a lone half slab, neither doubled nor paired with a plate. */
    static boolean single(BlockState state) {
        return state.getValue(TYPE) != SlabType.DOUBLE && !state.getValue(PLATE);
    }

    @Override
    public MapCodec<? extends SlabBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AncientScriptBandBlock.PART, GLOW, PLATE, VerdigrisPlateBlock.VARIANT);
    }

    /** Which of the four band pieces this position shows. */
    private static int piece(BlockPos pos) {
        // floorMod keeps the result in 0..3 for negative coordinates too: x=5, z=-7 gives -2, and
        // floorMod(-2, 4) is 2 where -2 % 4 would be -2. Equal x+z gives the same piece, so pieces
        // run in diagonal stripes repeating every four blocks.
        return Math.floorMod(pos.getX() + pos.getZ(), 4);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // A plate-paired block already fills both halves, so nothing can be placed into it.
        if (state.getValue(PLATE)) {
            return false;
        }
        // Holding the plate slab item defers to VerdigrisPlateSlabBlock.fillsOtherHalf; any other
        // item falls back to the ordinary slab rule.
        if (context.getItemInHand().is(LanteaBlocks.VERDIGRIS_PLATE_SLAB.get().asItem())) {
            return VerdigrisPlateSlabBlock.fillsOtherHalf(state, context);
        }
        return super.canBeReplaced(state, context);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        BlockState there = context.getLevel().getBlockState(pos);
        // When placing into an existing single plate slab, the band takes the opposite half: a
        // BOTTOM plate yields a TOP band, and a TOP plate yields a BOTTOM band.
        if (there.getBlock() instanceof VerdigrisPlateSlabBlock && there.getValue(TYPE) != SlabType.DOUBLE) {
            return defaultBlockState()
                    .setValue(TYPE, there.getValue(TYPE) == SlabType.BOTTOM ? SlabType.TOP : SlabType.BOTTOM)
                    .setValue(PLATE, true).setValue(VerdigrisPlateBlock.VARIANT, there.getValue(VerdigrisPlateBlock.VARIANT))
                    .setValue(AncientScriptBandBlock.PART, piece(pos));
        }
        BlockState state = super.getStateForPlacement(context);
        // super returns null when placement is refused, and that null is passed through rather
        // than given a piece.
        return state == null ? null : state.setValue(AncientScriptBandBlock.PART, piece(pos));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A paired block occupies both halves, so it uses the full cube instead of the half-slab
        // shape.
        return state.getValue(PLATE) ? WHOLE : super.getShape(state, level, pos, context);
    }

    @Override
    public boolean canPlaceLiquid(@Nullable Player player, BlockGetter level, BlockPos pos, BlockState state,
            Fluid fluid) {
        // A paired block has no empty half, so it never accepts a liquid even where a plain half
        // slab would.
        return !state.getValue(PLATE) && super.canPlaceLiquid(player, level, pos, state, fluid);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        // The piece is set again after super's update, so PART always matches the position.
        return super.updateShape(state, direction, neighbor, level, pos, neighborPos)
                .setValue(AncientScriptBandBlock.PART, piece(pos));
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // Skipped when the old state was already this block, as when a half becomes double or the
        // glow changes, so only a real placement registers the position.
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            AncientLights.add(server, pos);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The same check as onPlace: a change to another state of this block keeps the
        // registration, and only a real replacement removes it.
        if (level instanceof ServerLevel server && !newState.is(this)) {
            AncientLights.remove(server, pos);
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Any item in the main hand passes, so that the item's own use can run.
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            AncientLights.touched(server, pos, serverPlayer);
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        // Every state ticks randomly, so randomTick below runs for every band slab in a ticking
        // chunk.
        return true;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Each random tick calls AncientLights.add again, so the registration does not rest on
        // onPlace alone.
        AncientLights.add(level, pos);
    }
}

/*
 * Makes the pilaster slab a light in the ancient network, with the network reached through
 * AncientLights on the server only. Placing a new slab and each random tick call add for its
 * position, breaking it calls remove, and a bare-handed click calls touched. Glow is carried in
 * the GLOW state property on top of the slab properties inherited through the stone pilaster slab,
 * starting at 0.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.server.lights.AncientLights;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The lit ancient pilaster as a slab, glowing as the light network drives it.
 */
public class AncientLitPilasterSlabBlock extends AncientPilasterSlabBlock implements AncientLight {

    /**
     * A codec of its own, so this block is rebuilt as the lit kind rather than the stone pilaster
     * slab's codec type.
     */
    private static final MapCodec<AncientLitPilasterSlabBlock> CODEC = simpleCodec(AncientLitPilasterSlabBlock::new);

    public AncientLitPilasterSlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The state definition already holds GLOW when the constructor gets here, so setting it to
        // 0 leaves the inherited slab defaults in place.
        registerDefaultState(defaultBlockState().setValue(GLOW, 0));
    }

    @Override
    public MapCodec<? extends SlabBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The stone pilaster slab adds no properties of its own, so this super call reaches
        // SlabBlock's type and waterlogged properties.
        super.createBlockStateDefinition(builder);
        builder.add(GLOW);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // Only a fresh placement registers the light. Doubling the slab or a glow change keeps
        // oldState as this block and is skipped.
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            AncientLights.add(server, pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Only a different block at this position calls remove, so doubling the slab or changing
        // its glow keeps the light registered.
        if (level instanceof ServerLevel server && !newState.is(this)) {
            AncientLights.remove(server, pos);
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // With anything in the main hand the click passes on, so normal item use still works.
        if (!player.getMainHandItem().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server && player instanceof ServerPlayer serverPlayer) {
            AncientLights.touched(server, pos, serverPlayer);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the click is
        // spent on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Runs for every state, because isRandomlyTicking always returns true.
        AncientLights.add(level, pos);
    }
}

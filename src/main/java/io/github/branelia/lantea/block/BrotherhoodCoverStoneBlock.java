/*
 * Cover-stone slab whose use on the server sets a small group of connected still slabs moving.
 * stone runs a breadth-first search over same-height horizontal neighbours from the clicked slab
 * and stops at MOST. Each collected slab is switched to MOVING, which hides its model, makes
 * further use pass, and makes getTicker give the server a ticker calling the entity's serverTick.
 * The entity's start call receives the current game time and a direction chosen by comparing the
 * slab's X with the group's smallest X.
 */
package io.github.branelia.lantea.block;

import com.mojang.serialization.MapCodec;

import io.github.branelia.lantea.blockentity.BrotherhoodCoverStoneBlockEntity;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cover-stone slab. Using it sets up to four connected slabs moving
 * together; the westmost ones tip west, the others east.
 */
public class BrotherhoodCoverStoneBlock extends BaseEntityBlock {
    public static final MapCodec<BrotherhoodCoverStoneBlock> CODEC = simpleCodec(BrotherhoodCoverStoneBlock::new);
    /** Set while the slab moves; the block model is hidden then. */
    public static final BooleanProperty MOVING = BooleanProperty.create("moving");

    /**
     * Outline covers only the top 6 pixels, y 10 to 16.
     */
    private static final VoxelShape LID = Block.box(0, 10, 0, 16, 16, 16);
    /** Most slabs moved together. */
    private static final int MOST = 4;

    public BrotherhoodCoverStoneBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(MOVING, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(MOVING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LID;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return state.getValue(MOVING) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BrotherhoodCoverStoneBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // A ticker exists only on the server and only for a MOVING state.
        return !level.isClientSide && state.getValue(MOVING)
                ? createTickerHelper(type, LanteaBlockEntities.BROTHERHOOD_COVER_STONE.get(),
                (lvl, pos, st, entity) -> entity.serverTick(lvl, pos, st))
                : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // A moving slab ignores the click and lets other handling proceed.
        if (state.getValue(MOVING)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            List<BlockPos> stone = stone(level, pos);
            // orElse matters only for an empty list; the clicked slab is still, so it is normally
            // collected first.
            int west = stone.stream().mapToInt(Vec3i::getX).min().orElse(pos.getX());
            long now = level.getGameTime();
            // Mark each slab moving, then start its entity.
            for (BlockPos at : stone) {
                level.setBlock(at, defaultBlockState().setValue(MOVING, true), Block.UPDATE_ALL);
                // Example: slabs at x 10 and 11 give the one at 10 WEST and the one at 11 EAST;
                // two slabs sharing x 10 both tip west.
                if (level.getBlockEntity(at) instanceof BrotherhoodCoverStoneBlockEntity entity) {
                    // Slabs in the westmost column tip west, the rest east.
                    entity.start(now, at.getX() == west ? Direction.WEST : Direction.EAST);
                }
            }
            level.playSound(null, pos, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 1.0f, 0.45f);
        }
        // SUCCESS on the client, CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Collects connected still slabs across the horizontal plane, at most MOST of them. */
    private List<BlockPos> stone(Level level, BlockPos pos) {
        Set<BlockPos> seen = new HashSet<>();
        List<BlockPos> stone = new ArrayList<>();
        Deque<BlockPos> open = new ArrayDeque<>();
        open.add(pos);
        // The limit is checked before each poll, so once four slabs are in, the rest of the queue
        // is dropped; in a larger field only the first four reached move.
        while (!open.isEmpty() && stone.size() < MOST) {
            BlockPos at = open.poll();
            // seen stops a slab reached from two neighbours being counted twice; positions that
            // are not still slabs are marked but not expanded.
            if (!seen.add(at)) {
                continue;
            }
            BlockState here = level.getBlockState(at);
            if (here.is(this) && !here.getValue(MOVING)) {
                stone.add(at);
                // Only horizontal neighbours are queued, so the group stays at the clicked height.
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    open.add(at.relative(side));
                }
            }
        }
        return stone;
    }
}

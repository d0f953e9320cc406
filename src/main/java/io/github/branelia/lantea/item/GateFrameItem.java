package io.github.branelia.lantea.item;

import io.github.branelia.lantea.block.GateFrameBlock;
import io.github.branelia.lantea.blockentity.GateFrameBlockEntity;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.server.structure.StargateStructureService;
import io.github.branelia.lantea.server.structure.StargateWholeBuild;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * The gate-frame placer — raises a whole stargate band of {@link GateFrameBlock}s in one use.
 *
 * <p>A click works out the band through {@link StargateWholeBuild}. If the band has no room the click fails
 * with a message; otherwise only the band cells that can be built into are filled, and cells already part of
 * this gate's frame are left alone. Each fill uses one item unless the player is in creative. The
 * {@link GateKind} picks which cage the cells are made of.
 */
public final class GateFrameItem extends Item {
    private final GateKind kind;

    public GateFrameItem(GateKind kind, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public GateKind kind() {
        return kind;
    }

    /** The frame cage this item places — the plain one, or the Pegasus variant. */
    public GateFrameBlock cage() {
        return (GateFrameBlock) (kind == GateKind.PEGASUS ? LanteaBlocks.PEGASUS_GATE_FRAME_CAGE.get()
                : LanteaBlocks.GATE_FRAME_CAGE.get());
    }

    /** The band this item would fill for a click at {@code context}; cells already part of this gate's frame
     *  do not count as blocked. */
    public StargateWholeBuild.Plan plan(Level level, BlockPlaceContext context) {
        // StargateWholeBuild counts frame cells as blocked, so cells already framed for this same
        // controller are filtered out here. Without this, clicking a half-built gate again would
        // always be refused.
        StargateWholeBuild.Plan whole = StargateWholeBuild.plan(level, context);
        List<BlockPos> blocked = new ArrayList<>();
        for (BlockPos pos : whole.blocked()) {
            if (!ours(level, pos, whole.controller(), whole.facing())) {
                blocked.add(pos);
            }
        }
        return new StargateWholeBuild.Plan(whole.controller(), whole.facing(), whole.cells(), blocked);
    }

    /** Already part of {@code controller}'s frame, facing the same way. */
    private boolean ours(Level level, BlockPos pos, BlockPos controller, Direction facing) {
        BlockState state = level.getBlockState(pos);
        // All four must hold: the cage of this item's kind, the same facing, a frame block entity,
        // and the same controller. A frame of the other kind, another facing or another gate
        // counts as foreign.
        return state.is(cage())
                && state.getValue(GateFrameBlock.FACING) == facing
                && level.getBlockEntity(pos) instanceof GateFrameBlockEntity each
                && each.controllerPos().equals(controller);
    }

    @Override
    public InteractionResult useOn(UseOnContext use) {
        Level level = use.getLevel();
        Player player = use.getPlayer();
        BlockPlaceContext context = new BlockPlaceContext(use);
        StargateWholeBuild.Plan plan = plan(level, context);
        if (!plan.clear()) {
            // The message is sent only on the server, so the player sees it once.
            if (player != null && !level.isClientSide) {
                player.displayClientMessage(
                        Component.translatable("lantea.gate_frame.no_room"), true);
            }
            return InteractionResult.FAIL;
        }
        // This check runs on both sides before they split, so client and server both answer PASS
        // when the band is complete.
        if (missing(level, plan.controller(), plan.facing()).isEmpty()) {
            return InteractionResult.PASS; // every band cell is already a frame for this gate — nothing to do
        }
        // The client stops here. All world changes happen in fill, which runs only on the server.
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = use.getItemInHand();
        int placed = fill(server, plan.controller(), plan.facing(), player, stack);
        // Zero placed means every missing cell was skipped or the placement was cancelled. No item
        // is used in either case.
        return placed > 0 ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /** The band cells around {@code controller} that are not yet part of its frame. */
    private Map<BlockPos, Map.Entry<StargateStructureOffset, StargateStructurePart>> missing(
            Level level, BlockPos controller, Direction facing) {
        // A LinkedHashMap keeps the pattern's iteration order, so cells are placed and snapshotted
        // in that order.
        Map<BlockPos, Map.Entry<StargateStructureOffset, StargateStructurePart>> missing =
                new LinkedHashMap<>();
        for (var part : MilkyWayStargatePattern.parts().entrySet()) {
            BlockPos pos = StargateStructureService.worldPosition(controller, facing, part.getKey());
            if (!ours(level, pos, controller, facing)) {
                missing.put(pos, part);
            }
        }
        return missing;
    }

    public int fill(ServerLevel server, BlockPos controller, Direction facing,
            Player player, ItemStack stack) {
        Map<BlockPos, Map.Entry<StargateStructureOffset, StargateStructurePart>> missing =
                missing(server, controller, facing);
        // Only cells that can be built into (and that the player may build at) are placed; the rest are skipped.
        List<BlockSnapshot> snapshots = new ArrayList<>();
        List<Map.Entry<BlockPos, Map.Entry<StargateStructureOffset, StargateStructurePart>>> placing =
                new ArrayList<>();
        for (var cell : missing.entrySet()) {
            BlockPos pos = cell.getKey();
            // A cell is skipped if it is outside build height, not replaceable, or has an entity
            // in a full block's space. It is also skipped if the player may not build there. A
            // null player skips only the permission checks.
            if (server.isOutsideBuildHeight(pos)
                    || !server.getBlockState(pos).canBeReplaced()
                    || !server.isUnobstructed(Blocks.STONE.defaultBlockState(), pos, CollisionContext.empty())
                    || (player != null && (!server.mayInteract(player, pos)
                            || !player.mayUseItemAt(pos, Direction.UP, stack)))) {
                continue;
            }
            placing.add(cell);
        }
        // Returning before any setBlock means no sound plays and no item is used.
        if (placing.isEmpty()) {
            return 0;
        }
        for (var cell : placing) {
            BlockPos pos = cell.getKey();
            // The snapshot must be taken before setBlock so that restore puts back what was there
            // before.
            snapshots.add(BlockSnapshot.create(server.dimension(), server, pos));
            server.setBlock(pos, cage().placed(facing), Block.UPDATE_ALL);
            if (server.getBlockEntity(pos) instanceof GateFrameBlockEntity each) {
                // The map entry is offset to part, so the part (value) comes first and the offset
                // (key) second.
                each.setPlace(cell.getValue().getValue(), cell.getValue().getKey());
            }
        }
        // Let protection handlers cancel the whole placement; undo every cell if they do.
        if (EventHooks.onMultiBlockPlace(player, snapshots, Direction.UP)) {
            // Cells are restored in reverse order of placement.
            for (int i = snapshots.size() - 1; i >= 0; i--) {
                snapshots.get(i).restore(Block.UPDATE_ALL);
            }
            return 0;
        }
        // One set of sounds for the whole band, not one per cell.
        server.playSound(null, controller, SoundEvents.SCAFFOLDING_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
        server.playSound(null, controller, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.0F, 0.9F);
        if (player == null || !player.getAbilities().instabuild) {
            // The cost is one item per fill, however many cells were placed. For example, 20 new
            // cells still cost one item.
            stack.shrink(1);
        }
        return placing.size();
    }
}

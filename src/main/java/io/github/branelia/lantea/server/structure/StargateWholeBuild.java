/*
 * Places a full gate from the cell layout that MilkyWayStargatePattern gives, as offsets from the
 * controller turned by the gate's facing. plan maps each offset to a world cell and notes the
 * cells that cannot take a block. place uses that plan and checks every cell against the player's
 * permissions before it changes anything. It then sets the blocks while it records snapshots and
 * fires one multi-block place event, which lets it roll back the whole gate. setDown sets the same
 * blocks at a given position with no checks, no snapshots and no item use.
 */
package io.github.branelia.lantea.server.structure;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.item.StargateItem;
import io.github.branelia.lantea.registry.LanteaBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Places a whole Milky Way pattern stargate (controller, ring and chevrons) in one go.
 */
public final class StargateWholeBuild {

    /**
     * DONE means the gate stands; NO_ROOM means at least one cell was blocked; NOT_ALLOWED covers
     * both a failed permission check and a cancelled place event.
     */
    public enum Outcome { DONE, NO_ROOM, NOT_ALLOWED }

    /**
     * Where each part of the gate goes, and which of those cells cannot take a block.
     */
    public record Plan(BlockPos controller, Direction facing,
            Map<BlockPos, StargateStructurePart> cells, List<BlockPos> blocked) {
        public boolean clear() {
            return blocked.isEmpty();
        }
    }

    private StargateWholeBuild() {}

    public static Plan plan(Level level, BlockPlaceContext context) {
        BlockPos controller = context.getClickedPos();
        // The gate faces back toward the player, so a player looking north gets a gate facing
        // south.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // A LinkedHashMap keeps the pattern's order, so place sets blocks and takes snapshots in a
        // fixed order that the reverse rollback depends on.
        Map<BlockPos, StargateStructurePart> cells = new LinkedHashMap<>();
        List<BlockPos> blocked = new ArrayList<>();
        for (Map.Entry<StargateStructureOffset, StargateStructurePart> part :
                MilkyWayStargatePattern.parts().entrySet()) {
            BlockPos pos = StargateStructureService.worldPosition(controller, facing, part.getKey());
            cells.put(pos, part.getValue());
            // A cell is blocked if it is outside build height, holds a block that cannot be
            // replaced, or if a full stone block there would collide with an entity.
            if (level.isOutsideBuildHeight(pos) || !level.getBlockState(pos).canBeReplaced()
                    || !level.isUnobstructed(Blocks.STONE.defaultBlockState(), pos, CollisionContext.empty())) {
                blocked.add(pos);
            }
        }
        // Blocked cells stay in cells too, so the plan describes the whole gate either way.
        return new Plan(controller, facing, cells, blocked);
    }

    /**
     * Places the whole gate as one multi-block placement, rolling it back if the placement
     * event is cancelled.
     */
    public static Outcome place(ServerLevel level, BlockPlaceContext context, GateKind kind, ItemStack stack) {
        Player player = context.getPlayer();
        Plan plan = plan(level, context);
        if (!plan.clear()) {
            return Outcome.NO_ROOM;
        }
        // Every cell of the gate must be editable by the player.
        if (player != null) {
            // Every cell is checked before any block is set, so a refusal leaves the world as it
            // was; with no player (null), these checks are skipped.
            for (BlockPos pos : plan.cells().keySet()) {
                if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
                    return Outcome.NOT_ALLOWED;
                }
            }
        }
        List<BlockSnapshot> snapshots = new ArrayList<>();
        for (Map.Entry<BlockPos, StargateStructurePart> cell : plan.cells().entrySet()) {
            // The snapshot is taken before setBlock, so it holds the block that was there before.
            snapshots.add(BlockSnapshot.create(level.dimension(), level, cell.getKey()));
            // Only the BASE part becomes the controller, turned to the plan's facing; part() gives
            // ring or chevron blocks for the rest.
            BlockState state = cell.getValue() == StargateStructurePart.BASE
                    ? controller(kind).defaultBlockState().setValue(StargateControllerBlock.FACING, plan.facing())
                    : part(kind, cell.getValue());
            level.setBlock(cell.getKey(), state, Block.UPDATE_ALL);
        }
        // A true result means the event was cancelled.
        if (EventHooks.onMultiBlockPlace(player, snapshots, Direction.UP)) {
            level.restoringBlockSnapshots = true;
            try {
                // Snapshots are restored in the reverse order of placement; the finally block
                // clears the restoring flag even if a restore throws.
                for (int i = snapshots.size() - 1; i >= 0; i--) {
                    snapshots.get(i).restore(Block.UPDATE_ALL);
                }
            } finally {
                level.restoringBlockSnapshots = false;
            }
            return Outcome.NOT_ALLOWED;
        }
        // This runs only after the event passes, because the controller's block entity exists only
        // once its block is set.
        bringBack(level, plan.controller(), stack);
        SoundType sound = part(kind, StargateStructurePart.RING).getSoundType();
        // With a volume of 1.0 and a pitch of 1.0, the sound plays at volume (1.0+1)/2 = 1.0 and
        // pitch 0.8.
        level.playSound(null, plan.controller(), sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        // One item is used unless the player is building in creative mode; with no player, one
        // item is used as well.
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return Outcome.DONE;
    }

    /**
     * Sets the whole gate down at a known position and facing, without room or permission checks.
     */
    public static void setDown(ServerLevel level, BlockPos controller, Direction facing, GateKind kind) {
        for (Map.Entry<StargateStructureOffset, StargateStructurePart> part :
                MilkyWayStargatePattern.parts().entrySet()) {
            BlockState state = part.getValue() == StargateStructurePart.BASE
                    ? controller(kind).defaultBlockState().setValue(StargateControllerBlock.FACING, facing)
                    : part(kind, part.getValue());
            level.setBlock(StargateStructureService.worldPosition(controller, facing, part.getKey()), state, Block.UPDATE_ALL);
        }
        SoundType sound = part(kind, StargateStructurePart.RING).getSoundType();
        level.playSound(null, controller, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
    }

    /**
     * This only acts when the stack carries a gate id and the controller cell holds a
     * StargateControllerBlockEntity; in any other case the new controller keeps its default state.
     */
    private static void bringBack(ServerLevel level, BlockPos controller, ItemStack stack) {
        Optional<GateId> id = StargateItem.gateId(stack);
        if (id.isPresent() && level.getBlockEntity(controller) instanceof StargateControllerBlockEntity gate) {
            gate.comeBackAs(id.get());
        }
    }

    private static Block controller(GateKind kind) {
        return kind == GateKind.PEGASUS ? LanteaBlocks.PEGASUS_STARGATE_CONTROLLER.get()
                : LanteaBlocks.STARGATE_CONTROLLER.get();
    }

    /**
     * Any part other than CHEVRON gets the ring block, and PEGASUS picks the Pegasus set of
     * blocks; every other kind gets the Milky Way set.
     */
    private static BlockState part(GateKind kind, StargateStructurePart part) {
        boolean pegasus = kind == GateKind.PEGASUS;
        if (part == StargateStructurePart.CHEVRON) {
            return (pegasus ? LanteaBlocks.PEGASUS_STARGATE_CHEVRON : LanteaBlocks.STARGATE_CHEVRON)
                    .get().defaultBlockState();
        }
        return (pegasus ? LanteaBlocks.PEGASUS_STARGATE_RING : LanteaBlocks.STARGATE_RING)
                .get().defaultBlockState();
    }
}

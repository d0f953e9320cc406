package io.github.branelia.lantea.server.structure;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.StargatePartBlockEntity;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.item.StargateItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * Taking up a finished gate: harvesting the controller or any part of an assembled ring removes the controller and the
 * ring parts and drops one stargate item, carrying the gate's id, where the mined block was.
 */
public final class StargateTakeUp {

    /**
     * Plain static flag on the server thread. Break events fired for the other ring blocks must
     * not start a nested take-up.
     */
    private static boolean taking;

    private StargateTakeUp() {
    }

    /**
     * The take-up, fired on the block mined. It runs only on the server, when the block is harvested by a player who is
     * neither in creative mode nor a spectator, and not while a take-up is already running. True when the gate was taken.
     */
    public static boolean take(Level level, BlockPos mined, BlockState state, Player player, boolean willHarvest) {
        // willHarvest is false when the block would not drop, so such breaks fall through to the
        // normal path.
        if (level instanceof ServerLevel serverLevel
                && !taking && willHarvest && !player.getAbilities().instabuild && !player.isSpectator()) {
            taking = true;
            try{
                return takeWhole(serverLevel, mined, state, player);
            } finally{
                taking = false;
            }
        }
        return false;
    }

    /**
     * Every block the take-up removes, other than the mined one, must be breakable by the player. The ring has to be whole
     * and unchanged after asking, or nothing is touched and the block drops the way it always would.
     */
    private static boolean takeWhole(ServerLevel level, BlockPos mined, BlockState state, Player player) {
        BlockPos controllerPos = controllerOf(level, mined, state);
        List<BlockPos> parts = controllerPos == null ? null : wholeGate(level, controllerPos);
        // The base is not in parts, so mining the base of a whole gate returns false and never
        // takes the gate.
        if (parts == null || (!controllerPos.equals(mined) && !parts.contains(mined))) {
            return false;
        }
        // The controller is always asked first.
        if (!mayBreak(level, player, controllerPos, mined)) {
            return false;
        }
        for (BlockPos pos : parts) {
            if (!mayBreak(level, player, pos, mined)) {
                return false;
            }
        }
        // A mod firing for the surroundings may have moved something while asked; taking the gate for what was is worse than not taking it.
        if (!parts.equals(wholeGate(level, controllerPos)) || !level.getBlockState(mined).equals(state)) {
            return false;
        }
        // The block entity supplies the kind and id for the item.
        if (!(level.getBlockEntity(controllerPos) instanceof StargateControllerBlockEntity controller)) {
            return false;
        }
        // The item is built before the controller's block entity is removed.
        ItemStack taken = StargateItem.takenUp(item(controller.kind()), controller.gateId());
        // removeBlock drops nothing, so the single item below is the only drop. The mined block is
        // removed here too, since it is the controller or one of the parts.
        level.removeBlock(controllerPos, false);
        for (BlockPos pos : parts) {
            level.removeBlock(pos, false);
        }
        Block.popResource(level, mined, taken);
        return true;
    }

    /** The ring parts, base excluded, around the controller at this position, or {@code null} when the ring is not whole. */
    private static @Nullable List<BlockPos> wholeGate(ServerLevel level, BlockPos controllerPos) {
        // An unloaded controller counts as a ring that is not whole.
        if (!level.isLoaded(controllerPos)) {
            return null;
        }
        BlockState controllerState = level.getBlockState(controllerPos);
        if (!(controllerState.getBlock() instanceof StargateControllerBlock controller)
                || !controllerState.getValue(StargateControllerBlock.ASSEMBLED)
                || !(level.getBlockEntity(controllerPos) instanceof StargateControllerBlockEntity)) {
            return null;
        }
        GateKind kind = controller.kind();
        Direction facing = controllerState.getValue(StargateControllerBlock.FACING);
        List<BlockPos> parts = new ArrayList<>();
        for (Map.Entry<StargateStructureOffset, StargateStructurePart> entry : MilkyWayStargatePattern.parts().entrySet()) {
            // Base blocks are never collected, so they stay in the world after a take-up.
            if (entry.getValue() == StargateStructurePart.BASE) {
                continue;
            }
            BlockPos pos = StargateStructureService.worldPosition(controllerPos, facing, entry.getKey());
            if (!level.isLoaded(pos) || !isMember(level, pos, controllerPos, kind, entry.getValue())) {
                return null;
            }
            parts.add(pos);
        }
        return parts;
    }

    /** The controller a broken block was serving, when it was on an assembled ring. */
    private static @Nullable BlockPos controllerOf(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof StargateControllerBlock) {
            return state.getValue(StargateControllerBlock.ASSEMBLED) ? pos : null;
        }
        if (state.getBlock() instanceof StargatePartBlock && state.getValue(StargatePartBlock.ASSEMBLED)
                && level.getBlockEntity(pos) instanceof StargatePartBlockEntity part) {
            // This position is only the part's claim; wholeGate and isMember check it afterwards.
            return part.controllerPos();
        }
        return null;
    }

    /** True when this position holds the part the ring expects there, assembled and owned by this controller. */
    private static boolean isMember(ServerLevel level, BlockPos pos, BlockPos controller, GateKind kind, StargateStructurePart expected) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof StargatePartBlock part
                && part.kind() == kind && part.part() == expected
                && state.getValue(StargatePartBlock.ASSEMBLED)
                && level.getBlockEntity(pos) instanceof StargatePartBlockEntity member
                && controller.equals(member.controllerPos());
    }

    /** The block fired for is already on its way down; everything else has to allow the player to take it. */
    private static boolean mayBreak(ServerLevel level, Player player, BlockPos pos, BlockPos mined) {
        // The mined block already had its own break event.
        if (pos.equals(mined)) {
            return true;
        }
        if (!level.mayInteract(player, pos)) {
            return false;
        }
        // Players that are not server players get only the mayInteract check.
        return player instanceof ServerPlayer server
                ? !CommonHooks.fireBlockBreak(level, server.gameMode.getGameModeForPlayer(), server, pos,
                level.getBlockState(pos)).isCanceled()
                : true;
    }

    private static Item item(GateKind kind) {
        // Any kind other than PEGASUS yields the Milky Way item.
        return kind == GateKind.PEGASUS ? LanteaItems.PEGASUS_STARGATE.get() : LanteaItems.MILKY_WAY_STARGATE.get();
    }
}

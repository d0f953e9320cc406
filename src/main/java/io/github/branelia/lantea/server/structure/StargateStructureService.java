/*
 * Keeps a controller's ASSEMBLED flag and its members' ownership in step with the blocks around
 * it. refresh validates the pattern relative to the controller's facing. A member counts only if
 * it is free, owned here, or held by a stale owner. The result is written to the controller and,
 * on a change, passed to its block entity. Non-base spots are then marked assembled and claimed,
 * or the ones owned here are released. disassembleMembers releases members, and
 * scheduleNearbyControllers queues a tick for any controller close to a changed block.
 */
package io.github.branelia.lantea.server.structure;

import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.StargatePartBlockEntity;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.core.structure.StargateStructureValidation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class StargateStructureService
{
    /**
     * Search box for scheduleNearbyControllers: a 7×7 square around the changed block, from its
     * level down 6 blocks; the vertical span matches the 0–6 rise that isPotentialMemberOf allows.
     */
    private static final int HORIZONTAL_SEARCH_RADIUS = 3;
    private static final int VERTICAL_SEARCH_HEIGHT = 6;

    private StargateStructureService()
    {
    }

    public static StargateStructureValidation refresh(
            ServerLevel level,
            BlockPos controllerPos,
            BlockState controllerState)
    {
        Direction facing = controllerState.getValue(StargateControllerBlock.FACING);
        // A state that is not a controller falls back to MILKY_WAY so partAt still has a kind to
        // compare against.
        GateKind kind = controllerState.getBlock() instanceof StargateControllerBlock controller
                ? controller.kind()
                : GateKind.MILKY_WAY;

        // The predicate gives the pattern the part at each offset, or null for a spot that does
        // not count. A BASE (a matching controller) always counts; other parts count only if they
        // can be claimed here. memberCanBeClaimed may clear stale ownership while validating.
        StargateStructureValidation validation = MilkyWayStargatePattern.validate(offset -> {
            BlockPos pos = worldPosition(controllerPos, facing, offset);
            StargateStructurePart part = partAt(level.getBlockState(pos), kind);
            return part == StargateStructurePart.BASE
                    || memberCanBeClaimed(level, pos, controllerPos) ? part : null;
        });
        boolean assembled = validation.assembled();
        boolean wasAssembled = controllerState.getValue(StargateControllerBlock.ASSEMBLED);
        // Controller state and block entity are touched only on a change, so refreshing a stable
        // gate causes no block updates or callbacks.
        if (wasAssembled != assembled)
        {
            level.setBlock(
                    controllerPos,
                    controllerState.setValue(StargateControllerBlock.ASSEMBLED, assembled),
                    Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(controllerPos) instanceof StargateControllerBlockEntity gate)
                gate.onStructureChanged(assembled);
        }

        for (var entry : MilkyWayStargatePattern.parts().entrySet())
        {
            if (entry.getValue() == StargateStructurePart.BASE)
                continue;

            BlockPos pos = worldPosition(controllerPos, facing, entry.getKey());
            BlockState state = level.getBlockState(pos);
            StargatePartBlockEntity member = level.getBlockEntity(pos) instanceof StargatePartBlockEntity found
                    ? found : null;
            boolean ownedHere = member != null && controllerPos.equals(member.controllerPos());
            // When not assembled, members that have no owner or belong to another controller are
            // left alone; only this controller's own members are released.
            if (!assembled && !ownedHere)
                continue;

            if (state.hasProperty(StargatePartBlock.ASSEMBLED)
                    && state.getValue(StargatePartBlock.ASSEMBLED) != assembled)
                level.setBlock(pos, state.setValue(StargatePartBlock.ASSEMBLED, assembled),
                        Block.UPDATE_CLIENTS);

            if (member != null)
                member.setControllerPos(assembled ? controllerPos : null);
        }
        return validation;
    }

    public static void disassembleMembers(
            ServerLevel level,
            BlockPos controllerPos,
            Direction facing)
    {
        for (var entry : MilkyWayStargatePattern.parts().entrySet())
        {
            if (entry.getValue() == StargateStructurePart.BASE)
                continue;

            BlockPos pos = worldPosition(controllerPos, facing, entry.getKey());
            BlockState state = level.getBlockState(pos);
            if (!(level.getBlockEntity(pos) instanceof StargatePartBlockEntity member)
                    || !controllerPos.equals(member.controllerPos()))
                continue;

            if (state.hasProperty(StargatePartBlock.ASSEMBLED)
                    && state.getValue(StargatePartBlock.ASSEMBLED))
                level.setBlock(pos, state.setValue(StargatePartBlock.ASSEMBLED, false),
                        Block.UPDATE_CLIENTS);
            member.setControllerPos(null);
            // Each freed block gets nearby controllers ticked, so any of them can re-check whether
            // the block now fits its own pattern.
            scheduleNearbyControllers(level, pos);
        }
    }

    public static void scheduleNearbyControllers(ServerLevel level, BlockPos changedPos)
    {
        BlockPos.MutableBlockPos candidate = new BlockPos.MutableBlockPos();
        // Scans 7 layers from the changed Y downward, each a 7×7 square, 343 positions in all; the
        // mutable position is reused and copied only when a tick is scheduled.
        for (int down = 0; down <= VERTICAL_SEARCH_HEIGHT; down++)
        {
            int y = changedPos.getY() - down;
            for (int dx = -HORIZONTAL_SEARCH_RADIUS; dx <= HORIZONTAL_SEARCH_RADIUS; dx++)
            for (int dz = -HORIZONTAL_SEARCH_RADIUS; dz <= HORIZONTAL_SEARCH_RADIUS; dz++)
            {
                candidate.set(changedPos.getX() + dx, y, changedPos.getZ() + dz);
                Block block = level.getBlockState(candidate).getBlock();
                if (block instanceof StargateControllerBlock)
                    level.scheduleTick(candidate.immutable(), block, 1);
            }
        }
    }

    public static BlockPos worldPosition(
            BlockPos controllerPos,
            Direction facing,
            StargateStructureOffset offset)
    {
        // Offsets lie in the controller's plane: across runs clockwise from facing, and up is
        // vertical. For example, facing NORTH with offset (2, 3) lands 2 blocks east and 3 above.
        Direction across = facing.getClockWise();
        return controllerPos.relative(across, offset.across()).above(offset.up());
    }

    /**
     * Geometry only, ignoring facing: the member must be 0–6 above the controller and on its X or
     * Z line, and the signed distance along that line must be a non-base pattern offset. A block
     * straight above (dx = dz = 0) is checked as across 0.
     */
    public static boolean isPotentialMemberOf(BlockPos memberPos, BlockPos controllerPos)
    {
        int dx = memberPos.getX() - controllerPos.getX();
        int dz = memberPos.getZ() - controllerPos.getZ();
        int up = memberPos.getY() - controllerPos.getY();
        if (up < 0 || up >= 7
                || (dx != 0 && dz != 0))
            return false;

        int across = dx != 0 ? dx : dz;
        StargateStructurePart expected = MilkyWayStargatePattern.parts()
                .get(new StargateStructureOffset(across, up));
        return expected != null && expected != StargateStructurePart.BASE;
    }

    /**
     * A member is claimable if it is free or owned here. A geometrically impossible owner is
     * cleared and the member claimed. An owner in an unloaded chunk, or an assembled controller
     * still expecting this spot, keeps it. Otherwise the old claim is cleared and the member
     * counts.
     */
    private static boolean memberCanBeClaimed(
            ServerLevel level,
            BlockPos memberPos,
            BlockPos candidateController)
    {
        if (!(level.getBlockEntity(memberPos) instanceof StargatePartBlockEntity member))
            return false;

        BlockPos owner = member.controllerPos();
        if (owner == null || owner.equals(candidateController))
            return true;
        if (!isPotentialMemberOf(memberPos, owner))
        {
            clearStaleOwnership(level, memberPos, member);
            return true;
        }
        // hasChunk checks without loading the owner's chunk; >> 4 turns block X/Z into chunk
        // coordinates, so block -17 gives chunk -2.
        if (!level.getChunkSource().hasChunk(owner.getX() >> 4, owner.getZ() >> 4))
            return false;

        BlockState ownerState = level.getBlockState(owner);
        if (ownerState.getBlock() instanceof StargateControllerBlock
                && ownerState.getValue(StargateControllerBlock.ASSEMBLED)
                && isExpectedMember(owner, ownerState.getValue(StargateControllerBlock.FACING), memberPos))
            return false;

        clearStaleOwnership(level, memberPos, member);
        return true;
    }

    /**
     * Unlike isPotentialMemberOf, this uses the owner's facing, so only the exact positions of its
     * pattern match.
     */
    private static boolean isExpectedMember(
            BlockPos controllerPos,
            Direction facing,
            BlockPos memberPos)
    {
        return MilkyWayStargatePattern.parts().entrySet().stream()
                .filter(entry -> entry.getValue() != StargateStructurePart.BASE)
                .anyMatch(entry -> worldPosition(controllerPos, facing, entry.getKey())
                        .equals(memberPos));
    }

    /**
     * Clears the part's ASSEMBLED flag, touching the block only when the flag was set, and drops
     * its owner.
     */
    private static void clearStaleOwnership(
            ServerLevel level,
            BlockPos memberPos,
            StargatePartBlockEntity member)
    {
        BlockState state = level.getBlockState(memberPos);
        if (state.hasProperty(StargatePartBlock.ASSEMBLED)
                && state.getValue(StargatePartBlock.ASSEMBLED))
            level.setBlock(memberPos, state.setValue(StargatePartBlock.ASSEMBLED, false),
                    Block.UPDATE_CLIENTS);
        member.setControllerPos(null);
    }

    /**
     * A matching controller maps to BASE and a matching part block to its own part; another gate
     * kind or any other block gives null.
     */
    private static StargateStructurePart partAt(BlockState state, GateKind kind)
    {
        Block block = state.getBlock();
        if (block instanceof StargateControllerBlock controller && controller.kind() == kind)
            return StargateStructurePart.BASE;
        if (block instanceof StargatePartBlock part && part.kind() == kind)
            return part.part();
        return null;
    }
}

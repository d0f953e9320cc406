/*
 * Writes a fully assembled stargate into a world-generation level, clipped to a bounding box, and
 * can preset the controller's id and address. Each offset from the Milky Way layout is turned into
 * a world position relative to the controller and facing, and part() picks the block for it by
 * part and gate kind. Bottom-row parts record the block they replaced as a cover. Because
 * positions outside the box are skipped, a gate crossing several boxes is completed by one call
 * per box, and the identity is only applied in the call whose box holds the controller.
 */
package io.github.branelia.lantea.worldgen;

import io.github.branelia.lantea.block.GateCover;
import io.github.branelia.lantea.block.StargateControllerBlock;
import io.github.branelia.lantea.block.StargatePartBlock;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GateId;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.core.structure.MilkyWayStargatePattern;
import io.github.branelia.lantea.core.structure.StargateStructureOffset;
import io.github.branelia.lantea.core.structure.StargateStructurePart;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.server.structure.StargateStructureService;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** The identity a generated gate is given: its id and its address. */
public record StandingGate(GateId id, GateAddress address) {
    /** Places an assembled Milky Way gate around the controller position, facing the given way, within the box, and presets the controller's identity when one is given. */
    public static void stand(WorldGenLevel level, BoundingBox box, BlockPos controller, Direction facing, @Nullable StandingGate identity) {
        // Defaults to the Milky Way kind.
        stand(level, box, controller, facing, identity, GateKind.MILKY_WAY);
    }

    /** As {@link #stand(WorldGenLevel, BoundingBox, BlockPos, Direction, StandingGate)}, but of the given kind. */
    public static void stand(WorldGenLevel level, BoundingBox box, BlockPos controller, Direction facing,
                             @Nullable StandingGate identity, GateKind kind) {
        // The Milky Way layout is used for every kind; only the blocks chosen by part() change.
        for (Map.Entry<StargateStructureOffset, StargateStructurePart> part : MilkyWayStargatePattern.parts().entrySet()) {
            BlockPos pos = StargateStructureService.worldPosition(controller, facing, part.getKey());
            if (!box.isInside(pos)) {
                continue;
            }
            // Read before placement so the replaced block is still known for the cover.
            BlockState floor = level.getBlockState(pos);
            // Places with client updates only, without neighbour updates.
            level.setBlock(pos, part(part.getValue(), facing, kind), Block.UPDATE_CLIENTS);
            // Bottom-row parts keep the block they replaced as their cover.
            if (part.getKey().up() == 0 && GateCover.fits(floor, level, pos)
                    && level.getBlockEntity(pos) instanceof GateCover.Holder foot) {
                foot.setCover(floor);
            }
        }
        // The controller's block entity exists only if the controller was placed in this box.
        if (identity != null && box.isInside(controller)
                && level.getBlockEntity(controller) instanceof StargateControllerBlockEntity entity) {
            entity.presetIdentity(identity.id(), identity.address());
        }
    }

    /**
     * BASE becomes a controller carrying the facing, CHEVRON a chevron, and any other part a ring,
     * all marked assembled; any kind other than PEGASUS gets the Milky Way blocks.
     */
    private static BlockState part(StargateStructurePart part, Direction facing, GateKind kind) {
        final boolean pegasus = kind == GateKind.PEGASUS;
        return switch (part) {
            case BASE -> (pegasus ? LanteaBlocks.PEGASUS_STARGATE_CONTROLLER : LanteaBlocks.STARGATE_CONTROLLER).get().defaultBlockState()
                    .setValue(StargateControllerBlock.FACING, facing)
                    .setValue(StargateControllerBlock.ASSEMBLED, true);
            case CHEVRON -> (pegasus ? LanteaBlocks.PEGASUS_STARGATE_CHEVRON : LanteaBlocks.STARGATE_CHEVRON).get().defaultBlockState()
                    .setValue(StargatePartBlock.ASSEMBLED, true);
            default -> (pegasus ? LanteaBlocks.PEGASUS_STARGATE_RING : LanteaBlocks.STARGATE_RING).get().defaultBlockState()
                    .setValue(StargatePartBlock.ASSEMBLED, true);
        };
    }
}

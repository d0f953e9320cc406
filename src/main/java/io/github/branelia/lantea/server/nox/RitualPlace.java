package io.github.branelia.lantea.server.nox;

import io.github.branelia.lantea.core.nox.CampLayout;
import io.github.branelia.lantea.registry.LanteaParticles;
import io.github.branelia.lantea.worldgen.nox.CampPiece;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps the camp's ritual place whole: a piece that does not match the layout is put back, the lowest first, while no player is near the bed.
 */
public final class RitualPlace {

    public static final int EVERY = 60;
    /** Mending waits until no player is within this distance of the bed. */
    private static final double UNSEEN = 12.0D;
    /** The ritual place's cells and the kind of block each holds. */
    private static final Map<CampLayout.Cell, CampLayout.Kind> PLACE = CampLayout.ritualPlace();

    private RitualPlace() {
    }

    /** Puts back the lowest loaded piece that does not match the layout, if any, with a burst of particles. */
    public static void mend(ServerLevel level, NoxCamp camp) {
        BlockPos bed = camp.world(CampLayout.BED);
        // Measured from one block above the bed's centre, within 12 blocks.
        if (level.hasNearbyAlivePlayer(bed.getX() + 0.5D, bed.getY() + 1.0D, bed.getZ() + 0.5D, UNSEEN)) {
            return;
        }
        List<Map.Entry<CampLayout.Cell, CampLayout.Kind>> wrong = new ArrayList<>();
        for (Map.Entry<CampLayout.Cell, CampLayout.Kind> entry : PLACE.entrySet()) {
            BlockPos pos = camp.world(entry.getKey());
            // Unloaded cells are skipped so mending never loads chunks. Only the block is
            // compared, so a right block in a different state counts as whole.
            if (level.isLoaded(pos) && !level.getBlockState(pos).is(CampPiece.stateAt(entry.getValue(), pos).getBlock())) {
                wrong.add(entry);
            }
        }
        if (wrong.isEmpty()) {
            return;
        }
        // Lowest first, so supporting pieces go back before those resting on them; one piece is
        // mended per call. The sort is stable, so equal heights keep the map's order.
        wrong.sort((a, b) -> Integer.compare(a.getKey().y(), b.getKey().y()));
        BlockPos pos = camp.world(wrong.get(0).getKey());
        CampLayout.Kind kind = wrong.get(0).getValue();
        BlockState there = level.getBlockState(pos);
        // Whatever stands there is broken and dropped first
        if (!there.isAir()) {
            // Breaks and drops the item so nothing standing there is lost.
            level.destroyBlock(pos, true);
        }
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, CampPiece.stateAt(kind, pos), Block.UPDATE_ALL);
        // Eight particles spread 0.3 blocks around the block's centre, with no speed.
        level.sendParticles(LanteaParticles.MOTE.get(), pos.getX() + 0.5D, pos.getY() + 0.5D,
                pos.getZ() + 0.5D, 8, 0.3D, 0.3D, 0.3D, 0.0D);
    }

    /** True when every piece in the lying column, up to one above the lying cell, matches the layout. */
    public static boolean free(ServerLevel level, NoxCamp camp) {
        for (Map.Entry<CampLayout.Cell, CampLayout.Kind> entry : PLACE.entrySet()) {
            CampLayout.Cell cell = entry.getKey();
            // Only the lying column counts: every cell at or below the lying cell, plus the one
            // above it for headroom.
            if (cell.x() == CampLayout.LIE.x() && cell.z() == CampLayout.LIE.z() && cell.y() <= CampLayout.LIE.y() + 1) {
                BlockPos pos = camp.world(cell);
                if (!level.getBlockState(pos).is(CampPiece.stateAt(entry.getValue(), pos).getBlock())) {
                    return false;
                }
            }
        }
        return true;
    }
}

package io.github.branelia.lantea.server.gateroom;

import io.github.branelia.lantea.core.gateroom.GateRoomLayout;
import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.gateroom.GateRoomStructure;
import io.github.branelia.lantea.worldgen.site.SingleSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * The finder for the Gate Room: it turns the generated house's recorded site into block positions,
 * fitting each to the terrain the house was placed on.
 *
 * <p>All of these depend on the site being known to {@link SingleSites}; otherwise they find nothing.
 */
public final class GateRoomLocator {

    /**
     * Static lookups only; no instances.
     */
    private GateRoomLocator() {
    }

    /** The generated house, if its origin is known. */
    public static Optional<SiteSearch.Site> site(ServerLevel level) {
        return SingleSites.locate(level, LanteaStructures.GATE_ROOM_KEY);
    }

    /** The entrance: the descent step from the fitted mouth. */
    public static Optional<BlockPos> entrance(ServerLevel level) {
        return site(level).map(site -> {
            // The fit is recomputed on every call from the chunk generator, so the floor follows
            // the terrain the house was fitted to.
            GateRoomLayout.Fit fit = fit(level, site);
            GateRoomLayout.Cell mouth = GateRoomLayout.descent(fit.mouth());
            // Height is the fitted floor plus the cell's offset: floor 64 with a cell y of 1 gives
            // y 65.
            return new BlockPos(site.blockX() + mouth.x(), fit.floor() + mouth.y(),
                    site.blockZ() + mouth.z());
        });
    }

    /** The gate's position in the house. */
    public static Optional<BlockPos> gate(ServerLevel level) {
        return site(level).map(site -> {
            GateRoomLayout.Cell cell = GateRoomLayout.GATE;
            // Same rule as the entrance: site origin plus the layout cell, lifted by the fitted
            // floor.
            return new BlockPos(site.blockX() + cell.x(), fit(level, site).floor() + cell.y(),
                    site.blockZ() + cell.z());
        });
    }

    /** The DHD's position in the house. */
    public static Optional<BlockPos> dhd(ServerLevel level) {
        return site(level).map(site -> {
            GateRoomLayout.Cell cell = GateRoomLayout.DHD;
            return new BlockPos(site.blockX() + cell.x(), fit(level, site).floor() + cell.y(),
                    site.blockZ() + cell.z());
        });
    }

    private static GateRoomLayout.Fit fit(ServerLevel level, SiteSearch.Site site) {
        // Works from the generator and its random state, not the blocks currently in the world.
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        return GateRoomStructure.fit(generator, level, level.getChunkSource().randomState(),
                site.blockX(), site.blockZ());
    }

}

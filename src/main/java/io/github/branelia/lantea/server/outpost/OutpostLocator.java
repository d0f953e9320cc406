package io.github.branelia.lantea.server.outpost;

import io.github.branelia.lantea.core.outpost.OutpostLayout;
import io.github.branelia.lantea.core.site.SiteSearch;
import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.site.SingleSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/** Where Praclarush was built. */
public final class OutpostLocator {

    private OutpostLocator() {}

    /** The Praclarush site of a world, if there is one. */
    public static Optional<SiteSearch.Site> site(ServerLevel level) {
        return SingleSites.locate(level, LanteaStructures.OUTPOST_KEY);
    }

    /** The top of the ladder that leads into Praclarush. */
    public static Optional<BlockPos> entrance(ServerLevel level) {
        return site(level).map(hit -> {
            OutpostLayout.Cell ladder = OutpostLayout.ladder();
            // The ladder cell is an offset from the site's block origin.
            int x = hit.blockX() + ladder.x();
            int z = hit.blockZ() + ladder.z();
            return new BlockPos(x, capTop(level, x, z), z);
        });
    }

    /** Height of the ladder's top; estimated from the generator while the chunk is not loaded. */
    private static int capTop(ServerLevel level, int x, int z) {
        // blockToSectionCoord gives the chunk coordinate, e.g. x = -1 lies in chunk -1 and x = 16
        // in chunk 1.
        if (level.hasChunk(SectionPos.blockToSectionCoord(x),
                SectionPos.blockToSectionCoord(z))) {
            // WORLD_SURFACE gives the first free block above the top, so minus one is the topmost
            // block itself.
            return level.getHeight(Heightmap.Types.WORLD_SURFACE,
                    x, z) - 1;
        }
        // Asks the generator for the worldgen surface without loading the chunk; this branch and
        // the loaded one can answer differently for the same column.
        int surface = level.getChunkSource().getGenerator().getFirstOccupiedHeight(
                x, z, Heightmap.Types.WORLD_SURFACE_WG,
                level, level.getChunkSource().randomState());
        return surface + 3;
    }
}

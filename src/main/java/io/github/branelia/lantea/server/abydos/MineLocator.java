package io.github.branelia.lantea.server.abydos;

import io.github.branelia.lantea.registry.LanteaStructures;
import io.github.branelia.lantea.worldgen.abydos.MineStructure;
import io.github.branelia.lantea.worldgen.site.SingleSites;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Where the Abydos mine is, or empty when its site is not located.
 */
public final class MineLocator {

    private MineLocator() {
    }

    /**
     * The mine's centre column, at the height of the mine's rim there.
     */
    public static Optional<BlockPos> centre(ServerLevel level) {
        // Empty when the site is not located. Otherwise the height is the rim height the mine
        // structure computes from the level's generator and random state at the site's column.
        return SingleSites.locate(level, LanteaStructures.ABYDOS_MINE_KEY).map(site -> new BlockPos(site.blockX(),
                MineStructure.rim(level.getChunkSource().getGenerator(), level, level.getChunkSource().randomState(), site.blockX(), site.blockZ()), site.blockZ()));
    }
}

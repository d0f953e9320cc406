package io.github.branelia.lantea.server.gate;

import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Clears blocks standing in the ring of a planet's own gate.
 *
 * <p>While the gate is still untouched every block in the ring is taken away;
 * afterwards only leaves that may decay. Other gates have no overgrowth.
 */
public final class GateOvergrowth {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Has no sites, so take always returns false and done does nothing.
     */
    private static final GateOvergrowth NONE = new GateOvergrowth(null, false);

    private final @Nullable PlanetSites sites;
    /**
     * Captured when the handler is created; marking the gate touched later does not switch this
     * instance to leaves-only.
     */
    private final boolean first;

    private GateOvergrowth(@Nullable PlanetSites sites, boolean first) {
        this.sites = sites;
        this.first = first;
    }

    /** The overgrowth handling for the gate whose controller stands at {@code controller}. */
    public static GateOvergrowth of(ServerLevel level, BlockPos controller) {
        var planet = PlanetLoader.current()
                .byDimension(level.dimension().location().toString());
        // Only planets whose gate names a column have overgrowth.
        if (planet.isEmpty() || planet.get().gate()
                .flatMap(Planet.Gate::column).isEmpty()) return NONE;
        PlanetSites sites = PlanetSites.of(level);
        // Only the gate standing at the planet's kept column.
        if (sites.gate().isEmpty()
                || sites.gate().get().x() != controller.getX() || sites.gate().get().z() != controller.getZ()) {
            return NONE;
        }
        return new GateOvergrowth(sites, sites.gateUntouched());
    }

    /**
     * Take a block that stands in the ring, if it is overgrowth.
     *
     * @return whether the block was taken away.
     */
    public boolean take(ServerLevel level, BlockPos pos, BlockState stands) {
        if (sites == null) return false;
        // While the gate is untouched everything goes; afterwards only leaves that may decay.
        boolean grown = first || grownLeaf(stands);
        if (!grown) return false;
        LOGGER.info("{} at {} stood in the ring of the gate of {} and is taken away",
                stands.getBlock(), pos.toShortString(), level.dimension().location());
        // Sends the change to clients without notifying neighbouring blocks.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        return true;
    }

    /** Marks the gate touched once its first clearing is finished. */
    public void done() {
        if (sites == null) return;
        // Only an untouched-pass handler marks the gate touched. Handlers created afterwards take
        // only decaying leaves.
        if (first) sites.gateTouched();
    }

    private static boolean grownLeaf(BlockState stands) {
        // Only leaves that are not persistent count, so placed leaves stay.
        return stands.hasProperty(LeavesBlock.PERSISTENT) && !stands.getValue(LeavesBlock.PERSISTENT);
    }
}

package io.github.branelia.lantea.server.gateroom;

import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.dial.ConnectionLog;
import io.github.branelia.lantea.core.galaxy.PlanetAddresses;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Gives the Gate Room's DHD a memory of Heliopolis, once.
 *
 * <p>The memory level is kept on the block entity. A DHD elsewhere than the room's is marked as done
 * without being given anything.
 */
public final class GateRoomMemory {

    /** The memory levels a DHD can carry. */
    public static final int NOTHING = 0;
    /**
     * Levels are ordered; a DHD at or above HELIOPOLIS is never handled again.
     */
    public static final int HELIOPOLIS = 1;

    /** The level a DHD carries once checked. */
    public static final int CURRENT = HELIOPOLIS;

    private static final String HELIOPOLIS_PLANET = "lantea:heliopolis";

    private GateRoomMemory() {
    }

    /** Gives Heliopolis to a DHD that has not been checked yet, in a later server task. */
    public static void check(ServerLevel level, DhdBlockEntity dhd) {
        // Early exit so an already checked DHD never queues a task.
        if (dhd.roomMemory() >= HELIOPOLIS) {
            return;
        }
        // Deferred to the server's task queue; the task re-checks whether the block entity is removed.
        level.getServer().execute(() -> give(level, dhd));
    }

    private static void give(ServerLevel level, DhdBlockEntity dhd) {
        // Checked again because the block entity can be removed or marked between scheduling and
        // running; a second queued task for the same DHD ends here.
        if (dhd.isRemoved() || dhd.roomMemory() >= HELIOPOLIS) {
            return;
        }
        // A DHD that is not the room's is marked as checked without remembering anything.
        if (!GateRoomLocator.dhd(level).map(dhd.getBlockPos()::equals).orElse(false)) {
            // Marked so this DHD is never searched again.
            dhd.setRoomMemory(CURRENT);
            return;
        }
        Optional<GateAddress> heliopolis = PlanetLoader.current().byId(HELIOPOLIS_PLANET)
                .flatMap(planet -> PlanetAddresses.of(planet, level.getSeed(),
                        LanteaConfig.planetAddressesRandom()));
        // Marked only when the address resolves and is stored; otherwise the level stays below
        // HELIOPOLIS and a later check tries again.
        if (heliopolis.isPresent() && dhd.rememberLongAgo(new ConnectionLog.Entry(heliopolis.get(), true, 0L))) {
            dhd.setRoomMemory(CURRENT);
        }
    }

}

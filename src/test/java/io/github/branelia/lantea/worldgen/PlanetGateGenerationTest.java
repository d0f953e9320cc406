/*
 * Holds two tests about planet gates. The first loads the chunks around the gate column given by a
 * planet's data and expects exactly one assembled gate carrying the planet's gate id, next to a
 * DHD with a master crystal. The second sets a gate and a powered DHD down in the overworld, dials
 * another planet's address and waits for the local gate to connect. It then closes the gate and
 * removes the gate and DHD it placed. The second test only watches the local gate's phase, so it
 * passes as soon as the dial connects.
 */
package io.github.branelia.lantea.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/** J86: a planet's gate and DHD are generated with its land (overworld test region x 70000, z 70000). */
class PlanetGateGenerationTest {

    @Test
    void theChunksAroundTheGateColumnHoldTheAssembledGateAndItsDhd() {
        ServerLevel abydos = WorldsCommands.level("abydos");
        Planet planet = PlanetLoader.current().byId("lantea:abydos").orElseThrow();
        Planet.Column column = planet.gate().flatMap(Planet.Gate::column).orElseThrow();
        // Block coordinates become chunk coordinates by a shift right of 4, so x 100 gives chunk 6
        // and x -1 gives chunk -1.
        int cx = SectionPos.blockToSectionCoord(column.x());
        int cz = SectionPos.blockToSectionCoord(column.z());
        List<BlockEntity> made = new ArrayList<>();
        // A 7 x 7 square of chunks, three on each side of the column's chunk, so that a gate and
        // DHD reaching into neighbouring chunks are still loaded and scanned.
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z = cz - 3; z <= cz + 3; z++) made.addAll(abydos.getChunk(x, z).getBlockEntities().values());
        }
        List<StargateControllerBlockEntity> gates = made.stream()
            .filter(StargateControllerBlockEntity.class::isInstance).map(StargateControllerBlockEntity.class::cast).toList();
        // Exactly one controller must be in range; none, or a second generated gate, fails here.
        assertEquals(1, gates.size(), "one gate");
        assertTrue(gates.get(0).structureAssembled(), "assembled");
        // The gate in the world must carry the id the planet data assigns, which ties the
        // generated block to the planet.
        assertEquals(planet.gateId().orElseThrow(), gates.get(0).gateId());
        assertTrue(made.stream().anyMatch(entity -> entity instanceof DhdBlockEntity dhd && dhd.hasMasterCrystal()), "a stocked DHD");
    }

    @Test
    void aDialToAPlanetWhoseLandWasNeverMadeLoadsItAndConnects() {
        ServerLevel earth = TestStart.server().server().overworld();
        // The gate faces south, and its DHD stands five blocks south and four east of it; cleanup
        // below uses the same facing and positions.
        BlockPos home = new BlockPos(70000, 65, 70000);
        Gates.setDown(earth, home, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(earth, home.south(5).east(4), false);
        GateController from = Gates.controller(earth, home);
        TestStart.server().tick(200); // the capacitor fills for a dial to another world

        Planet arkhan = PlanetLoader.current().byId("lantea:arkhan").orElseThrow();
        // The address is the one the planet data gives for arkhan's gate, formatted as dialing
        // text.
        Gates.dial(home, AddressCodec.format(arkhan.gate().orElseThrow().address()));
        // Up to 800 ticks are allowed; on failure the message carries the gate's state and its
        // recent failure.
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state() + " " + Gates.gate(earth, home).recentFailure());

        // The gate is closed by an event stamped with the current server tick and then given up to
        // 400 ticks to reach IDLE, so it is no longer connected when it and its DHD are removed.
        from.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE, 400));
        Gates.clear(earth, home, Direction.SOUTH);
        earth.removeBlock(home.south(5).east(4), false);
    }
}

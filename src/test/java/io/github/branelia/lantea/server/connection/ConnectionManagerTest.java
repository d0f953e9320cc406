/*
 * Two tests on gates set down in the overworld. The first holds a wormhole from A to B and checks
 * what happens when C dials B: C falls back to idle with DESTINATION_BUSY, A stays connected, and
 * only one connection ends at B. The second leaves a connection alone and compares how many ticks
 * it lasted against the configured longest duration. Each test uses its own coordinates, 300
 * blocks apart along z, and clears its gates and DHDs at the end.
 */
package io.github.branelia.lantea.server.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.gate.GateController;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** J18 connection management: a gate already in a wormhole cannot be reached by a second dial; a wormhole lasts at most its longest duration. */
class ConnectionManagerTest {

    @Test
    void aSecondDialToAConnectedGateFailsAndLeavesTheFirstConnectionOpen() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(12000, 65, 100);
        BlockPos b = new BlockPos(12000, 65, 400);
        BlockPos c = new BlockPos(12000, 65, 700);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, c, Direction.SOUTH, GateKind.MILKY_WAY);
        // Only the dialing gates a and c get a powered DHD, each 5 south and 4 east of its gate; b
        // only receives.
        Gates.poweredDhd(level, a.south(5).east(4), false);
        Gates.poweredDhd(level, c.south(5).east(4), false);
        GateController first = Gates.controller(level, a);
        GateController busy = Gates.controller(level, b);
        GateController second = Gates.controller(level, c);
        Gates.dial(a, Gates.address(level, b));
        // Every wait has an upper bound in ticks, and the gate's state name serves as the failure
        // message.
        assertTrue(Gates.tickUntil(() -> busy.phase() instanceof GatePhase.Connected, 800), busy.state().name());

        Gates.dial(c, Gates.address(level, b));
        // The failed dial is detected by c's return to IDLE, and the reason is then read from its
        // recorded failure.
        assertTrue(Gates.tickUntil(() -> second.state() == GateState.IDLE, 800), second.state().name());

        assertEquals(DialFailure.DESTINATION_BUSY, Gates.gate(level, c).recentFailure());
        assertTrue(first.phase() instanceof GatePhase.Connected);
        // Exactly one connection may end at b, the first one; a count of two would mean the busy
        // check let c through.
        assertEquals(1, Gates.services().connections().all().stream()
                .filter(connection -> connection.destination().equals(busy.gateId())).count());
        // Closing A's wormhole with the current tick, then ticking 100 times, lets the close play
        // out before the blocks are cleared.
        first.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        TestStart.server().tick(100);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, b, Direction.SOUTH);
        Gates.clear(level, c, Direction.SOUTH);
        level.removeBlock(a.south(5).east(4), false);
        level.removeBlock(c.south(5).east(4), false);
    }

    @Test
    void aConnectionLeftAloneEndsAtItsLongestDuration() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(12000, 65, 1000);
        BlockPos b = new BlockPos(12000, 65, 1300);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(level, a.south(5).east(4), false);
        GateController from = Gates.controller(level, a);
        Gates.dial(a, Gates.address(level, b));
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        // The tick count is taken once tickUntil has seen Connected, so it may lie a few ticks
        // after the connection's own start.
        long opened = TestStart.server().server().getTickCount();

        // The wait allows the longest duration plus 400 ticks of margin.
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE, io.github.branelia.lantea.config.LanteaConfig.connectionPolicy().maxDurationTicks() + 400),
                from.state().name());
        long lasted = TestStart.server().server().getTickCount() - opened;
        // The 5-tick slack covers the late start reading: with a longest duration of 2400, any
        // lasted value of 2395 or more passes.
        assertTrue(lasted >= io.github.branelia.lantea.config.LanteaConfig.connectionPolicy().maxDurationTicks() - 5, "lasted " + lasted);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, b, Direction.SOUTH);
        level.removeBlock(a.south(5).east(4), false);
    }
}

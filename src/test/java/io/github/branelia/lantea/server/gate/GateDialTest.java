package io.github.branelia.lantea.server.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.chunk.ChunkKey;
import io.github.branelia.lantea.core.chunk.ChunkSpan;
import io.github.branelia.lantea.core.connection.ConnectionRole;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.model.GateLocation;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * J15 operator dial (typed by a player looking at the gate), J16 address refusals, J17 the gate's lifecycle, J18/J19
 * connections and their list, J20 chunk tickets.
 */
class GateDialTest {

    @Test
    void anOperatorDialOpensAConnectionThatHoldsChunksAndClosesItselfWhenIdle() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(10100, 65, 100);
        BlockPos b = new BlockPos(10100, 65, 300);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(level, a.south(5), false);
        GateController from = Gates.controller(level, a);
        GateController to = Gates.controller(level, b);

        // Typed by a player three blocks in front of the controller, looking down at it.
        FakePlayer operator = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "operator"));
        operator.moveTo(a.getX() + 0.5, a.getY(), a.getZ() + 3.5, 180.0F, 20.0F);
        String address = Gates.address(level, b);
        List<String> said = WorldsCommands.run(operator, "/lantea dial " + address);
        // Told with the six symbols dialed, the point of origin left off.
        assertEquals(List.of("lantea.command.dial.started[" + address.substring(0, address.lastIndexOf('-')) + "]"), said);
        assertTrue(from.state().isDialingOut() || from.state() == GateState.ENCODING, from.state().name());

        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        assertEquals(ConnectionRole.OUTGOING, ((GatePhase.Connected) from.phase()).role());
        assertEquals(ConnectionRole.INCOMING, ((GatePhase.Connected) to.phase()).role());
        // J19: the list shows the one connection; J20: both ends' chunks are held.
        List<String> listed = TestStart.server().command("/lantea connections");
        assertEquals(2, listed.size(), listed.toString());
        assertTrue(Gates.services().chunkTickets().heldChunks() > 0);

        // Closed from the dialing end (as a DHD's activate does), both ends go back to idle and the chunks are let go.
        from.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE && to.state() == GateState.IDLE, 400),
                from.state() + " " + to.state());
        assertEquals(0, Gates.services().chunkTickets().heldChunks());
        assertEquals(List.of("lantea.command.connections.empty"), TestStart.server().command("/lantea connections"));
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, b, Direction.SOUTH);
        level.removeBlock(a.south(5), false);
    }

    @Test
    void aGateThatGivesWayToAnIncomingDialKeepsItsChunksHeldForThatConnection() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(13000, 65, 100);
        BlockPos b = new BlockPos(13000, 65, 400);
        BlockPos c = new BlockPos(13000, 65, 700);
        for (BlockPos base : List.of(a, b, c)) {
            Gates.setDown(level, base, Direction.SOUTH, GateKind.MILKY_WAY);
        }
        Gates.poweredDhd(level, a.south(5), false);
        Gates.poweredDhd(level, b.south(5), false);
        GateController from = Gates.controller(level, a);
        GateController to = Gates.controller(level, b);

        // b is still dialing c when a dials b: b gives way, and its own claim lets its chunks go.
        Gates.dial(b, Gates.address(level, c));
        Gates.dial(a, Gates.address(level, b));
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        assertTrue(to.phase() instanceof GatePhase.Connected, to.state().name());
        // The connection still holds both ends' chunks, as any dial from a to b does.
        int radius = LanteaConfig.chunkRadiusBlocks();
        Set<ChunkKey> spans = new HashSet<>(ChunkSpan.around(location(level, a), Math.max(radius, LanteaConfig.dhdLinkRange())));
        spans.addAll(ChunkSpan.around(location(level, b), radius));
        String header = TestStart.server().command("/lantea connections").get(0);

        from.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE && to.state() == GateState.IDLE, 400),
                from.state() + " " + to.state());
        assertEquals("lantea.command.connections.header[1, " + spans.size() + "]", header);
        for (BlockPos base : List.of(a, b, c)) {
            Gates.clear(level, base, Direction.SOUTH);
        }
        level.removeBlock(a.south(5), false);
        level.removeBlock(b.south(5), false);
    }

    private static GateLocation location(ServerLevel level, BlockPos base) {
        return Gates.services().registry().byId(Gates.controller(level, base).gateId()).orElseThrow().location();
    }

    @Test
    void dialsThatLeadNowhereFailAndBadOnesAreRefused() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(10400, 65, 100);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(level, a.south(5), false);
        GateController gate = Gates.controller(level, a);

        // An address no gate holds is dialed, then fails at the last chevron and leaves no connection.
        assertEquals(List.of("lantea.command.dial.started[mw:37-36-35-34-33-32]"), Gates.dial(a, "mw:37-36-35-34-33-32"));
        assertEquals(List.of("lantea.dial.failure.source_busy"), Gates.dial(a, "mw:01-02-03-04-05-06"));
        assertTrue(Gates.tickUntil(() -> gate.state() == GateState.IDLE, 800), gate.state().name());
        assertTrue(Gates.services().connections().involving(gate.gateId()).isEmpty());
        assertTrue(Gates.dial(a, "not an address").get(0).startsWith("lantea.command.bad_address"));
        assertEquals(List.of("lantea.command.not_looking_at_gate"),
                TestStart.server().command(source -> source.withPosition(a.above(2).getCenter()), "/lantea dial mw:01-02-03-04-05-06"));
        Gates.clear(level, a, Direction.SOUTH);
        level.removeBlock(a.south(5), false);
    }
}

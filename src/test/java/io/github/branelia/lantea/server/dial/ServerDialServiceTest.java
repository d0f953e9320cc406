/*
 * Sets gates down in the live test server through the Gates helpers, asks the dialing service how
 * an address resolves from one gate to another, and removes each gate it placed when the test
 * ends. The first test puts a Milky Way gate in the overworld and a Pegasus gate in the athos
 * dimension. The second breaks one gate's ring and dials it anyway, expecting the connection to
 * land at a gate twelve blocks east of it. Each test works at its own x coordinate, apart from the
 * other sites in these tests.
 */
package io.github.branelia.lantea.server.dial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.dial.DialRoute;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** J16 address resolution: the galaxy symbol for another galaxy, and the failsafe reroute to the nearest gate. */
class ServerDialServiceTest {

    @Test
    void aGateInAnotherGalaxyIsWrittenWithItsGalaxySymbolAndNotReachedWithoutIt() {
        var server = TestStart.server().server();
        ServerLevel earth = server.overworld();
        ServerLevel athos = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", "athos")));
        BlockPos a = new BlockPos(11600, 65, 100);
        BlockPos g = new BlockPos(11600, 120, 100);
        Gates.setDown(earth, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(athos, g, Direction.SOUTH, GateKind.PEGASUS);
        ServerDialService dialing = Gates.services().dialing();
        var from = Gates.controller(earth, a).gateId();
        // there is the registry record of the Pegasus gate: written() takes its addresses from it,
        // and route() is compared against its id.
        var there = Gates.services().registry().byId(Gates.controller(athos, g).gateId()).orElseThrow();

        GateAddress written = dialing.written(there, GlyphSet.MILKY_WAY);
        // A gate in another galaxy is written with seven symbols, and index 6, the seventh, holds
        // that galaxy's symbol.
        assertEquals(7, written.symbols().size(), written.toString());
        assertEquals(14, written.symbols().get(6), "Pegasus, in Milky Way glyphs");
        assertEquals(new DialRoute.Reached(there.id(), false), dialing.route(from, written));
        // place() is the address without its galaxy symbol. Without that symbol, the route from
        // the Earth gate stops with OTHER_GALAXY instead of reaching the Pegasus gate.
        assertEquals(new DialRoute.Nowhere(DialFailure.OTHER_GALAXY), dialing.route(from, written.place()));
        Gates.clear(earth, a, Direction.SOUTH);
        Gates.clear(athos, g, Direction.SOUTH);
    }

    @Test
    void aDialToAGateThatIsGoneIsReroutedToTheNearestGateThere() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(11800, 65, 100);
        // gone and near are twelve blocks apart along x, and both are 300 blocks south of a, so
        // near is the closest remaining gate to where gone stood.
        BlockPos gone = new BlockPos(11800, 65, 400);
        BlockPos near = new BlockPos(11812, 65, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, gone, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, near, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(level, a.south(5).east(4), false);
        // The address is read before the ring is broken, while gone is still a whole gate.
        String address = Gates.address(level, gone);
        level.removeBlock(gone.above(3).west(3), false); // a ring block out: no longer assembled
        // Three ticks let the server handle the broken ring before the dial.
        TestStart.server().tick(3);
        GateController from = Gates.controller(level, a);
        GateController rescue = Gates.controller(level, near);

        // The reply echoes the address cut at its last hyphen, so an address ending -06-07 is
        // shown ending -06. The dial starts normally even though its target is broken.
        assertEquals(List.of("lantea.command.dial.started[" + address.substring(0, address.lastIndexOf('-')) + "]"), Gates.dial(a, address));
        assertTrue(Gates.tickUntil(() -> rescue.phase() instanceof GatePhase.Connected, 800), rescue.state().name());
        // The connections service flags a's connection as rerouted, which shows the dial reached
        // near in place of gone.
        assertTrue(Gates.services().connections().rerouted(((GatePhase.Connected) from.phase()).connection()));
        from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        // A hundred ticks give both ends time to close before the gates and the DHD at
        // a.south(5).east(4) are removed.
        TestStart.server().tick(100);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, gone, Direction.SOUTH);
        Gates.clear(level, near, Direction.SOUTH);
        level.removeBlock(a.south(5).east(4), false);
    }
}

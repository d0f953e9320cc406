/*
 * Tests on a running server how a dial treats blocks inside a destination gate's ring. The first
 * test sets Milky Way gates on Earth and in nox, puts dirt over the nox gate, and checks that the
 * first dial that connects clears it and marks the site as touched, so a second dial into the same
 * dirt fails as obstructed. The second test plants logs and leaves beside Sudaria's generated gate
 * and dials it by chat command from a player on Athos. It then checks that the grown blocks are
 * cut and a stripped log is kept. Each test removes the gates, DHDs and blocks it placed.
 */
package io.github.branelia.lantea.server.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;

import org.junit.jupiter.api.Test;

/**
 * J9 overgrowth: an untouched planet gate is cleared of what grew in its ring when dialed; afterwards a block obstructs it.
 * Sudaria's gate is also rid, once, of the forest grown before it.
 */
class GateOvergrowthTest {

    @Test
    void aPristinePlanetGateIsClearedOnceAndThenABlockInItsRingObstructs() {
        var server = TestStart.server().server();
        ServerLevel earth = server.overworld();
        ServerLevel nox = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("lantea", "nox")));
        BlockPos a = new BlockPos(12800, 65, 100);
        BlockPos planetGate = new BlockPos(0, 150, 0); // the column nox keeps its gate in
        Gates.setDown(earth, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(nox, planetGate, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(earth, a.south(5).east(4), false);
        // Precondition for the clearing below: the nox site must start out untouched.
        assertTrue(PlanetSites.of(nox).gateUntouched());
        // Two blocks above the gate's position is the cell the test treats as inside the ring.
        BlockPos grown = planetGate.above(2);
        // Flag 3 is Minecraft's update-neighbours plus send-to-clients, so the block is a normal
        // world change.
        nox.setBlock(grown, Blocks.DIRT.defaultBlockState(), 3);
        GateController from = Gates.controller(earth, a);
        TestStart.server().tick(200); // the capacitor fills for a dial to another world

        Gates.dial(a, Gates.address(nox, planetGate));
        // On timeout the message prints the state and the last dial failure, so the reason the
        // dial never connected shows in the report.
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state() + " " + Gates.gate(earth, a).recentFailure());
        assertTrue(nox.getBlockState(grown).isAir(), "the overgrowth is gone");
        // The site now counts as touched, and that is what makes the second dial fail instead of
        // clearing.
        assertFalse(PlanetSites.of(nox).gateUntouched());

        // Closing is requested as an event stamped with the server's current tick, and the wait
        // for IDLE lets the Earth gate dial again.
        from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, server.getTickCount()));
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE, 400));
        // The same cell is filled again, this time after the gate was touched.
        nox.setBlock(grown, Blocks.DIRT.defaultBlockState(), 3);
        TestStart.server().tick(200);
        Gates.dial(a, Gates.address(nox, planetGate));
        // The gate is already IDLE before this dial, so IDLE alone would end the wait at once; a
        // recorded failure is what shows the dial has run and ended.
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE && Gates.gate(earth, a).recentFailure() != null, 800), from.state().name());
        assertEquals(DialFailure.DESTINATION_OBSTRUCTED, Gates.gate(earth, a).recentFailure());
        assertTrue(nox.getBlockState(grown).is(Blocks.DIRT), "a touched gate keeps what was put there");

        // Cleanup undoes everything the test placed, including the DHD at the same south 5, east 4
        // offset it was put at.
        nox.setBlock(grown, Blocks.AIR.defaultBlockState(), 3);
        Gates.clear(earth, a, Direction.SOUTH);
        Gates.clear(nox, planetGate, Direction.SOUTH);
        earth.removeBlock(a.south(5).east(4), false);
    }

    @Test
    void sudariasGateIsRidOfTheLogsAndLeavesBeforeItWhenFirstReached() {
        ServerLevel sudaria = WorldsCommands.level("sudaria");
        ServerLevel athos = WorldsCommands.level("athos");
        Planet planet = PlanetLoader.current().byId("lantea:sudaria").orElseThrow();
        // The test fails here if Sudaria's planet data gives its gate no fixed column.
        Planet.Column column = planet.gate().flatMap(Planet.Gate::column).orElseThrow();
        // Shifting the column's x and z right by 4 gives chunk coordinates (x 100 gives chunk 6).
        // The first controller block entity in that chunk is taken as Sudaria's gate.
        StargateControllerBlockEntity there = sudaria.getChunk(column.x() >> 4, column.z() >> 4).getBlockEntities().values().stream()
            .filter(StargateControllerBlockEntity.class::isInstance).map(StargateControllerBlockEntity.class::cast).findFirst().orElseThrow();
        // These offsets are counted from the controller's position, so the planted blocks follow
        // the gate wherever it generated.
        BlockPos log = there.getBlockPos().offset(7, 1, 4);
        BlockPos leaves = log.above();
        BlockPos stripped = log.east();
        sudaria.setBlock(log, Blocks.OAK_LOG.defaultBlockState(), 3);
        // With PERSISTENT false the leaves are ordinary natural leaves rather than the kind a
        // player places.
        sudaria.setBlock(leaves, Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, false), 3);
        // A block that the clearing must leave in place; it is checked after the dial.
        sudaria.setBlock(stripped, Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 3);

        BlockPos home = new BlockPos(86000, 200, 80000);
        Gates.setDown(athos, home, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(athos, home.south(5).east(4), false);
        // Stone one block under the cell three south of the gate, which is where the player stands
        // below.
        athos.setBlock(home.south(3).below(), Blocks.STONE.defaultBlockState(), 3);
        GateController from = Gates.controller(athos, home);
        ServerPlayer player = TestStart.joined(86000.5, 100, 80000.5, 0);
        // Yaw 180 faces north, back toward the gate three blocks away.
        player.teleportTo(athos, home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180, 0);
        TestStart.server().tick(200); // the capacitor fills for a dial to another world
        try {
            // Standing before the gate, looking down at its controller.
            player.teleportTo(athos, home.getX() + 0.5, home.getY(), home.getZ() + 3.5, 180, 20.5F);
            // The dial goes through the client's command connection, with the address written by
            // AddressCodec from Sudaria's gate.
            Minecraft.getInstance().player.connection.sendCommand("lantea dial " + AddressCodec.format(planet.gate().orElseThrow().address()));
            assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state() + " " + Gates.gate(athos, home).recentFailure());
            assertTrue(sudaria.getBlockState(log).isAir(), "the grown log is cut");
            assertTrue(sudaria.getBlockState(leaves).isAir(), "the grown leaves are cut");
            assertTrue(sudaria.getBlockState(stripped).is(Blocks.STRIPPED_SPRUCE_LOG), "a stripped log was put there");
        } finally {
            // Closing runs even when an assertion failed, so later tests find the Athos gate idle.
            from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                    io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, athos.getServer().getTickCount()));
            // The wait's result is ignored because this is cleanup only.
            Gates.tickUntil(() -> from.state() == GateState.IDLE, 400);
            sudaria.setBlock(stripped, Blocks.AIR.defaultBlockState(), 3);
            Gates.clear(athos, home, Direction.SOUTH);
            athos.removeBlock(home.south(5).east(4), false);
            athos.removeBlock(home.south(3).below(), false);
            // Joins the player again near the world origin, away from this test's gate.
            TestStart.joined(0.5, 64, 0.5, 0);
        }
    }
}

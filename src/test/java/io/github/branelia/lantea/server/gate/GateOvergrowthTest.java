package io.github.branelia.lantea.server.gate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.dial.DialFailure;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.server.galaxy.PlanetSites;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J9 overgrowth: an untouched planet gate is cleared of what grew in its ring when dialed; afterwards a block obstructs it. */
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
        assertTrue(PlanetSites.of(nox).gateUntouched());
        BlockPos grown = planetGate.above(2);
        nox.setBlock(grown, Blocks.DIRT.defaultBlockState(), 3);
        GateController from = Gates.controller(earth, a);
        TestStart.server().tick(200); // the capacitor fills for a dial to another world

        Gates.dial(a, Gates.address(nox, planetGate));
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state() + " " + Gates.gate(earth, a).recentFailure());
        assertTrue(nox.getBlockState(grown).isAir(), "the overgrowth is gone");
        assertFalse(PlanetSites.of(nox).gateUntouched());

        from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, server.getTickCount()));
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE, 400));
        nox.setBlock(grown, Blocks.DIRT.defaultBlockState(), 3);
        TestStart.server().tick(200);
        Gates.dial(a, Gates.address(nox, planetGate));
        assertTrue(Gates.tickUntil(() -> from.state() == GateState.IDLE && Gates.gate(earth, a).recentFailure() != null, 800), from.state().name());
        assertEquals(DialFailure.DESTINATION_OBSTRUCTED, Gates.gate(earth, a).recentFailure());
        assertTrue(nox.getBlockState(grown).is(Blocks.DIRT), "a touched gate keeps what was put there");

        nox.setBlock(grown, Blocks.AIR.defaultBlockState(), 3);
        Gates.clear(earth, a, Direction.SOUTH);
        Gates.clear(nox, planetGate, Direction.SOUTH);
        earth.removeBlock(a.south(5).east(4), false);
    }
}

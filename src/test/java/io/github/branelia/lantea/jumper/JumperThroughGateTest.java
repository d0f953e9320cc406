package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J64: a jumper flown into an open gate comes out of the far gate with everyone aboard; the far gate takes none back. */
class JumperThroughGateTest {

    @Test
    void aJumperFlownIntoTheGateComesOutOfTheFarGateWithItsCrewAndIsHeldBackFromGoingInThere() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos a = new BlockPos(60100, 100, 100);
        BlockPos b = new BlockPos(60100, 100, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        GateController from = Gates.controller(level, a);
        GateController to = Gates.controller(level, b);
        Gates.poweredDhd(level, a.east(6), false);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(60100.5, 100, 130.5, 180, 0);
        level.addFreshEntity(jumper);
        // The pilot has a connection, as a player that joined; with no gene (none rolled at birth), the hull flies its course on the server.
        FakePlayer pilot = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "gatepilot"));
        pilot.moveTo(60100.5, 100, 130.5, 180, 0);
        TestStart.server().server().getPlayerList().placeNewPlayer(pilot);
        AncientGenes.setStrength(pilot, 0);
        FakePlayer rider = CraftTesting.player(60100.5, 100, 130.5, 180, 0);
        jumper.sit(pilot, PuddleJumper.PILOT);
        jumper.sit(rider, PuddleJumper.PILOT + 1);
        try {
            CraftTesting.command(pilot, "/lantea jumper dial " + Gates.address(level, b));
            assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
            Gates.tickUntil(() -> JumperDial.surgeLeft(Gates.services(), from) == 0, 400);
            assertEquals(List.of("Puddle Jumper on its way into the gate"), CraftTesting.command(pilot, "/lantea jumper fly"));
            assertTrue(jumper.onAutopilot());
            Vec3 out = Vec3.atBottomCenterOf(b);
            assertTrue(Gates.tickUntil(() -> jumper.position().distanceTo(out) < 12 && !jumper.inWormhole(), 500), jumper.position().toString());
            assertTrue(jumper.getZ() > b.getZ() + 1, "out of the far gate's front: " + jumper.position());
            assertEquals(0.0F, jumper.getYRot(), 1.0F, "facing out of the far gate");
            assertSame(jumper, pilot.getVehicle());
            assertSame(jumper, rider.getVehicle());
            assertTrue(pilot.position().distanceTo(out) < 12 && rider.position().distanceTo(out) < 12, pilot.position() + " " + rider.position());

            // The far gate only receives: flown back into it, the jumper is held on its near side and its pilot told why.
            AncientGenes.setStrength(pilot, 100);
            for (int i = 0; i < 30; i++) {
                jumper.move(MoverType.SELF, new Vec3(0, 0, -0.4));
                TestStart.server().tick(1);
            }
            assertTrue(jumper.getZ() > b.getZ() + 0.5, "held in front of the far gate: " + jumper.position());
            assertTrue(pilot.receivedMessages().stream().anyMatch(m -> m.message().getContents() instanceof TranslatableContents t
                    && t.getKey().equals("lantea.transit.one_way")), pilot.receivedMessages().toString());
        } finally {
            pilot.stopRiding();
            rider.stopRiding();
            jumper.discard();
            TestStart.server().server().getPlayerList().remove(pilot);
            rider.discard();
            from.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, Gates.services().tickCount()));
            Gates.tickUntil(() -> from.state() == GateState.IDLE && to.state() == GateState.IDLE, 400);
            Gates.clear(level, a, Direction.SOUTH);
            Gates.clear(level, b, Direction.SOUTH);
            level.removeBlock(a.east(6), false);
        }
    }
}

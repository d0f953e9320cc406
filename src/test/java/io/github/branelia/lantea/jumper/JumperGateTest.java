/*
 * Covers dialing from a puddle jumper in three ways: a dial packet handled on the server as if the
 * pilot sent it, the autopilot key pressed on the real client, and the dial and fly chat commands.
 * Each case places two south-facing Milky Way gates 300 blocks apart along z, with a powered DHD
 * six blocks east of the near gate. The jumper starts 30 or 40 blocks in front of the near gate,
 * at yaw 180, which points it back toward that gate along -z. The helpers work out the address the
 * near gate dials and the keys for it. Each case then waits on the near gate's phase and tears
 * everything down in closeAndClear.
 */
package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.client.jumper.JumperControls;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.server.gate.GateController;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J62-J63: dialing from a jumper, its dial command, and the autopilot taking it to the open gate. */
class JumperGateTest {

    /**
     * Every case calls this twice, once for each end, so both gates share the same kind and
     * facing.
     */
    private static GateController gate(ServerLevel level, BlockPos base) {
        Gates.setDown(level, base, Direction.SOUTH, GateKind.MILKY_WAY);
        return Gates.controller(level, base);
    }

    /** The far gate's address as gate {@code from} dials it. */
    private static GateAddress addressOf(GateController from, GateController to) {
        // The glyph set comes from the dialing gate's kind, so the address is written in the
        // glyphs that gate uses.
        GlyphSet glyphs = from.host().kind().glyphSet();
        // orElseThrow fails the case at once if the far gate has no registry record.
        var record = Gates.services().registry().byId(to.gateId()).orElseThrow();
        // written renders the far gate's record in those glyphs, and dialedFrom gives the form the
        // near gate dials. Both the packet and the command carry this address.
        return Gates.services().dialing().dialedFrom(from, Gates.services().dialing().written(record, glyphs));
    }

    /** The far gate's address as keys pressed: its symbols, then the point of origin. */
    private static List<Integer> keysOf(GateAddress address) {
        // The symbols are copied into a new list, so appending the point of origin leaves the
        // address itself unchanged.
        List<Integer> keys = new ArrayList<>(address.symbols());
        // The point of origin goes last and closes the sequence, for example symbols s1 to s6
        // followed by the origin glyph.
        keys.add(address.glyphSet().pointOfOrigin());
        return keys;
    }

    /** Closes the connection, waits for both gates to rest, and takes the gates and the DHD away. */
    private static void closeAndClear(ServerLevel level, GateController from, GateController to, BlockPos a, BlockPos b) {
        // The close is requested from the dialing side and stamped with the server's current tick
        // count.
        from.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        // Waits up to 400 ticks for both ends to reach IDLE. The result is not checked, so the
        // clearing below runs either way.
        Gates.tickUntil(() -> from.state() == GateState.IDLE && to.state() == GateState.IDLE, 400);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, b, Direction.SOUTH);
        // a.east(6) is where every case placed its powered DHD.
        level.removeBlock(a.east(6), false);
    }

    /**
     * The dial packet is delivered straight to its server handler through
     * NetworkRegistry.setClient, with a FakePlayer as the sender.
     */
    @Test
    void thePilotDialsTheNearestGateFromTheJumperWithItsKeys() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos a = new BlockPos(30600, 100, 100);
        BlockPos b = new BlockPos(30600, 100, 400);
        GateController from = gate(level, a);
        GateController to = gate(level, b);
        Gates.poweredDhd(level, a.east(6), false);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        // The jumper and pilot share one spot, 40.5 blocks in z in front of the near gate at z
        // 100.
        jumper.moveTo(30600.5, 100, 140.5, 180, 0);
        level.addFreshEntity(jumper);
        FakePlayer pilot = CraftTesting.player(30600.5, 100, 140.5, 180, 0);
        // Strength 100 is the value these cases give a gene-carrying pilot.
        AncientGenes.setStrength(pilot, 100);
        jumper.sit(pilot, PuddleJumper.PILOT);
        GateAddress address = addressOf(from, to);
        List<Integer> keys = keysOf(address);
        // From here on, sendToServer is handled as sent by the fake pilot.
        NetworkRegistry.setClient(() -> null, () -> pilot);
        try {
            // The packet names the jumper by its entity id and carries the glyph set id and the
            // keys, with the point of origin last.
            PacketDistributor.sendToServer(new JumperNetwork.DialC2S(jumper.getId(), address.glyphSet().id(), keys));
            // This is checked before any tick, so handling the packet must already have moved the
            // gate out of IDLE.
            assertTrue(from.state() != GateState.IDLE, from.state().name());
            // Dialing all the symbols and connecting may take up to 800 ticks.
            assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        } finally {
            // Routing is reset first, so a failed assertion cannot leave later packets attributed
            // to a discarded player.
            NetworkRegistry.setClient(() -> null, () -> null);
            pilot.stopRiding();
            jumper.discard();
            pilot.discard();
            closeAndClear(level, from, to, a, b);
        }
    }

    /**
     * Uses a joined player whose real client presses the bound autopilot key.
     */
    @Test
    void theAutopilotKeyOfAGeneCarryingPilotSetsItsClientOnCourseIntoTheOpenGate() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos a = new BlockPos(70600, 100, 100);
        BlockPos b = new BlockPos(70600, 100, 400);
        GateController from = gate(level, a);
        GateController to = gate(level, b);
        Gates.poweredDhd(level, a.east(6), false);
        // TestStart.joined gives a player with a live client, unlike the FakePlayer used in the
        // first case.
        ServerPlayer pilot = TestStart.joined(70600.5, 100, 130.5, 180);
        AncientGenes.setStrength(pilot, 100);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(70600.5, 100, 130.5, 180, 0);
        level.addFreshEntity(jumper);
        jumper.sit(pilot, PuddleJumper.PILOT);
        // The key code is read from the current binding, so the case follows a rebound key.
        int key = JumperControls.AUTOPILOT.getKey().getValue();
        try {
            GateAddress address = addressOf(from, to);
            // This is sent without the setClient override that the first case uses.
            PacketDistributor.sendToServer(new JumperNetwork.DialC2S(jumper.getId(), address.glyphSet().id(), keysOf(address)));
            assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
            // The key is pressed only after surgeLeft reaches zero. The wait's own outcome is not
            // asserted.
            Gates.tickUntil(() -> JumperDial.surgeLeft(Gates.services(), from) == 0, 400);
            // A press and then a release of the same key. The single server tick after them gives
            // the course time to reach the client.
            Minecraft.getInstance().keyPress(key, 0, InputConstants.PRESS, 0);
            Minecraft.getInstance().keyPress(key, 0, InputConstants.RELEASE, 0);
            TestStart.server().tick(1);
            // The course came to the client, which flies it; the server's hull follows up to the horizon.
            assertTrue(Minecraft.getInstance().player.getVehicle() instanceof PuddleJumper seen && seen.onAutopilot());
            // Starting at z 130.5, reaching z below 110 means the hull flew more than 20 blocks
            // toward the gate.
            assertTrue(Gates.tickUntil(() -> jumper.getZ() < 110, 400), jumper.position().toString());
        } finally {
            pilot.stopRiding();
            // Also discards any jumper within 64 blocks of the far gate's base, so a hull that
            // went through is not left behind.
            level.getEntitiesOfClass(PuddleJumper.class, new net.minecraft.world.phys.AABB(b).inflate(64)).forEach(PuddleJumper::discard);
            jumper.discard();
            closeAndClear(level, from, to, a, b);
        }
    }

    /**
     * Drives the same flow through commands issued by a nearby fake operator.
     */
    @Test
    void theDialCommandOpensTheGateAndFlySetsTheJumperOnCourseIntoIt() {
        ServerLevel level = CraftTesting.overworld();
        BlockPos a = new BlockPos(30800, 100, 100);
        BlockPos b = new BlockPos(30800, 100, 400);
        GateController from = gate(level, a);
        GateController to = gate(level, b);
        Gates.poweredDhd(level, a.east(6), false);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(30800.5, 100, 130.5, 180, 0);
        level.addFreshEntity(jumper);
        // The operator stands six blocks east of the jumper, at yaw 0.
        FakePlayer operator = CraftTesting.player(30806.5, 100, 130.5, 0, 0);
        try {
            // AddressCodec.format turns the derived address into the command's text form.
            List<String> said = CraftTesting.command(operator, "/lantea jumper dial " + AddressCodec.format(addressOf(from, to)));
            // The dial command must answer with exactly one line.
            assertEquals(1, said.size());
            assertTrue(said.get(0).startsWith("The jumper dials"), said.toString());
            assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
            // Once the kawoosh has settled the autopilot flies it in.
            Gates.tickUntil(() -> JumperDial.surgeLeft(Gates.services(), from) == 0, 400);
            // The fly command must answer with exactly this single message.
            assertEquals(List.of("Puddle Jumper on its way into the gate"), CraftTesting.command(operator, "/lantea jumper fly"));
            assertTrue(jumper.onAutopilot());
            // The course flies it up to the horizon (going through is JumperThroughGateTest's).
            assertTrue(Gates.tickUntil(() -> jumper.getZ() < 110, 400), jumper.position().toString());
            // getY plus hullMiddle is the height of the hull's middle. With the gate base at y
            // 100, 103.5 is 3.5 above it, checked within 0.05.
            assertEquals(103.5, jumper.getY() + jumper.hullMiddle(), 0.05, "lined up on the horizon's middle");
        } finally {
            // The cleanup here matches the second case, since the course may carry the hull near
            // the far gate.
            level.getEntitiesOfClass(PuddleJumper.class, new net.minecraft.world.phys.AABB(b).inflate(64)).forEach(PuddleJumper::discard);
            jumper.discard();
            operator.discard();
            closeAndClear(level, from, to, a, b);
        }
    }
}

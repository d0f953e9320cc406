/*
 * Follows a traveller from Earth to Heliopolis and back. The test dials Heliopolis from a powered
 * Earth gate, walks the traveller through, and checks that he lands on the fortress floor within
 * its radius. walk then moves him cell by cell down to the chamber's dais and back up to the DHD,
 * where he must be told that it is damaged. Once the Earth end has shut, each symbol of Earth's
 * address is pressed on the fortress DHD by packet, and both gates must connect. The finally block
 * closes the fortress gate, strips gate address pieces and removes the Earth gate and DHD.
 */
package io.github.branelia.lantea.server.heliopolis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.connection.CloseReason;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.core.heliopolis.Chamber;
import io.github.branelia.lantea.core.heliopolis.FortressLayout;
import io.github.branelia.lantea.core.id.AddressCodec;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.state.GateEvent;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.network.packet.DhdActionC2S;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.galaxy.PlanetLoader;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/**
 * J101: a traveller who comes through the gate to Heliopolis stands on the fortress's floor, walks to its DHD and to the
 * chamber's dais, is told of the damaged DHD and dials home through it.
 */
class HeliopolisDialHomeTest {

    /**
     * Lists what the player was told in order, using the key for a translatable message and the
     * plain text for any other.
     */
    private static List<String> told(ServerPlayer player) {
        return player.receivedMessages().stream()
                .map(m -> m.message().getContents() instanceof TranslatableContents t ? t.getKey() : m.message().getString()).toList();
    }

    /**
     * True when the block has no collision shape, so a body can stand in that cell.
     */
    private static boolean clear(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** Walks the traveller a cell a tick along one axis to x, z, each step onto a floor at most a block up or down. */
    private static BlockPos walk(ServerPlayer traveller, BlockPos feet, int x, int z) {
        ServerLevel level = traveller.serverLevel();
        while (feet.getX() != x || feet.getZ() != z) {
            BlockPos from = feet;
            feet = null;
            // Levels are tried in order: same height, one up, then one down. The feet == null test
            // keeps the first that fits.
            for (int dy : new int[] {0, 1, -1}) {
                // signum gives -1, 0 or 1 on each axis; from x 10 toward x 7 each step is -1.
                // Callers change one axis per call, so walks run straight.
                BlockPos next = from.offset(Integer.signum(x - from.getX()), dy, Integer.signum(z - from.getZ()));
                // A cell fits when it and the cell above are free for the body and the cell below
                // is solid.
                if (feet == null && clear(level, next) && clear(level, next.above()) && !clear(level, next.below())) feet = next;
            }
            assertNotNull(feet, "no floor to walk on past " + from);
            standAt(traveller, feet);
            // One tick per step lets the server react to him at each cell.
            TestStart.server().tick(1);
        }
        return feet;
    }

    /** Puts the traveller on his feet there, at rest (the stand-in has no gravity or ground to stop him). */
    private static void standAt(ServerPlayer traveller, BlockPos feet) {
        traveller.teleportTo(traveller.serverLevel(), feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, traveller.getYRot(), 0);
        traveller.setDeltaMovement(Vec3.ZERO);
        // Sends the zeroed motion to his client, so it rests there too.
        traveller.connection.send(new ClientboundSetEntityMotionPacket(traveller));
    }

    @Test
    void aTravellerLandsOnTheFortressFloorWalksToTheDhdAndTheDaisAndDialsHome() {
        ServerLevel earth = TestStart.server().server().overworld();
        ServerLevel heliopolis = WorldsCommands.level("heliopolis");
        BlockPos home = new BlockPos(90500, 65, 80500);
        Gates.setDown(earth, home, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(earth, home.south(5).east(4), false);
        GateController earthGate = Gates.controller(earth, home);
        TestStart.server().tick(200); // the capacitor fills for a dial to another world
        Planet planet = PlanetLoader.current().byId("lantea:heliopolis").orElseThrow();
        Gates.dial(home, AddressCodec.format(planet.gate().orElseThrow().address()));
        assertTrue(Gates.tickUntil(() -> earthGate.phase() instanceof GatePhase.Connected, 800), earthGate.state().name());
        TestStart.server().tick(60); // the kawoosh is over
        // Joined two blocks south of the gate, facing north into it.
        ServerPlayer traveller = TestStart.joined(home.getX() + 0.5, home.getY() + 1, home.getZ() + 2.0, 180);
        GateController fortressGate = null;
        try {
            Gates.walkThrough(traveller, home, true);
            // Waits until he is in Heliopolis and below the top of its build height.
            assertTrue(Gates.tickUntil(() -> traveller.level() == heliopolis && traveller.getY() < heliopolis.getMaxBuildHeight(), 400),
                    traveller.level().dimension() + " " + traveller.position());

            // Out of the fortress's gate and onto its floor, round the fortress's origin.
            BlockPos origin = new BlockPos(FortressLayout.ORIGIN.x(), FortressLayout.ORIGIN.y(), FortressLayout.ORIGIN.z());
            BlockPos feet = traveller.blockPosition();
            while (clear(heliopolis, feet.below()) && feet.getY() > heliopolis.getMinBuildHeight()) feet = feet.below();
            assertEquals(FortressLayout.FLOOR_Y + 1, feet.getY(), "landed at " + traveller.position());
            assertTrue(Math.hypot(feet.getX() - origin.getX(), feet.getZ() - origin.getZ()) <= FortressLayout.FLOOR_RADIUS);
            standAt(traveller, feet);

            // Down the way to the chamber's dais, and back up to the DHD.
            BlockPos dais = origin.offset(Chamber.device().x(), Chamber.device().y(), Chamber.device().z());
            BlockPos dhd = origin.offset(FortressLayout.DHD.x(), FortressLayout.DHD.y(), FortressLayout.DHD.z());
            // The route goes along z to the dais's row, along x to four short of the dais, then
            // along x to the DHD's column and along z to the cell just north of the DHD.
            feet = walk(traveller, feet, feet.getX(), dais.getZ());
            feet = walk(traveller, feet, dais.getX() - 4, dais.getZ());
            assertEquals(dais.getY(), feet.getY(), "on the chamber's floor by its dais");
            feet = walk(traveller, feet, dhd.getX(), dais.getZ());
            feet = walk(traveller, feet, dhd.getX(), dhd.getZ() - 1);
            assertEquals(dhd.getY(), feet.getY());
            assertTrue(told(traveller).contains("lantea.heliopolis.dhd.damaged"), told(traveller).toString());

            // The far end shuts once the traveller is through; then its DHD dials home.
            assertTrue(Gates.tickUntil(() -> earthGate.state() == GateState.IDLE, 8 * 20 + 300), earthGate.state().name());
            fortressGate = Gates.controller(heliopolis, origin.offset(FortressLayout.GATE.x(), FortressLayout.GATE.y(), FortressLayout.GATE.z()));
            var record = Gates.services().registry().byId(earthGate.gateId()).orElseThrow();
            // Earth's address written in Milky Way glyphs, pressed one symbol per tick.
            for (int symbol : Gates.services().dialing().written(record, GlyphSet.MILKY_WAY).symbols()) {
                PacketDistributor.sendToServer(DhdActionC2S.press(dhd, symbol));
                TestStart.server().tick(1);
            }
            // The point of origin ends the address before ACTIVATE starts the dial.
            PacketDistributor.sendToServer(DhdActionC2S.press(dhd, GlyphSet.MILKY_WAY.pointOfOrigin()));
            TestStart.server().tick(1);
            PacketDistributor.sendToServer(DhdActionC2S.of(dhd, DhdActionC2S.Action.ACTIVATE));
            // An effectively final copy for the lambda.
            GateController dialling = fortressGate;
            assertTrue(Gates.tickUntil(() -> dialling.phase() instanceof GatePhase.Connected, 800),
                    dialling.state() + " " + told(traveller));
            assertTrue(earthGate.phase() instanceof GatePhase.Connected, "home answers");
        } finally {
            // Closes the fortress gate only if it got as far as connecting.
            if (fortressGate != null && fortressGate.phase() instanceof GatePhase.Connected) {
                fortressGate.apply(new GateEvent.CloseRequested(CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
            }
            GateController shutting = fortressGate;
            // A null controller ends the wait at once, for a failure before the fortress gate was
            // found.
            Gates.tickUntil(() -> shutting == null || shutting.state() == GateState.IDLE, 400);
            // Removes any gate address pieces from his inventory so later tests do not start with
            // them.
            traveller.getInventory().items.replaceAll(stack -> stack.is(LanteaItems.GATE_ADDRESS_PIECE.get()) ? ItemStack.EMPTY : stack);
            // Joins him again eight blocks south of the Earth gate, facing south away from it.
            TestStart.joined(home.getX() + 0.5, home.getY(), home.getZ() + 8.5, 0);
            Gates.clear(earth, home, Direction.SOUTH);
            earth.removeBlock(home.south(5).east(4), false);
        }
    }
}

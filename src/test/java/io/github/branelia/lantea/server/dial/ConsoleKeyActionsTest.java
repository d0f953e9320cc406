/*
 * Runs an Atlantis console through its keys in one test. REDIAL without a memory crystal only
 * reports no_memory. Once a crystal sits in auxiliary slot 0 and a typed dial connects, the memory
 * logs the connection, STOP closes it, REDIAL dials again and STOP aborts that dial, leaving no
 * connection from the gate. The second part sets down a console without a master crystal, has the
 * joined client right-click it, and reads the key of the action-bar message.
 */
package io.github.branelia.lantea.server.dial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.core.console.ConsoleKeys;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gate.GateController;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J12 the Atlantis console's keys: redial from its memory, stop a connection or a dial under way; used without a master crystal. */
class ConsoleKeyActionsTest {

    @Test
    void redialNeedsTheMemoryCrystalAndDialsTheLastGateAgainWhichStopEnds() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos p = new BlockPos(12600, 65, 100);
        BlockPos a = new BlockPos(12600, 65, 400);
        Gates.setDown(level, p, Direction.SOUTH, GateKind.PEGASUS);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        // The console stands 5 south and 4 east of the Pegasus gate p, and the fake player is
        // placed near it.
        BlockPos at = p.south(5).east(4);
        DhdBlockEntity console = Gates.powered(level, at, LanteaBlocks.ATLANTIS_CONSOLE.get());
        FakePlayer player = DhdDialTest.player(level, at, "operator");
        TestStart.server().tick(40); // the gate's capacitor fills from the console's power crystal
        var services = Gates.services();
        GateController gate = Gates.controller(level, p);

        // This REDIAL comes before any memory crystal is in the console.
        ConsoleKeyActions.press(services, player, console, ConsoleKeys.Key.REDIAL);
        assertTrue(DhdDialTest.keys(player).contains("lantea.console.no_memory"), DhdDialTest.keys(player).toString());
        console.auxiliarySlots().setStackInSlot(0, new ItemStack(LanteaItems.DHD_MEMORY_CRYSTAL.get()));

        var target = services.registry().byId(Gates.controller(level, a).gateId()).orElseThrow();
        // Within its own galaxy the console dials the gate's place in its own glyphs.
        var typed = services.dialing().written(target, GlyphSet.PEGASUS).place();
        // Only the place part of the address is typed, symbol by symbol, followed by the point of
        // origin. The dial is then activated one tick later.
        for (int symbol : typed.symbols()) {
                services.dhd().press(player, console, symbol);
        }
        services.dhd().press(player, console, GlyphSet.PEGASUS.pointOfOrigin());
        TestStart.server().tick(1);
        services.dhd().activate(player, console);
        assertTrue(Gates.tickUntil(() -> gate.phase() instanceof GatePhase.Connected, 800), gate.state().name() + DhdDialTest.keys(player));
        // REDIAL later dials from this log, so an empty log would leave it nothing to dial.
        assertFalse(console.connectionLog().entries().isEmpty(), "the memory remembers the connection");
        TestStart.server().tick(1);
        ConsoleKeyActions.press(services, player, console, ConsoleKeys.Key.STOP);
        assertTrue(Gates.tickUntil(() -> gate.state() == GateState.IDLE, 400), gate.state().name());

        TestStart.server().tick(1);
        // After 30 ticks the gate must still be dialing out and not yet connected, so the STOP
        // that follows tests aborting a dial under way.
        ConsoleKeyActions.press(services, player, console, ConsoleKeys.Key.REDIAL);
        TestStart.server().tick(30);
        assertTrue(gate.state().isDialingOut(), gate.state().name());
        ConsoleKeyActions.press(services, player, console, ConsoleKeys.Key.STOP);
        assertTrue(Gates.tickUntil(() -> gate.state() == GateState.IDLE, 400), gate.state().name());
        // Zero connections from the gate confirms that the aborted dial left nothing behind.
        assertEquals(0, services.connections().all().stream().filter(c -> c.source().equals(gate.gateId())).count());

        // player() added the fake player to the server's list, so it is removed here.
        level.getServer().getPlayerList().remove(player);
        Gates.clear(level, p, Direction.SOUTH);
        Gates.clear(level, a, Direction.SOUTH);
        level.removeBlock(at, false);

        // A console set down without a master crystal, used by the joined player, says so on his client's action bar.
        level.setBlock(at, LanteaBlocks.ATLANTIS_CONSOLE.get().defaultBlockState(), 3);
        TestStart.ground(level, at.getX() + 0.5, at.getY(), at.getZ() - 2.5);
        TestStart.joined(at.getX() + 0.5, at.getY(), at.getZ() - 2.5, 0);
        // Button 1 is a right click, aimed 0.9 up into the console's block.
        TestStart.click(Vec3.atLowerCornerOf(at).add(0.5, 0.9, 0.5), 1);
        Component shown = Minecraft.getInstance().gui.getOverlayMessage();
        // A null overlay is compared as null and fails; otherwise the contents are cast to
        // TranslatableContents to read the key.
        assertEquals("lantea.dhd.no_master", shown == null ? null : ((TranslatableContents) shown.getContents()).getKey());
        level.removeBlock(at, false);
    }
}

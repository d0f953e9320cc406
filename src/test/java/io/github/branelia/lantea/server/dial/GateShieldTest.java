/*
 * Raises the shield of a Pegasus gate from an Atlantis console and checks what it does. Without a
 * shield crystal, raising fails with a message. With one, the shield goes up, a traveller sent
 * through the Milky Way gate that dials it dies, and the crystal's strength drops. Removing the
 * console lets the shield fall within ShieldHold.WAIT_TICKS plus 60 ticks. At the end the wormhole
 * is closed and the players, gates and DHD are removed.
 */
package io.github.branelia.lantea.server.dial;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J26 the Pegasus shield: raised from a console holding a shield crystal, it stops arrivals and wears the crystal. */
class GateShieldTest {

    @Test
    void aConsoleWithAShieldCrystalRaisesAShieldThatStopsArrivalsAndFallsWithoutTheConsole() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(11400, 65, 100);
        BlockPos p = new BlockPos(11400, 65, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, p, Direction.SOUTH, GateKind.PEGASUS);
        // Only the dialing gate a gets a powered DHD, 5 south and 4 east of it; p is run by the
        // console.
        Gates.poweredDhd(level, a.south(5).east(4), false);
        BlockPos consoleAt = p.south(5).east(4);
        DhdBlockEntity console = Gates.powered(level, consoleAt, LanteaBlocks.ATLANTIS_CONSOLE.get());
        StargateControllerBlockEntity gate = Gates.gate(level, p);
        // The keeper who works the shield is placed 1.5 blocks south of the console.
        FakePlayer keeper = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "keeper"));
        keeper.moveTo(consoleAt.getX() + 0.5, consoleAt.getY(), consoleAt.getZ() + 1.5);
        level.getServer().getPlayerList().placeNewPlayer(keeper);
        TestStart.server().tick(40); // the gate's capacitor fills from the console's power crystal
        DhdService service = Gates.services().dhd();

        // The first raise comes before any shield crystal is in the console.
        service.setShield(keeper, console, true);
        assertFalse(gate.shieldUp(), "no shield crystal");
        assertTrue(DhdDialTest.keys(keeper).contains("lantea.dhd.shield.no_crystal"), DhdDialTest.keys(keeper).toString());
        console.shieldCrystalSlot().setStackInSlot(0, new ItemStack(LanteaItems.DHD_SHIELD_CRYSTAL.get()));
        // The strength is taken before the hit so that the wear can be measured against it.
        int strength = DhdCrystalItem.strength(console.shieldCrystal().orElseThrow());
        TestStart.server().tick(1);
        service.setShield(keeper, console, true);
        assertTrue(gate.shieldUp());

        GateController from = Gates.controller(level, a);
        Gates.dial(a, Gates.address(level, p));
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        TestStart.server().tick(60);
        FakePlayer traveller = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "traveller"));
        // The traveller starts 2 blocks south of gate a and 2 blocks up, then walks through it
        // while the wormhole is open.
        traveller.moveTo(a.getX() + 0.5, a.getY() + 2, a.getZ() + 2.0);
        level.getServer().getPlayerList().placeNewPlayer(traveller);
        Gates.walkThrough(traveller, a, true);
        // Death within 400 ticks is the sign that he struck the shield; his position is the
        // failure message.
        assertTrue(Gates.tickUntil(() -> !traveller.isAlive(), 400), "struck the shield: " + traveller.position());
        assertTrue(DhdCrystalItem.strength(console.shieldCrystal().orElseThrow()) < strength, "the hit wears the crystal");

        // With its console gone, the shield falls once the grace period is over.
        level.removeBlock(consoleAt, false);
        // The bound is the console's grace period plus 60 ticks of margin.
        assertTrue(Gates.tickUntil(() -> !gate.shieldUp(), (int) ShieldHold.WAIT_TICKS + 60));

        level.getServer().getPlayerList().remove(keeper);
        level.getServer().getPlayerList().remove(traveller);
        // Closing from the dialing side ends the wormhole, and 100 ticks pass before the gates are
        // cleared.
        from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        TestStart.server().tick(100);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, p, Direction.SOUTH);
        level.removeBlock(a.south(5).east(4), false);
    }
}

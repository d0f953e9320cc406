/*
 * Builds two Milky Way gates 300 blocks apart with a powered DHD by gate a, then fits gate b's
 * controller through item uses by a fitter standing in front of it. An iris is refused until a
 * power coupler is fitted; then a titanium iris goes on and a command shuts it. Gate a dials b,
 * and a traveller walking through a must die on the shut iris. Sneaking empty-handed uses then
 * take off the iris and then the coupler, returning both to his inventory. The connection is
 * closed and both gates and the DHD are cleared at the end.
 */
package io.github.branelia.lantea.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.core.iris.IrisMetal;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J25 the power coupler and J24 the iris: fitted on the controller, shut by command, fatal to arrivals, taken off. */
class IrisItemTest {

    /**
     * Each message becomes its translation key, or its plain text when it is not translatable, so
     * checks can test with contains and print the whole list on failure.
     */
    static List<String> keys(Player player) {
        return player.receivedMessages().stream()
                .map(m -> m.message().getContents() instanceof TranslatableContents t ? t.getKey() : m.message().getString())
                .toList();
    }

    /**
     * Puts the stack in the main hand and uses it on the centre of the base block, as if hitting
     * its south face.
     */
    static void use(FakePlayer player, ServerLevel level, BlockPos base, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(base.getCenter(), Direction.SOUTH, base, false));
    }

    @Test
    void anIrisNeedsACouplerAndOnceShutKillsWhatComesThrough() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(11200, 65, 100);
        BlockPos b = new BlockPos(11200, 65, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.poweredDhd(level, a.south(5).east(4), false);
        StargateControllerBlockEntity gate = Gates.gate(level, b);
        FakePlayer fitter = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "fitter"));
        // Three blocks south of b, yaw 180 faces north toward the gate and pitch 20 tilts the view
        // downward.
        fitter.moveTo(b.getX() + 0.5, b.getY(), b.getZ() + 3.5, 180.0F, 20.0F);
        level.getServer().getPlayerList().placeNewPlayer(fitter);

        // Without a coupler the iris is refused: none is fitted and the no_coupler key is sent.
        use(fitter, level, b, new ItemStack(LanteaItems.TITANIUM_IRIS.get()));
        assertNull(gate.iris());
        assertTrue(keys(fitter).contains("lantea.gate.iris.no_coupler"), keys(fitter).toString());
        use(fitter, level, b, new ItemStack(LanteaItems.STARGATE_POWER_COUPLER.get()));
        assertTrue(gate.hasPowerCoupler());
        // The single coupler is consumed, leaving the hand empty.
        assertTrue(fitter.getMainHandItem().isEmpty(), "the coupler is used up");
        use(fitter, level, b, new ItemStack(LanteaItems.TITANIUM_IRIS.get()));
        assertEquals(IrisMetal.TITANIUM, gate.iris());

        // Typed by the fitter, who looks down at the controller.
        WorldsCommands.run(fitter, "/lantea iris close");
        assertTrue(gate.irisShut());
        // The iris block fills the spot three blocks above the base.
        assertTrue(level.getBlockState(b.above(3)).is(LanteaBlocks.GATE_IRIS.get()), "the iris closes over the opening");

        GateController from = Gates.controller(level, a);
        Gates.dial(a, Gates.address(level, b));
        // Waits up to 800 ticks for the dialling gate to reach Connected, and reports its state
        // name if it does not.
        assertTrue(Gates.tickUntil(() -> from.phase() instanceof GatePhase.Connected, 800), from.state().name());
        TestStart.server().tick(60);
        FakePlayer traveller = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "traveller"));
        // Two blocks up and two south of gate a, in front of its opening.
        traveller.moveTo(a.getX() + 0.5, a.getY() + 2, a.getZ() + 2.0);
        level.getServer().getPlayerList().placeNewPlayer(traveller);
        Gates.walkThrough(traveller, a, true);
        // Up to 400 ticks for the traveller to die, with his last position in the failure message.
        assertTrue(Gates.tickUntil(() -> !traveller.isAlive(), 400), "struck the shut iris: " + traveller.position());

        // Sneaking with an empty hand takes the iris off, then the coupler.
        fitter.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        fitter.setShiftKeyDown(true);
        // The first sneaking empty-handed use removes the iris and opens it.
        use(fitter, level, b, ItemStack.EMPTY);
        assertNull(gate.iris());
        assertFalse(gate.irisShut());
        assertTrue(fitter.getInventory().contains(s -> s.is(LanteaItems.TITANIUM_IRIS.get())));
        // use() puts EMPTY into the selected slot, so the selection moves to slot 1 first; an iris
        // returned into slot 0 would otherwise be wiped.
        fitter.getInventory().selected = 1;
        use(fitter, level, b, ItemStack.EMPTY);
        assertFalse(gate.hasPowerCoupler());
        assertTrue(fitter.getInventory().contains(s -> s.is(LanteaItems.STARGATE_POWER_COUPLER.get())));

        level.getServer().getPlayerList().remove(fitter);
        level.getServer().getPlayerList().remove(traveller);
        // Closes the connection from the dialling side with the current server tick, then 100
        // ticks run before any blocks are cleared.
        from.apply(new io.github.branelia.lantea.core.state.GateEvent.CloseRequested(
                io.github.branelia.lantea.core.connection.CloseReason.REQUESTED, TestStart.server().server().getTickCount()));
        TestStart.server().tick(100);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, b, Direction.SOUTH);
        // Removes the DHD set down by gate a.
        level.removeBlock(a.south(5).east(4), false);
    }
}

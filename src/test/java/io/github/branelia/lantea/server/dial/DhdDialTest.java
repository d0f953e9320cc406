package io.github.branelia.lantea.server.dial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.client.screen.DhdPowerScreen;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.menu.DhdPowerMenu;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J10 dialing from a DHD (its service, as the screen's actions reach it), J13 typed-address guidance, J14 the DHD's crystals. */
class DhdDialTest {

    public static List<String> keys(Player player) {
        return player.receivedMessages().stream()
                .map(m -> m.message().getContents() instanceof TranslatableContents t ? t.getKey() : m.message().getString())
                .toList();
    }

    public static FakePlayer player(ServerLevel level, BlockPos near, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.moveTo(near.getX() + 0.5, near.getY(), near.getZ() + 2.5);
        level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    @Test
    void theAddressTheOriginAndActivateDialTheNearestGateAndActivateAgainClosesIt() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(10800, 65, 100);
        BlockPos b = new BlockPos(10800, 65, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        DhdBlockEntity dhd = Gates.poweredDhd(level, a.south(6), false);
        FakePlayer player = player(level, a.south(6), "dialer");
        DhdService service = Gates.services().dhd();
        GateController gate = Gates.controller(level, a);
        var target = Gates.services().registry().byId(Gates.controller(level, b).gateId()).orElseThrow();

        TestStart.server().tick(40); // the gate's capacitor fills from the DHD's power crystal
        for (int symbol : Gates.services().dialing().written(target, GlyphSet.MILKY_WAY).symbols()) {
            service.press(player, dhd, symbol);
        }
        assertEquals(GateState.ENCODING, gate.state(), keys(player).toString());
        service.press(player, dhd, GlyphSet.MILKY_WAY.pointOfOrigin());
        TestStart.server().tick(1);
        service.activate(player, dhd);
        assertTrue(keys(player).contains("lantea.command.dial.started"), keys(player).toString());
        assertTrue(Gates.tickUntil(() -> gate.phase() instanceof GatePhase.Connected, 800), gate.state().name());

        TestStart.server().tick(1);
        service.activate(player, dhd);
        assertTrue(keys(player).contains("lantea.command.close.done"), keys(player).toString());
        assertTrue(Gates.tickUntil(() -> gate.state() == GateState.IDLE, 400), gate.state().name());

        // Without its master crystal the DHD answers nobody.
        dhd.masterSlot().setStackInSlot(0, ItemStack.EMPTY);
        service.press(player, dhd, 1);
        assertTrue(keys(player).contains("lantea.dhd.no_master"), keys(player).toString());
        assertEquals(GateState.IDLE, gate.state());
        level.getServer().getPlayerList().remove(player);
        Gates.clear(level, a, Direction.SOUTH);
        Gates.clear(level, b, Direction.SOUTH);
        level.removeBlock(a.south(6), false);
    }

    @Test
    void theCrystalCommandChargesTheHeldPowerCrystalOnly() {
        ServerLevel level = TestStart.server().server().overworld();
        FakePlayer player = player(level, new BlockPos(10800, 65, 800), "charger");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DHD_POWER_CRYSTAL.get()));

        TestStart.server().command(source -> source.withEntity(player).withPosition(player.position()), "/lantea crystal charge 40");
        assertEquals(PowerCrystal.ofPercent(40), DhdCrystalItem.charge(player.getMainHandItem()));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DHD_MASTER_CRYSTAL.get()));
        List<String> said = TestStart.server().command(source -> source.withEntity(player), "/lantea crystal charge 40");
        assertEquals(List.of("lantea.command.crystal.not_holding"), said);
        assertTrue(DhdCrystalItem.is(player.getMainHandItem(), DhdCrystal.MASTER));
        level.getServer().getPlayerList().remove(player);
    }

    @Test
    void aDhdUsedFromBehindOpensItsPowerMenuAndItsScreenOnThePlayersClient() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos at = new BlockPos(70800, 65, 100);
        Gates.poweredDhd(level, at, false);
        // Facing north, the DHD's back is to the south.
        ServerPlayer player = TestStart.joined(at.getX() + 0.5, at.getY(), at.getZ() + 2.5, 180);
        try {
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.SOUTH, at, false));
            assertInstanceOf(DhdPowerMenu.class, player.containerMenu);
            DhdPowerScreen screen = assertInstanceOf(DhdPowerScreen.class, Minecraft.getInstance().screen);
            assertEquals(player.containerMenu.containerId, screen.getMenu().containerId);
        } finally {
            player.closeContainer();
            level.removeBlock(at, false);
        }
    }

    @Test
    void anAddressTypedInOtherGlyphsIsTranslatedIntoTheDhdsOwnOrNotAtAll() throws Exception {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos b = new BlockPos(10800, 65, 1000);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        DhdBlockEntity dhd = Gates.poweredDhd(level, b.south(6), false);
        FakePlayer player = player(level, b.south(6), "typist");
        var record = Gates.services().registry().byId(Gates.controller(level, b).gateId()).orElseThrow();
        var pegasusWritten = record.address(GlyphSet.PEGASUS).orElseThrow();

        assertEquals(java.util.Optional.of(Gates.services().dialing().written(record, GlyphSet.MILKY_WAY).place()),
                Gates.services().dhd().translate(player, dhd, pegasusWritten));
        assertEquals(java.util.Optional.empty(), Gates.services().dhd().translate(player, dhd,
                io.github.branelia.lantea.core.id.AddressCodec.parse("pg:35-34-33-32-31-30")));
        level.getServer().getPlayerList().remove(player);
        Gates.clear(level, b, Direction.SOUTH);
        level.removeBlock(b.south(6), false);
    }

    @Test
    void aDhdHoldingASecurityCrystalAnswersOnlyThePlayersOnItsList() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(10800, 65, 1300);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        DhdBlockEntity dhd = Gates.poweredDhd(level, a.south(6), false);
        FakePlayer owner = player(level, a.south(6), "owner");
        FakePlayer stranger = player(level, a.south(6), "stranger");
        ItemStack crystal = new ItemStack(LanteaItems.DHD_SECURITY_CRYSTAL.get());
        DhdCrystalItem.setSecurity(crystal, io.github.branelia.lantea.core.dial.DhdSecurity.empty()
                .sealedBy(new io.github.branelia.lantea.core.dial.DhdSecurity.Member(java.util.Optional.of(owner.getUUID()), "owner")));
        dhd.auxiliarySlots().setStackInSlot(0, crystal);
        TestStart.server().tick(40);
        GateController gate = Gates.controller(level, a);

        Gates.services().dhd().press(stranger, dhd, 5);
        assertTrue(keys(stranger).contains("lantea.dhd.security.denied"), keys(stranger).toString());
        assertEquals(GateState.IDLE, gate.state());
        Gates.services().dhd().press(owner, dhd, 5);
        assertEquals(GateState.ENCODING, gate.state(), keys(owner).toString());

        Gates.services().dhd().clear(owner, dhd);
        TestStart.server().tick(100);
        level.getServer().getPlayerList().remove(owner);
        level.getServer().getPlayerList().remove(stranger);
        Gates.clear(level, a, Direction.SOUTH);
        level.removeBlock(a.south(6), false);
    }
}

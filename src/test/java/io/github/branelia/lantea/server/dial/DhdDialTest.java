/*
 * Tests of dialing through a DHD, with two static helpers that the package's other tests also
 * call. keys turns a player's messages into translation keys, and player places a named FakePlayer
 * near a spot. The tests cover clicking the DHD screen's keys at their drawn positions and hearing
 * the sounds, immersive in-world key presses, the crystal charge command, the power menu opened
 * from behind, address translation between glyph sets, and a security crystal's list. Each test
 * uses its own coordinates, and client screen, sound and config changes are undone in finally
 * blocks.
 */
package io.github.branelia.lantea.server.dial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.block.DhdBlock;
import io.github.branelia.lantea.blockentity.DhdBlockEntity;
import io.github.branelia.lantea.client.screen.DhdPowerScreen;
import io.github.branelia.lantea.client.screen.DhdScreen;
import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.core.dhd.DhdKeys;
import io.github.branelia.lantea.core.dial.DhdCrystal;
import io.github.branelia.lantea.core.dial.DhdLayout;
import io.github.branelia.lantea.core.energy.PowerCrystal;
import io.github.branelia.lantea.core.id.GlyphSet;
import io.github.branelia.lantea.core.state.GatePhase;
import io.github.branelia.lantea.core.state.GateState;
import io.github.branelia.lantea.core.structure.GateKind;
import io.github.branelia.lantea.item.DhdCrystalItem;
import io.github.branelia.lantea.menu.DhdPowerMenu;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.registry.LanteaSounds;
import io.github.branelia.lantea.server.gate.GateController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J10 dialing from a DHD's screen, J11 its keys pressed in the world, J13 typed-address guidance, J14 the DHD's crystals, J112 the sounds of the DHD and the gate on the client. */
class DhdDialTest {

    /**
     * Translatable messages map to their key and any other message to its plain string, so the
     * asserts compare keys and not translated text.
     */
    public static List<String> keys(Player player) {
        return player.receivedMessages().stream()
                .map(m -> m.message().getContents() instanceof TranslatableContents t ? t.getKey() : m.message().getString())
                .toList();
    }

    /**
     * Each call makes a distinct player with a random UUID, centred on the block and 2.5 blocks
     * south of near. placeNewPlayer adds him to the server's player list, so callers must remove
     * him.
     */
    public static FakePlayer player(ServerLevel level, BlockPos near, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.moveTo(near.getX() + 0.5, near.getY(), near.getZ() + 2.5);
        level.getServer().getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** The messages the player got since he had this many. */
    private static List<String> since(Player player, int had) {
        // had is a count taken from an earlier keys call; if it exceeds the current size, subList
        // throws.
        List<String> all = keys(player);
        return all.subList(had, all.size());
    }

    /** A left click on the screen's key of this symbol ({@link DhdLayout#DOME} the dome), where the screen lays it out. */
    private static void clickKey(DhdScreen screen, int symbol) throws ReflectiveOperationException {
        // The screen's console origin and size are private int fields, so they are read by
        // reflection, in this order: x, y, size.
        double[] console = new double[3];
        String[] names = {"consoleX", "consoleY", "consoleSize"};
        for (int i = 0; i < 3; i++) {
            var field = DhdScreen.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            console[i] = field.getInt(screen);
        }
        // The Milky Way layout is always used, so this helper fits only a Milky Way DHD's screen.
        DhdLayout layout = DhdLayout.MILKY_WAY;
        // The dome gets angle 0 and radius 0, which lands the click on the layout's centre.
        double angle = symbol == DhdLayout.DOME ? 0 : layout.angle(symbol), radius = symbol == DhdLayout.DOME ? 0 : layout.radius(symbol);
        // The scale maps layout units to screen units: if consoleSize were 200 and SIZE 100, each
        // unit would span 2.
        double scale = console[2] / DhdLayout.SIZE;
        // The key's polar position about CENTRE is turned into x and y, then scaled and shifted by
        // the console's origin; screen y grows downward.
        double x = console[0] + (DhdLayout.CENTRE + Math.cos(angle) * radius) * scale;
        double y = console[1] + (DhdLayout.CENTRE + Math.sin(angle) * radius) * scale;
        // Button 0 is pressed and then released at the same point, making one left click.
        Minecraft.getInstance().mouseClick(x, y, 0, true);
        Minecraft.getInstance().mouseClick(x, y, 0, false);
    }

    /** J10, and J112: the sounds the server plays at the DHD and the gate reach the client of the player standing by them. */
    @Test
    void aRightClickOnTheDhdOpensItsScreenWhoseKeysDialTheNearestGateAndWhoseDomeClosesIt() throws Exception {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(10800, 65, 100);
        BlockPos b = new BlockPos(10800, 65, 400);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        Gates.setDown(level, b, Direction.SOUTH, GateKind.MILKY_WAY);
        // The DHD stands 6 blocks straight south of gate a.
        DhdBlockEntity dhd = Gates.poweredDhd(level, a.south(6), false);
        // Facing north, the DHD's front is to the north.
        ServerPlayer player = TestStart.joined(a.getX() + 0.5, a.getY(), a.getZ() + 3.5, 0);
        GateController gate = Gates.controller(level, a);
        var target = Gates.services().registry().byId(Gates.controller(level, b).gateId()).orElseThrow();
        List<ResourceLocation> heard = new ArrayList<>();
        // The listener records every sound the client plays, and it is removed in finally so that
        // it does not outlive this test.
        SoundEventListener listener = (sound, accessor, range) -> heard.add(sound.getLocation());
        Minecraft.getInstance().getSoundManager().addListener(listener);
        try {
            TestStart.server().tick(40); // the gate's capacitor fills from the DHD's power crystal
            // Button 1 is a right click on the DHD's centre, which should open DhdScreen on the
            // client.
            TestStart.click(Vec3.atCenterOf(a.south(6)), 1);
            DhdScreen screen = assertInstanceOf(DhdScreen.class, Minecraft.getInstance().screen);

            // had marks how many messages came before dialing, so later checks see only the new
            // ones.
            int had = keys(player).size();
            // The written symbols bring the gate to ENCODING, and the point of origin is clicked
            // on its own afterwards.
            for (int symbol : Gates.services().dialing().written(target, GlyphSet.MILKY_WAY).symbols()) {
                clickKey(screen, symbol);
            }
            assertEquals(GateState.ENCODING, gate.state(), since(player, had).toString());
            assertTrue(heard.contains(LanteaSounds.DHD_PRESS.get().getLocation()), heard.toString());
            clickKey(screen, GlyphSet.MILKY_WAY.pointOfOrigin());
            TestStart.server().tick(1);
            // The dome click after the point of origin starts the dial; the dome click while
            // connected closes it.
            clickKey(screen, DhdLayout.DOME);
            assertTrue(since(player, had).contains("lantea.command.dial.started"), since(player, had).toString());
            assertTrue(Gates.tickUntil(() -> gate.phase() instanceof GatePhase.Connected, 800), gate.state().name());

            TestStart.server().tick(1);
            // The tick after connecting gives the chevron and wormhole sounds time to reach the
            // client.
            assertTrue(heard.contains(LanteaSounds.CHEVRON_LOCK.get().getLocation()), heard.toString());
            assertTrue(heard.contains(LanteaSounds.WORMHOLE_OPEN.get().getLocation()), heard.toString());
            clickKey(screen, DhdLayout.DOME);
            assertTrue(since(player, had).contains("lantea.command.close.done"), since(player, had).toString());
            assertTrue(Gates.tickUntil(() -> gate.state() == GateState.IDLE, 400), gate.state().name());

            // Without its master crystal the DHD answers nobody.
            dhd.masterSlot().setStackInSlot(0, ItemStack.EMPTY);
            clickKey(screen, 1);
            assertTrue(since(player, had).contains("lantea.dhd.no_master"), since(player, had).toString());
            assertEquals(GateState.IDLE, gate.state());
        } finally {
            Minecraft.getInstance().getSoundManager().removeListener(listener);
            // Closing the client screen here keeps it from carrying over into other tests.
            Minecraft.getInstance().setScreen(null);
            Gates.clear(level, a, Direction.SOUTH);
            Gates.clear(level, b, Direction.SOUTH);
            level.removeBlock(a.south(6), false);
        }
    }

    @Test
    void withImmersiveKeysOnAUseWhileLookingAtAKeyOfTheDhdPressesIt() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos a = new BlockPos(80100, 65, 80100);
        BlockPos at = a.south(6);
        Gates.setDown(level, a, Direction.SOUTH, GateKind.MILKY_WAY);
        DhdBlockEntity dhd = Gates.poweredDhd(level, at, false);
        ServerPlayer player = TestStart.joined(at.getX() + 0.5, at.getY(), at.getZ() - 1.0, 0);
        // Immersive keys are a client setting, set back to false in finally.
        LanteaClientConfig.setImmersiveDhd(true);
        try {
            TestStart.server().tick(40); // the gate's capacitor fills from the DHD's power crystal
            int symbol = 5;
            // DhdKeys gives the key's centre as x, height and z within the block. turn rotates x
            // and z by the DHD's facing index, and the click is aimed 0.01 below the key's height.
            double[] key = DhdKeys.of(false).centre(symbol);
            double[] turned = DhdKeys.turn(key[0], key[2], DhdBlock.index(dhd.getBlockState()));
            TestStart.click(new Vec3(at.getX() + turned[0], at.getY() + key[1] - 0.01, at.getZ() + turned[1]), 1);
            // The buffer holding exactly that one symbol, together with ENCODING, shows that the
            // look-and-use pressed it.
            assertEquals(List.of(symbol), dhd.buffer().keys());
            assertEquals(GateState.ENCODING, Gates.controller(level, a).state());
        } finally {
            LanteaClientConfig.setImmersiveDhd(false);
            // The buffer is cleared and 100 ticks pass so the gate settles before the blocks go.
            Gates.services().dhd().clear(player, dhd);
            TestStart.server().tick(100);
            Gates.clear(level, a, Direction.SOUTH);
            level.removeBlock(at, false);
        }
    }

    @Test
    void theCrystalCommandChargesTheHeldPowerCrystalOnly() {
        ServerLevel level = TestStart.server().server().overworld();
        FakePlayer player = player(level, new BlockPos(10800, 65, 800), "charger");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DHD_POWER_CRYSTAL.get()));

        // Charging to 40 must leave the held power crystal at PowerCrystal.ofPercent(40).
        TestStart.server().command(source -> source.withEntity(player).withPosition(player.position()), "/lantea crystal charge 40");
        assertEquals(PowerCrystal.ofPercent(40), DhdCrystalItem.charge(player.getMainHandItem()));

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DHD_MASTER_CRYSTAL.get()));
        // A held master crystal gets only not_holding back and is still a master crystal
        // afterwards, so the command touches power crystals alone.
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
            TestStart.click(Vec3.atCenterOf(at), 1);
            assertInstanceOf(DhdPowerMenu.class, player.containerMenu);
            DhdPowerScreen screen = assertInstanceOf(DhdPowerScreen.class, Minecraft.getInstance().screen);
            // Matching container ids tie the client's screen to the menu the server opened.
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
        // The gate's own address written in Pegasus glyphs is the input to translate.
        var pegasusWritten = record.address(GlyphSet.PEGASUS).orElseThrow();

        // A Milky Way DHD turns it into the place address written in Milky Way glyphs.
        assertEquals(java.util.Optional.of(Gates.services().dialing().written(record, GlyphSet.MILKY_WAY).place()),
                Gates.services().dhd().translate(player, dhd, pegasusWritten));
        // The parsed Pegasus address here gets an empty Optional back, not a translation.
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
        // The crystal is sealed with one member, the owner, matched by UUID and name.
        DhdCrystalItem.setSecurity(crystal, io.github.branelia.lantea.core.dial.DhdSecurity.empty()
                .sealedBy(new io.github.branelia.lantea.core.dial.DhdSecurity.Member(java.util.Optional.of(owner.getUUID()), "owner")));
        dhd.auxiliarySlots().setStackInSlot(0, crystal);
        TestStart.server().tick(40);
        GateController gate = Gates.controller(level, a);

        // The stranger's press is refused with security.denied and the gate stays IDLE; the
        // owner's press on the same key puts it in ENCODING.
        Gates.services().dhd().press(stranger, dhd, 5);
        assertTrue(keys(stranger).contains("lantea.dhd.security.denied"), keys(stranger).toString());
        assertEquals(GateState.IDLE, gate.state());
        Gates.services().dhd().press(owner, dhd, 5);
        assertEquals(GateState.ENCODING, gate.state(), keys(owner).toString());

        // The buffer is cleared and 100 ticks pass before the players and blocks are removed.
        Gates.services().dhd().clear(owner, dhd);
        TestStart.server().tick(100);
        level.getServer().getPlayerList().remove(owner);
        level.getServer().getPlayerList().remove(stranger);
        Gates.clear(level, a, Direction.SOUTH);
        level.removeBlock(a.south(6), false);
    }
}

/*
 * Drives the control chair through placement, power, seating, waking and standing up, and through
 * the controls used from its seat. Fake players cover the server-only checks. The joined client
 * player is used where key presses, the mouse wheel or client-side state must be observed. The
 * helpers do three things: build a chair from its item, fit a module with a click on the seat, and
 * send packets to the server as if a given player sent them. The tests then alternate interactions
 * with ticks, because mounting, waking and the client's copy of the chair all advance only over
 * ticks. AncientGenes strength decides whether a seated player wakes the chair. Each test lays a
 * stone floor, and its finally block stands the player up and fills the space above the floor with
 * air.
 */
package io.github.branelia.lantea.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.client.ChairDroneControls;
import io.github.branelia.lantea.client.archive.ArchiveNavigator;
import io.github.branelia.lantea.entity.ControlChairSeat;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import io.github.branelia.lantea.api.chair.ChairShows;
import io.github.branelia.lantea.network.packet.AtomsC2S;
import io.github.branelia.lantea.network.packet.ChairGateC2S;
import io.github.branelia.lantea.network.packet.ChairShowC2S;
import io.github.branelia.lantea.network.packet.DroneLaunchC2S;
import io.github.branelia.lantea.block.DroneLaunchPadBlock;
import io.github.branelia.lantea.entity.spirits.RavenEntity;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.network.packet.StarMapC2S;
import io.github.branelia.lantea.registry.LanteaChairShows;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J48 sitting in the control chair and leaving it, J49 its module and power, J47 the chair staying asleep for a non-carrier;
 *  from the seat, J53 the gate panel, J54 the star map, J55 archive shows, J56 the atom table, J57 the show API,
 *  J50 a drone launched at a locked mob, J51 the pad chosen by the wheel. */
class ControlChairJobTest {

    /**
     * The fake player is placed half a block into near's column and 2.5 blocks toward negative Z,
     * at near's height. It is then added to the level so that clicks work and chat messages reach
     * receivedMessages.
     */
    private static ServerPlayer player(ServerLevel level, String name, BlockPos near) {
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(near.getX() + 0.5, near.getY(), near.getZ() - 2.5);
        level.addFreshEntity(player);
        return player;
    }

    /**
     * The placed chair's block entity need not sit exactly at the clicked spot. So this scans a
     * box two blocks out on X and Z and up to two blocks above pos, 5 by 3 by 5 positions in all.
     * It returns the first chair found in iteration order, or null if there is none.
     */
    private static ControlChairBlockEntity chairNear(ServerLevel level, BlockPos pos) {
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-2, 0, -2), pos.offset(2, 2, 2))) {
            if (level.getBlockEntity(at) instanceof ControlChairBlockEntity chair) return chair;
        }
        return null;
    }

    /** A chair the player sets down on the floor, and the module he then fits into it. */
    private static ControlChairBlockEntity chairWithModule(ServerPlayer sitter, BlockPos floor) {
        // Holding the chair item and clicking the floor's top face places the chair. The
        // half-block lift puts the hit point on that top surface rather than at the block's
        // centre.
        ServerLevel level = sitter.serverLevel();
        ItemStack chairItem = new ItemStack(LanteaItems.CONTROL_CHAIR.get());
        sitter.setItemInHand(InteractionHand.MAIN_HAND, chairItem);
        sitter.gameMode.useItemOn(sitter, level, chairItem, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        // The search starts one block above the floor, where a placed chair stands. A null result
        // goes back to the caller's assertNotNull before anything else uses it.
        ControlChairBlockEntity chair = chairNear(level, floor.above());
        if (chair == null) return null;
        ItemStack zpm = new ItemStack(LanteaItems.ZERO_POINT_MODULE.get());
        sitter.setItemInHand(InteractionHand.MAIN_HAND, zpm);
        // The module is fitted by a second click aimed at the seat, so the chair has to be found
        // first. Holding the module in hand is what makes this click insert it.
        sitter.gameMode.useItemOn(sitter, level, zpm, InteractionHand.MAIN_HAND, seatHit(chair));
        return chair;
    }

    /**
     * Every seat or module click in these tests goes through this hit. It targets the point one
     * block above the chair's axis, on the UP face, and names the chair's own block position as
     * the hit block.
     */
    private static BlockHitResult seatHit(ControlChairBlockEntity chair) {
        return new BlockHitResult(chair.axis().add(0, 1, 0), Direction.UP, chair.getBlockPos(), false);
    }

    @Test
    void aCarrierSeatedInAPoweredChairWakesItAndNobodyElseMaySit() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(28000, 69, 3000);
        // A 7 by 7 stone layer gives the chair item something to be placed on and the players
        // something to stand on.
        for (BlockPos at : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(3, 0, 3))) {
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer sitter = player(level, "ChairSitter", floor.above());
        ServerPlayer other = player(level, "ChairWatcher", floor.above());
        try {
            ControlChairBlockEntity chair = chairWithModule(sitter, floor);
            assertNotNull(chair, "the chair item sets down a chair");
            assertTrue(chair.holdsModule(), "J49: a module goes into the chair");
            BlockHitResult seatHit = seatHit(chair);

            // With strength 0 the click still seats the player, but after 40 ticks the chair must
            // still be asleep. Raising the strength to 100 afterwards wakes it without the player
            // sitting down again.
            AncientGenes.setStrength(sitter, 0);
            sitter.gameMode.useItemOn(sitter, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, seatHit);
            assertTrue(sitter.getVehicle() instanceof ControlChairSeat, "J48: the click seats the player");
            assertEquals(sitter, chair.rider().orElseThrow());
            start.tick(40);
            assertFalse(chair.awake(), "J47: no gene, no waking");

            AncientGenes.setStrength(sitter, 100);
            start.tick(40);
            assertTrue(chair.awake(), "the chair wakes for a carrier with power");

            // A second player clicking the occupied seat is refused. Only the newest entry in
            // receivedMessages is checked, so the refusal has to be the last message he was sent.
            // He must also not be riding anything.
            other.gameMode.useItemOn(other, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, seatHit);
            var told = other.receivedMessages();
            assertEquals("lantea.control_chair.occupied",
                    ((TranslatableContents) told.get(told.size() - 1).message().getContents()).getKey());
            assertFalse(other.isPassenger());
        } finally {
            // The sitter dismounts before being discarded. The loop clears three layers starting
            // one block above the floor, which removes the chair and anything on it but leaves the
            // stone.
            sitter.stopRiding();
            sitter.discard();
            other.discard();
            for (BlockPos at : BlockPos.betweenClosed(floor.offset(-3, 1, -3), floor.offset(3, 3, 3))) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    @Test
    void theSneakKeyStandsTheJoinedPlayerUpBesideTheChairWhoseModuleThenRaises() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        // Unlike the other tests, this one needs the joined client player. The keyboard and mouse
        // input sent through Minecraft.getInstance() acts on him, and his client copy of the chair
        // can be inspected.
        BlockPos floor = new BlockPos(82100, 99, 80100);
        for (BlockPos at : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(3, 0, 3))) {
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer sitter = TestStart.joined(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() - 2.5, 0);
        Minecraft minecraft = Minecraft.getInstance();
        KeyMapping sneak = minecraft.options.keyShift;
        try {
            ControlChairBlockEntity chair = chairWithModule(sitter, floor);
            BlockHitResult seatHit = seatHit(chair);
            // Two launch pads beside the chair.
            List<BlockPos> pads = new ArrayList<>();
            // Two pads are placed at the floor corners that lie toward negative Z. Each pad's
            // origin is worked out from the block state just above the clicked corner and
            // recorded, so the wheel's choice can later be checked against this list.
            for (BlockPos corner : List.of(floor.offset(3, 0, -3), floor.offset(-3, 0, -3))) {
                sitter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.ANCIENT_DRONE_PAD.get()));
                sitter.gameMode.useItemOn(sitter, level, sitter.getMainHandItem(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(corner).add(0, 0.5, 0), Direction.UP, corner, false));
                pads.add(DroneLaunchPadBlock.origin(corner.above(), level.getBlockState(corner.above())));
            }
            // The hand is emptied because seating uses an empty-hand click on the seat.
            sitter.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            AncientGenes.setStrength(sitter, 100);
            sitter.gameMode.useItemOn(sitter, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, seatHit);
            // Three ticks let the mount reach the client, which the next assertion reads from
            // minecraft.player.
            start.tick(3);
            LocalPlayer client = minecraft.player;
            assertTrue(client.getVehicle() instanceof ControlChairSeat, "seated on his client too");

            // J51: seated in the awake chair, the wheel chooses the pad the drones rise from, and leaves his hotbar alone.
            assertTrue(Gates.tickUntil(() -> minecraft.level.getBlockEntity(chair.getBlockPos()) instanceof ControlChairBlockEntity seen
                    && seen.awake(), 60), "the chair wakes on his client");
            // After the client sees the chair awake, one more tick passes before scrolling.
            start.tick(1);
            // The hotbar slot is read before the scroll, so the test can show that the wheel moved
            // the pad choice and not the slot.
            int slot = client.getInventory().selected;
            // A vertical scroll of -1 while seated in the awake chair must set chair.launchPad()
            // to one of the two recorded pad origins.
            minecraft.mouseScroll(0, 0, 0, -1);
            start.tick(1);
            assertTrue(pads.contains(chair.launchPad()), "J51: the wheel chose a pad: " + chair.launchPad() + " of " + pads);
            assertEquals(slot, client.getInventory().selected, "the chair kept the wheel from the hotbar");
            // J55: with the archive book open, a sideways wheel leaves its choice where it was.
            ChairDroneControls.ARCHIVE.press();
            start.tick(1);
            // The archive key is released after one tick so that the next press toggles the book
            // again instead of staying held.
            ChairDroneControls.ARCHIVE.setDown(false);
            assertTrue(ArchiveNavigator.open() && ArchiveNavigator.items().size() > 1, "the archive key opens the book");
            // The book's selection is read before a horizontal scroll (x 1, y 0). It must be
            // unchanged afterwards, and the next press of the archive key closes the book before
            // the player stands.
            int chosen = ArchiveNavigator.selected();
            minecraft.mouseScroll(0, 0, 1, 0);
            start.tick(1);
            assertEquals(chosen, ArchiveNavigator.selected(), "J55: a sideways wheel moved the book's choice");
            ChairDroneControls.ARCHIVE.press();
            start.tick(1);
            ChairDroneControls.ARCHIVE.setDown(false);

            // Two ticks with sneak held must dismount him on both the server and the client, and
            // empty chair.rider().
            sneak.setDown(true);
            start.tick(2);
            assertFalse(sitter.isPassenger(), "J48: the sneak key stands him up");
            assertFalse(client.isPassenger());
            assertTrue(chair.rider().isEmpty());
            // He must stand where he does not collide, within 3 blocks of the chair's axis
            // (squared distance below 9). The client's position must match the server's to within
            // a squared distance of 1e-6.
            assertTrue(level.noCollision(sitter) && sitter.distanceToSqr(chair.axis()) < 3 * 3, "beside the chair: " + sitter.position());
            assertTrue(client.distanceToSqr(sitter) < 1e-6, client.position() + " on the client");
            // Standing, the wheel moves his hotbar selection, on the server too.
            minecraft.mouseScroll(0, 0, 0, -1);
            start.tick(1);
            // Standing, a -1 scroll moves the selection one slot forward and wraps at 9, so slot 8
            // becomes 0. The +1 scroll that follows moves it back.
            assertEquals((slot + 1) % 9, sitter.getInventory().selected);
            minecraft.mouseScroll(0, 0, 0, 1);
            start.tick(1);

            // J49: with nobody seated, a sneaking click of an empty hand raises the module.
            sneak.setDown(false);
            // Sneak is released for a tick and then held again. Two ticks later the server must
            // report the player crouching before the click is made.
            start.tick(1);
            sneak.setDown(true);
            start.tick(2);
            assertTrue(sitter.isCrouching());
            // Nobody is seated now, so the sneaking empty-hand click on the seat raises the module
            // instead of mounting him.
            sitter.gameMode.useItemOn(sitter, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, seatHit);
            assertTrue(chair.moduleRaised());
        } finally {
            // Sneak is released and a tick is run so the key does not stay held on the client for
            // later tests. The area cleared is wider than in the other tests, five blocks out from
            // the floor's centre, so that it also covers both pads.
            sneak.setDown(false);
            start.tick(1);
            sitter.stopRiding();
            for (BlockPos at : BlockPos.betweenClosed(floor.offset(-5, 1, -5), floor.offset(5, 3, 3))) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /**
     * For this one send, from is installed as the client-side player. Both suppliers are reset to
     * null in finally, even if sending throws, so no later code sends as this player. The
     * assertions after each call read the chair's state with no tick in between.
     */
    private static void send(ServerPlayer from, net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        NetworkRegistry.setClient(() -> from, () -> from);
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            NetworkRegistry.setClient(() -> null, () -> null);
        }
    }

    @Test
    void theSeatedCarrierWorksTheMapTheAtomsTheGatePanelAndTheShows() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(28000, 69, 3100);
        for (BlockPos at : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(3, 0, 3))) {
            level.setBlock(at, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer sitter = player(level, "ChairShowWatcher", floor.above());
        ResourceLocation asked = ResourceLocation.fromNamespaceAndPath("lantea_test", "asked");
        ResourceLocation played = ResourceLocation.fromNamespaceAndPath("lantea_test", "played");
        try {
            ControlChairBlockEntity chair = chairWithModule(sitter, floor);
            BlockHitResult seatHit = seatHit(chair);
            AncientGenes.setStrength(sitter, 100);
            sitter.gameMode.useItemOn(sitter, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, seatHit);
            start.tick(40);
            assertTrue(chair.awake());

            // Only one projection is open at a time. Opening the atom table closes the star map,
            // and the gate panel's NETWORK request opens the map again.
            send(sitter, new StarMapC2S(true, 0, 0, StarMapC2S.SAME_GALAXY));
            assertTrue(chair.mapOpen(), "J54: the star map opens");
            send(sitter, new AtomsC2S(true, 0, 6));
            assertTrue(chair.atomsOpen(), "J56: the atom table opens");
            assertFalse(chair.mapOpen(), "one projection at a time");
            send(sitter, new ChairGateC2S(ChairGateC2S.NETWORK, ""));
            assertTrue(chair.mapOpen(), "J53: the gate panel projects the gate network");

            // J57: another mod's show, gated to a second one with its own draw.
            ChairShows.register(asked, 100, 1);
            // Two shows are registered. The gate for asked ignores its arguments and always
            // returns played, and played draws a constant 7. Requesting asked must therefore make
            // played the current show, and it must close the atom table.
            ChairShows.register(played, 100, 1);
            ChairShows.gate(asked, (l, at, rider, id) -> played);
            ChairShows.draw(played, tick -> 7);
            send(sitter, new ChairShowC2S(asked, true, 0));
            assertEquals(played, chair.show(), "J55/J57: the gate decides what plays");
            assertTrue(chair.showPlaying());
            assertFalse(chair.atomsOpen());
            // The same packet with a false flag stops the show that is playing.
            send(sitter, new ChairShowC2S(played, false, 0));
            assertFalse(chair.showPlaying());
            // A built-in show from LanteaChairShows is started through the same packet as the
            // registered ones.
            send(sitter, new ChairShowC2S(LanteaChairShows.ZPM, true, 0));
            assertEquals(LanteaChairShows.ZPM, chair.show(), "a built-in archive show plays");

            // J50: a drone from a loaded pad beside the chair strikes the locked mob.
            BlockPos pad = floor.offset(3, 1, -3);
            // A pad is placed on a stone corner, and a drone item is then clicked onto the pad
            // block itself to load it.
            sitter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.ANCIENT_DRONE_PAD.get()));
            sitter.gameMode.useItemOn(sitter, level, sitter.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pad.below()).add(0, 0.5, 0), Direction.UP, pad.below(), false));
            sitter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DRONE.get()));
            sitter.gameMode.useItemOn(sitter, level, sitter.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pad).add(0, 0.5, 0), Direction.UP, pad, false));
            // The raven has its AI off, so it stays where it is put: 12 blocks above the floor and
            // 14 blocks further along Z.
            RavenEntity raven = LanteaEntities.RAVEN.get().create(level);
            raven.setNoAi(true);
            raven.moveTo(floor.getX() + 0.5, floor.getY() + 12, floor.getZ() + 14.5, 0, 0);
            level.addFreshEntity(raven);
            // The launch packet carries the raven's entity id as its only target, the raven's
            // position, and the loaded pad's origin. The test then allows 200 ticks for the drone
            // to kill it.
            send(sitter, new DroneLaunchC2S(new int[] {raven.getId()}, raven.position(),
                    DroneLaunchPadBlock.origin(pad, level.getBlockState(pad))));
            start.tick(200);
            assertFalse(raven.isAlive(), "J50: the drone kills its target");
        } finally {
            // The sitter dismounts and is removed. The chair, the pad and anything else placed
            // above the floor are then replaced with air.
            sitter.stopRiding();
            sitter.discard();
            for (BlockPos at : BlockPos.betweenClosed(floor.offset(-3, 1, -3), floor.offset(3, 3, 3))) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}

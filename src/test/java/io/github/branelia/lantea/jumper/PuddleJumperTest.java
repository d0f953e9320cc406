/*
 * Exercises the Puddle Jumper from end to end in the running overworld. It is put down with the
 * item and with the command, and its ramp, storage, crystal bay and cloak are worked by clicks,
 * commands and a packet. Tests that need only the server use CraftTesting's fake players. Tests
 * that fly the jumper or walk into it use the joined client from TestStart, holding its KeyMapping
 * keys down and ticking the server so the client's copy and the server's hull can be compared.
 * Each test uses its own x coordinate and discards the jumpers it made.
 */
package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.Gates;
import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gene.AncientGenes;

import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J58-J61, J63: the Puddle Jumper put down, boarded and left, its storage and crystal bay, cloak and commands. */
class PuddleJumperTest {

    /**
     * Builds a jumper in the overworld at the given point with yaw 180 and pitch 0, and adds it so
     * that it ticks with the level.
     */
    private static PuddleJumper jumperAt(double x, double y, double z) {
        ServerLevel level = CraftTesting.overworld();
        // create only builds the entity; it is not in the world until addFreshEntity below.
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        // Yaw 180 lays the jumper's own frame on the world's axes.
        jumper.moveTo(x, y, z, 180, 0);
        level.addFreshEntity(jumper);
        return jumper;
    }

    /**
     * A zero-size box at the point, inflated by 1 on every side, gives a 2×2×2 cube centred there;
     * every jumper whose bounding box meets that cube is returned.
     */
    private static List<PuddleJumper> jumpersNear(double x, double y, double z) {
        return CraftTesting.overworld().getEntitiesOfClass(PuddleJumper.class, new AABB(x, y, z, x, y, z).inflate(1));
    }

    @Test
    void theItemPutsAJumperFiveBlocksAheadAndIsUsedUp() {
        ServerLevel level = CraftTesting.overworld();
        // Arguments are x, y, z, yaw, pitch, so the player stands at block (30010, 100, 10)
        // looking along +z.
        FakePlayer player = CraftTesting.player(30010.5, 100, 10.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.PUDDLE_JUMPER.get()));
        // Clicking the top face of (30010, 99, 12) puts the block above at z 12; five on along +z
        // gives z 17, centre 17.5, which is the point searched below.
        BlockPos floor = new BlockPos(30010, 99, 12);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // Yaw 0 looks along +z: five blocks on from the block above the clicked face.
        List<PuddleJumper> put = jumpersNear(30010.5, 100, 17.5);
        assertEquals(1, put.size());
        // The held stack of one is used up by the placement.
        assertTrue(player.getMainHandItem().isEmpty());
        put.forEach(PuddleJumper::discard);
        player.discard();
    }

    @Test
    void theCommandPutsOneEightBlocksAheadAndItsSubcommandsWorkTheNearest() {
        // Eight blocks on along +x from 30030.5 is 30038.5, where the jumper is looked for.
        FakePlayer player = CraftTesting.player(30030.5, 100, 10.5, -90, 0);
        // Yaw -90 looks along +x.
        assertEquals(List.of("Puddle Jumper put down"), CraftTesting.command(player, "/lantea jumper"));
        List<PuddleJumper> put = jumpersNear(30038.5, 100, 10.5);
        assertEquals(1, put.size());
        PuddleJumper jumper = put.get(0);

        // Each subcommand acts on the jumper nearest the player, so these checks read the same
        // instance fetched above.
        assertEquals(List.of("Ramp down"), CraftTesting.command(player, "/lantea jumper ramp"));
        assertTrue(jumper.rampDown());
        assertEquals(List.of("Drives out"), CraftTesting.command(player, "/lantea jumper drives"));
        assertTrue(jumper.drivesOut());
        assertEquals(List.of("Cloaked"), CraftTesting.command(player, "/lantea jumper cloak"));
        assertTrue(jumper.cloaked());
        // The argument is a percentage: 50 becomes a charge of 0.5.
        CraftTesting.command(player, "/lantea jumper battery 50");
        assertEquals(0.5, jumper.charge(), 0.01);
        // No wormhole near: the autopilot is not engaged.
        assertEquals(List.of("No gate near it holds a wormhole it could fly into"), CraftTesting.command(player, "/lantea jumper fly"));
        assertFalse(jumper.onAutopilot());
        // An argument that does not parse as an address gets a reply starting with "Not an
        // address".
        assertTrue(CraftTesting.command(player, "/lantea jumper dial nonsense").get(0).startsWith("Not an address"));
        jumper.discard();
        // With the jumper discarded, nothing is left within the 48-block search, so the subcommand
        // reports that instead of acting.
        assertEquals(List.of("No Puddle Jumper within 48 blocks"), CraftTesting.command(player, "/lantea jumper ramp"));
        player.discard();
    }

    @Test
    void clickingTheHullFromOutsideWorksTheRampAndFromTheCabinOpensTheStorage() {
        PuddleJumper jumper = jumperAt(30050.5, 100, 10.5);
        // Standing off its side at cabin height, looking across at the hull.
        FakePlayer outside = CraftTesting.player(30055.5, 99.5, 12.5, 90, 0);
        // A hull click from outside lowers the ramp.
        jumper.interact(outside, InteractionHand.MAIN_HAND);
        assertTrue(jumper.rampDown());

        // Inside, standing on the cabin floor across from the storage shelf, with bread in his inventory above the hotbar.
        ServerPlayer inside = TestStart.joined(30050.5, 100.32, 12.5, -90);
        Minecraft minecraft = Minecraft.getInstance();
        // Removes any bread already in his inventory, so the only bread is the stack placed next
        // and the later checks can't be met by an older stack.
        inside.getInventory().items.replaceAll(stack -> stack.is(Items.BREAD) ? ItemStack.EMPTY : stack);
        // getSelectionSize is the hotbar's size, so this index is the first inventory slot above
        // the hotbar.
        inside.getInventory().setItem(Inventory.getSelectionSize(), new ItemStack(Items.BREAD));
        try {
            assertTrue(jumper.isInside(inside));
            // The inventory key opens his inventory's screen: shift-clicked, the bread goes down into his hotbar.
            TestStart.press(InputConstants.KEY_E);
            // One server tick lets the key press open the screen before it is read.
            TestStart.server().tick(1);
            InventoryScreen own = assertInstanceOf(InventoryScreen.class, minecraft.screen);
            // The last argument true makes this a shift-click, which moves a stack between the
            // inventory and the hotbar.
            TestStart.clickSlot(own, holding(own, Items.BREAD), true);
            TestStart.press(InputConstants.KEY_ESCAPE);
            assertNull(minecraft.screen);
            // The main inventory's first getSelectionSize slots are the hotbar, so this checks the
            // server's copy.
            assertTrue(inside.getInventory().items.subList(0, Inventory.getSelectionSize()).stream().anyMatch(stack -> stack.is(Items.BREAD)),
                    "the bread is in his hotbar on the server");

            // His client clicks the storage shelf: its screen opens; he picks the bread up and puts it down in the storage.
            TestStart.click(new Vec3(jumper.getX() + 1.3, jumper.getY() + 2.7, jumper.getZ() + 2), 1);
            ContainerScreen storage = assertInstanceOf(ContainerScreen.class, minecraft.screen, "J60: the storage's screen opens on his client");
            assertEquals(1, storage.getMenu().getRowCount());
            // A plain click lifts the bread onto the cursor; the next click puts it down in slot
            // 0, the first slot of the storage's single row.
            TestStart.clickSlot(storage, holding(storage, Items.BREAD), false);
            TestStart.clickSlot(storage, storage.getMenu().getSlot(0), false);
            // The tick lets the server handle both clicks before its storage is read.
            TestStart.server().tick(1);
            assertTrue(jumper.storage().getItem(0).is(Items.BREAD), "J60: the jumper's storage holds the bread he put in");
            TestStart.press(InputConstants.KEY_ESCAPE);
            // After the screen closes the bread is nowhere in his inventory, so it stayed in the
            // storage.
            assertFalse(inside.getInventory().contains(new ItemStack(Items.BREAD)));
        } finally {
            // The cleanup closes his container and clears any bread, then discards what was made,
            // whether or not an assertion failed; the final tick carries the removals to the
            // client.
            inside.closeContainer();
            inside.getInventory().items.replaceAll(stack -> stack.is(Items.BREAD) ? ItemStack.EMPTY : stack);
            jumper.discard();
            outside.discard();
            TestStart.server().tick(1);
        }
    }

    /** The screen's first slot holding the item. */
    private static Slot holding(AbstractContainerScreen<?> screen, Item item) {
        // orElseThrow fails the calling test when no slot in the menu holds the item.
        return screen.getMenu().slots.stream().filter(held -> held.getItem().is(item)).findFirst().orElseThrow();
    }

    @Test
    void theBayOpensOnAClickAndTakesTheCrystalForTheSlotClicked() {
        PuddleJumper jumper = jumperAt(30060.5, 100, 10.5);
        // The crystals are a bit set (setCrystals takes JumperCrystal.bit values), so 0 empties
        // the bay.
        jumper.setCrystals(0);
        // Inside, eye level with the crystal bay across from the storage, facing the cloak crystal's slot.
        double slotZ = io.github.branelia.lantea.core.jumper.JumperShape.CRYSTAL_SLOTS[JumperCrystal.CLOAK.ordinal()][2];
        // 1.62 is a standing player's eye height, so his eyes are 2.7 above the jumper's base; yaw
        // 90 looks along -x, across at the bay.
        FakePlayer inside = CraftTesting.player(30060.5, 100 + 2.7 - 1.62, 10.5 + slotZ, 90, 0);
        inside.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.jumperCrystal(JumperCrystal.CLOAK)));
        // The first click only opens the bay; the second, with the crystal in hand, sets it in the
        // slot looked at.
        jumper.interact(inside, InteractionHand.MAIN_HAND);
        assertTrue(jumper.bayOpen());
        jumper.interact(inside, InteractionHand.MAIN_HAND);
        assertTrue(jumper.has(JumperCrystal.CLOAK));
        // The drive bit staying clear shows the crystal went to the cloak slot he faced.
        assertFalse(jumper.has(JumperCrystal.DRIVE));
        assertTrue(inside.getMainHandItem().isEmpty());
        // With an empty hand the crystal comes back out.
        jumper.interact(inside, InteractionHand.MAIN_HAND);
        assertFalse(jumper.has(JumperCrystal.CLOAK));
        assertTrue(inside.getMainHandItem().is(LanteaItems.jumperCrystal(JumperCrystal.CLOAK)));
        jumper.discard();
        inside.discard();
    }

    @Test
    void theClientOfAGeneCarryingPilotFliesTheJumperOnTheDriveKeyAndTheServerHullFollowsTillTheSneakKeyStandsHimUp() {
        // The joined player stands where the jumper will be and faces the same way.
        ServerPlayer pilot = TestStart.joined(70010.5, 100, 10.5, 180);
        PuddleJumper jumper = jumperAt(70010.5, 100, 10.5);
        // Strength 100 gives him the gene, which sitting in the pilot's seat and flying depend on
        // in this test.
        AncientGenes.setStrength(pilot, 100);
        assertTrue(jumper.sit(pilot, PuddleJumper.PILOT));
        KeyMapping forward = Minecraft.getInstance().options.keyUp;
        KeyMapping sneak = Minecraft.getInstance().options.keyShift;
        try {
            // Three ticks let the riding reach the client before the client-side vehicle is read.
            TestStart.server().tick(3);
            PuddleJumper seen = assertInstanceOf(PuddleJumper.class, Minecraft.getInstance().player.getVehicle());
            // The controlling passenger of the client's copy is the local player, so the forward
            // key moves the client's copy and the server hull must follow it.
            assertSame(Minecraft.getInstance().player, seen.getControllingPassenger());
            forward.setDown(true);
            TestStart.server().tick(20);
            // Yaw 180 flies along -z.
            assertTrue(jumper.getZ() < 10, jumper.position().toString());
            // Server and client positions agree to within 1e-6.
            assertEquals(seen.getZ(), jumper.getZ(), 1e-6);

            forward.setDown(false);
            sneak.setDown(true);
            // Two ticks let the sneak press stand him up on both sides.
            TestStart.server().tick(2);
            assertFalse(pilot.isPassenger(), "out of the pilot's seat");
            assertFalse(Minecraft.getInstance().player.isPassenger());
            assertTrue(Minecraft.getInstance().player.distanceToSqr(pilot) < 1e-6, "standing in the same place on his client");
        } finally {
            // Keys are released and a tick run before cleanup, so the next test doesn't start with
            // them held.
            forward.setDown(false);
            sneak.setDown(false);
            TestStart.server().tick(1);
            pilot.stopRiding();
            jumper.discard();
        }
    }

    @Test
    void theJoinedPlayerWalksUpTheLoweredRampIntoTheCabin() {
        ServerLevel level = CraftTesting.overworld();
        // Ground round the jumper's stern, level with its belly.
        for (int x = 70796; x <= 70804; x++) for (int z = 14; z <= 20; z++) level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(70800.5, 100, 10.5, 180, 0);
        // The ramp is set down before the jumper is added, so it enters the world already lowered.
        jumper.setRampDown(true);
        level.addFreshEntity(jumper);
        // On the ground behind the ramp's far end, facing up it the way the jumper faces (-z).
        ServerPlayer player = TestStart.joined(70800.5, 100, 19.0, 180);
        KeyMapping forward = Minecraft.getInstance().options.keyUp;
        try {
            forward.setDown(true);
            // Holding forward for up to 60 ticks must carry him from z 19, up the ramp, into the
            // cabin.
            assertTrue(Gates.tickUntil(() -> jumper.isInside(player), 60), "in the cabin: " + player.position());
        } finally {
            forward.setDown(false);
            TestStart.server().tick(1);
            jumper.discard();
        }
    }

    @Test
    void theJoinedPlayerJumpsOntoTheRampOfAJumperDockedOnAFullPadAndWalksIntoTheCabin() {
        ServerLevel level = CraftTesting.overworld();
        // Ground round the pad, and a ledge two blocks high behind the jumper that he walks off.
        for (int x = 70896; x <= 70904; x++) for (int z = 4; z <= 24; z++) level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
        // A two-high column at x 70900, z 22 to 24, fills y 100 and 101, so a player put at y 102
        // stands on its top.
        for (int z = 22; z <= 24; z++) for (int y = 100; y <= 101; y++) level.setBlock(new BlockPos(70900, y, z), Blocks.STONE.defaultBlockState(), 3);
        // The pad sits on the floor at y 100 and the jumper is put at y 101, above it.
        level.setBlock(new BlockPos(70900, 100, 10), LanteaBlocks.EARTH_JUMPER_PAD.get().defaultBlockState(), 3);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(70900.5, 101, 10.5, 180, 0);
        jumper.setRampDown(true);
        level.addFreshEntity(jumper);
        ServerPlayer player = TestStart.joined(70900.5, 102, 23.5, 180);
        KeyMapping forward = Minecraft.getInstance().options.keyUp;
        KeyMapping jump = Minecraft.getInstance().options.keyJump;
        try {
            // The jumper has up to 40 ticks to report docked before he starts walking.
            assertTrue(Gates.tickUntil(jumper::docked, 40), "docked on the pad");
            forward.setDown(true);
            // Off the ledge he falls and lands on the ground below, short of the ramp's end a block up.
            assertTrue(Gates.tickUntil(() -> player.getZ() < 21 && player.onGround(), 40), "landed: " + player.position());
            // Landing at y 100 puts him on the floor, a block below the ramp's end as the comment
            // above has it.
            assertEquals(100.0, player.getY(), 1.0E-6);
            jump.setDown(true);
            // Holding jump along with forward, he has 80 ticks to reach the cabin.
            assertTrue(Gates.tickUntil(() -> jumper.isInside(player), 80), "in the cabin: " + player.position());
        } finally {
            forward.setDown(false);
            jump.setDown(false);
            TestStart.server().tick(1);
            jumper.discard();
        }
    }

    @Test
    void theJoinedPlayerStepsOntoTheRampOfAJumperTurnedTo160FromItsSideAndWalksIn() {
        ServerLevel level = CraftTesting.overworld();
        // A 21×25 stone floor at y 99 around a jumper turned to yaw 160.
        for (int x = 70990; x <= 71010; x++) for (int z = 0; z <= 24; z++) level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(71000.5, 100, 10.5, 160, 0);
        jumper.setRampDown(true);
        level.addFreshEntity(jumper);
        // Beside the ramp's foot, facing the way the jumper faces, on the side the strafe-left key takes him from.
        var frame = jumper.frame();
        // localDirX gives the local x of the world direction (cos 160°, sin 160°); signum reduces
        // it to +1 or -1.
        double left = Math.signum(frame.localDirX(Math.cos(Math.toRadians(160)), Math.sin(Math.toRadians(160))));
        // He starts 2.8 local units off the centre line on the side opposite left, and 6.2 along
        // it; with left = 1 that is local (-2.8, 6.2), turned into world x and z by the jumper's
        // frame.
        ServerPlayer player = TestStart.joined(frame.worldX(-2.8 * left, 6.2), 100, frame.worldZ(-2.8 * left, 6.2), 160);
        KeyMapping forward = Minecraft.getInstance().options.keyUp;
        KeyMapping strafe = Minecraft.getInstance().options.keyLeft;
        try {
            strafe.setDown(true);
            // Strafing stops counting as done once his local x is within 0.4 of the ramp's centre
            // line; up to 40 ticks are given.
            assertTrue(Gates.tickUntil(() -> Math.abs(frame.localX(player.getX(), player.getZ())) < 0.4, 40), "on the ramp: " + player.position());
            strafe.setDown(false);
            // Only with strafe released does forward walk him in, given up to 60 ticks.
            forward.setDown(true);
            assertTrue(Gates.tickUntil(() -> jumper.isInside(player), 60), "in the cabin: " + player.position());
        } finally {
            strafe.setDown(false);
            forward.setDown(false);
            TestStart.server().tick(1);
            jumper.discard();
        }
    }

    @Test
    void thePilotCloaksOnlyWithTheCloakCrystalInTheBay() {
        PuddleJumper jumper = jumperAt(30070.5, 100, 10.5);
        FakePlayer pilot = CraftTesting.player(30070.5, 100, 10.5, 180, 0);
        AncientGenes.setStrength(pilot, 100);
        assertTrue(jumper.sit(pilot, PuddleJumper.PILOT));
        // The fake pilot, not a client player, controls the jumper here.
        assertSame(pilot, jumper.getControllingPassenger());
        // Points the network registry's client suppliers at the fake pilot, so the packet sent
        // with sendToServer below is handled with him as its sender.
        NetworkRegistry.setClient(() -> null, () -> pilot);
        try {
            jumper.setCrystals(0);
            // With no crystals the cloak request leaves the jumper uncloaked.
            PacketDistributor.sendToServer(new JumperNetwork.CloakC2S());
            assertFalse(jumper.cloaked());
            // With only the cloak crystal's bit set, the same request cloaks it.
            jumper.setCrystals(JumperCrystal.CLOAK.bit());
            PacketDistributor.sendToServer(new JumperNetwork.CloakC2S());
            assertTrue(jumper.cloaked());
        } finally {
            // Both suppliers are reset to null, so later tests don't send packets as this
            // discarded player.
            NetworkRegistry.setClient(() -> null, () -> null);
            pilot.stopRiding();
            jumper.discard();
            pilot.discard();
        }
    }
}

/*
 * Covers the jumper remote in three ways: its buttons sent as packets on behalf of a fake player
 * holding the remote, the pilot taking the remote from its cradle by a client click from his seat,
 * and naming the jumper by renaming the remote in an anvil screen. jumperAt spawns the ship at yaw
 * 180. press sends one packet as a given player and always resets the routing afterwards.
 * clickSlot and rename work on whatever screen is open on the client, so the anvil must already be
 * open before rename is called. Each case puts back its blocks, items and entities in finally.
 */
package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.core.jumper.JumperRemote;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gene.AncientGenes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J67-J68: the jumper remote's buttons, its cradle by the pilot's seat, and naming a jumper by renaming its remote at an anvil he places, through its screen. */
class JumperRemoteTest {

    /**
     * Spawns a jumper in the overworld at the given spot with yaw 180 and pitch 0, and returns it.
     */
    private static PuddleJumper jumperAt(double x, double y, double z) {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(x, y, z, 180, 0);
        level.addFreshEntity(jumper);
        return jumper;
    }

    /**
     * Handles one button packet on the server as if this fake player had sent it.
     */
    private static void press(FakePlayer player, CustomPacketPayload button) {
        NetworkRegistry.setClient(() -> null, () -> player);
        try {
            PacketDistributor.sendToServer(button);
        } finally {
            // Reset in finally so that even a throwing handler cannot leave later packets
            // attributed to this player.
            NetworkRegistry.setClient(() -> null, () -> null);
        }
    }

    /**
     * Covers the Power, Cloak and Dock buttons, and the checks that block them.
     */
    @Test
    void theRemotesButtonsPowerCloakAndDockItsJumperForAGeneCarrier() {
        ServerLevel level = CraftTesting.overworld();
        // The chunks round about are loaded, so the way there can be planned (unloaded ground reads solid).
        for (int cx = (30500 >> 4) - 4; cx <= (30500 >> 4) + 4; cx++)
            for (int cz = -4; cz <= 5; cz++) level.getChunk(cx, cz);
        // The jumper stands 19.5 blocks in z north of the pad, which is placed one block down at y
        // 99.
        PuddleJumper jumper = jumperAt(30500.5, 100, 10.5);
        BlockPos pad = new BlockPos(30500, 99, 30);
        // Flag 3 makes the change update neighbours and send it to clients.
        level.setBlock(pad, LanteaBlocks.EARTH_JUMPER_PAD.get().defaultBlockState(), 3);
        FakePlayer player = CraftTesting.player(30506.5, 100, 10.5, 0, 0);
        // The remote is bound to this jumper through the ship's UUID.
        player.setItemInHand(InteractionHand.MAIN_HAND, JumperRemoteItem.of(LanteaItems.JUMPER_REMOTE.get(), jumper.getUUID()));
        try {
            // Strength 0 comes first, so the first press shows the gene is required.
            AncientGenes.setStrength(player, 0);
            press(player, new JumperNetwork.PowerC2S());
            assertFalse(jumper.poweredOff(), "without the gene the remote does nothing");

            AncientGenes.setStrength(player, 100);
            // Power toggles: the first press turns the ship off and the next turns it back on.
            press(player, new JumperNetwork.PowerC2S());
            assertTrue(jumper.poweredOff());
            press(player, new JumperNetwork.PowerC2S());
            assertFalse(jumper.poweredOff());

            // A crystal bitmask of 0 means the bay is empty.
            jumper.setCrystals(0);
            press(player, new JumperNetwork.RemoteCloakC2S());
            assertFalse(jumper.cloaked(), "no cloak crystal in the bay");
            // The bits are ORed together, so the bay holds both the cloak crystal and the drive
            // crystal.
            jumper.setCrystals(JumperCrystal.CLOAK.bit() | JumperCrystal.DRIVE.bit());
            press(player, new JumperNetwork.RemoteCloakC2S());
            assertTrue(jumper.cloaked());

            // The message is built lazily and lists the player's received messages if the ship did
            // not set out.
            press(player, new JumperNetwork.RemoteDockC2S());
            assertTrue(jumper.onAutopilot(), () -> "on its way to the free pad: " + player.receivedMessages());
            // The same button pressed again cancels the course.
            press(player, new JumperNetwork.RemoteDockC2S());
            assertFalse(jumper.onAutopilot(), "a second press stops it");
        } finally {
            jumper.discard();
            player.discard();
            // The pad is removed so later cases see plain ground.
            level.setBlock(pad, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** The client's mouse clicks the slot of the open screen's menu, with shift held when asked. */
    private static void clickSlot(int index, boolean shift) {
        // Casts the open screen to a container screen. Any other kind of screen throws here.
        Minecraft minecraft = Minecraft.getInstance();
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) minecraft.screen;
        TestStart.clickSlot(screen, screen.getMenu().getSlot(index), shift);
    }

    /**
     * On the anvil's screen, the remote is shift-clicked from the inventory into the left slot, the name typed over what
     * the box holds (Ctrl+A, then the keys) and the result shift-clicked out.
     */
    private static void rename(String name) {
        // Casts to AnvilScreen, so an anvil screen must already be open.
        Minecraft minecraft = Minecraft.getInstance();
        AnvilMenu anvil = ((AnvilScreen) minecraft.screen).getMenu();
        // Starts at index 3 to skip the anvil's two input slots and its result slot, which are
        // indices 0 to 2. Only the first remote found is moved.
        for (int index = 3; index < anvil.slots.size(); index++) {
            if (JumperNaming.remote(anvil.getSlot(index).getItem())) {
                clickSlot(index, true);
                break;
            }
        }
        // Ctrl+A selects the whole name box, whose prefilled text the typed name then replaces.
        minecraft.keyPress(InputConstants.KEY_LCONTROL, 0, InputConstants.PRESS, 0);
        minecraft.keyPress(InputConstants.KEY_A, 0, InputConstants.PRESS, 0);
        minecraft.keyPress(InputConstants.KEY_A, 0, InputConstants.RELEASE, 0);
        minecraft.keyPress(InputConstants.KEY_LCONTROL, 0, InputConstants.RELEASE, 0);
        // Each character goes through charTyped, just as a keyboard would type it.
        for (char typed : name.toCharArray()) minecraft.keyboardHandler.charTyped(0, typed, 0);
        // Slot 2 is the anvil's result. Shift-clicking moves the renamed remote back into the
        // inventory.
        clickSlot(2, true);
        // One server tick lets the server apply the rename before the checks run.
        TestStart.server().tick(1);
    }

    /**
     * Returns the first remote in the main inventory list, or ItemStack.EMPTY if there is none.
     */
    private static ItemStack remoteIn(ServerPlayer player) {
        return player.getInventory().items.stream().filter(JumperNaming::remote).findFirst().orElse(ItemStack.EMPTY);
    }

    /**
     * The pilot takes the remote with a client click on the cradle's box, made while seated.
     */
    @Test
    void thePilotTakesTheRemoteFromItsCradleFromHisSeat() {
        PuddleJumper jumper = jumperAt(90100.5, 100, 80100.5);
        ServerPlayer pilot = TestStart.joined(90100.5, 100, 80100.5, 180);
        // The hand starts empty, so the assertion below can only pass if the remote lands there.
        pilot.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        try {
            jumper.sit(pilot, PuddleJumper.PILOT);
            // One tick lets the client see the pilot seated before it clicks.
            TestStart.server().tick(1);
            // Facing yaw 180 the jumper's frame has the world's axes: the pilot's client clicks the middle of the cradle.
            TestStart.click(new Vec3(jumper.getX() + (JumperRemote.MIN_X + JumperRemote.MAX_X) / 2, jumper.getY() + (JumperRemote.MIN_Y + JumperRemote.MAX_Y) / 2,
                    jumper.getZ() + (JumperRemote.MIN_Z + JumperRemote.MAX_Z) / 2), 1);
            // remoteIn false means the cradle is now empty.
            assertFalse(jumper.remoteIn());
            // The item in the pilot's hand is the remote for this jumper's UUID.
            assertEquals(jumper.getUUID(), JumperRemoteItem.jumper(pilot.getMainHandItem()));
        } finally {
            pilot.stopRiding();
            pilot.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            jumper.discard();
        }
    }

    /**
     * Renaming costs one gene point and one level. Renaming back to the ship's own number clears
     * the name.
     */
    @Test
    void renamingTheRemoteInAnAnvilNamesTheJumperForALevelAndSomeGeneAndItsNumberResetsIt() {
        ServerLevel level = CraftTesting.overworld();
        ServerPlayer player = TestStart.joined(88100.5, 120, 80000.5, 0);
        PuddleJumper jumper = jumperAt(88104.5, 120, 80000.5);
        // A stone floor two blocks south of the player, at y 119, gives the anvil somewhere to be
        // placed.
        BlockPos floor = new BlockPos(88100, 119, 80002);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ANVIL));
        // Slot 9 is the first main-inventory slot past the hotbar, so the remote sits outside the
        // hand that holds the anvil.
        player.getInventory().setItem(9, JumperRemoteItem.of(LanteaItems.JUMPER_REMOTE.get(), jumper.getUUID()));
        // Starting at strength 80 and level 2, the first rename should leave 79 and 1.
        AncientGenes.setStrength(player, 80);
        player.experienceLevel = 2;
        try {
            // His client places the anvil on the floor and opens it.
            TestStart.click(Vec3.atCenterOf(floor).add(0, 0.5, 0), 1);
            assertEquals(Blocks.ANVIL, level.getBlockState(floor.above()).getBlock());
            // A second click, on the anvil itself, opens its screen.
            TestStart.click(Vec3.atCenterOf(floor.above()), 1);
            assertTrue(Minecraft.getInstance().screen instanceof AnvilScreen, "the anvil's screen opens on the client");

            rename("Orion");
            assertEquals("Orion", jumper.name());
            assertEquals("Orion", JumperRemoteItem.name(remoteIn(player)));
            // 80 minus one gene point gives 79.
            assertEquals(79, AncientGenes.strength(player));
            // 2 minus one level gives 1.
            assertEquals(1, player.experienceLevel);

            // Its own number puts the ship back to bearing its number (no name of its own).
            rename(JumperNaming.numbered(level.getServer(), jumper.getUUID()));
            // An empty name means the ship has no name of its own.
            assertEquals("", jumper.name());
            assertEquals("", JumperRemoteItem.name(remoteIn(player)));
            assertEquals(0, player.experienceLevel);
        } finally {
            // The container is closed before the inventory is cleared and the anvil removed.
            player.closeContainer();
            player.getInventory().clearContent();
            level.setBlock(floor.above(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
            jumper.discard();
        }
    }
}

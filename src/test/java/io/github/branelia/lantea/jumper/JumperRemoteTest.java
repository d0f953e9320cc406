package io.github.branelia.lantea.jumper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.jumper.JumperCrystal;
import io.github.branelia.lantea.core.jumper.JumperRemote;
import io.github.branelia.lantea.item.JumperRemoteItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.gene.AncientGenes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J67-J68: the jumper remote's buttons, its cradle by the pilot's seat, and naming a jumper by renaming its remote in an anvil. */
class JumperRemoteTest {

    private static PuddleJumper jumperAt(double x, double y, double z) {
        ServerLevel level = CraftTesting.overworld();
        PuddleJumper jumper = LanteaEntities.PUDDLE_JUMPER.get().create(level);
        jumper.moveTo(x, y, z, 180, 0);
        level.addFreshEntity(jumper);
        return jumper;
    }

    private static void press(FakePlayer player, CustomPacketPayload button) {
        NetworkRegistry.setClient(() -> null, () -> player);
        try {
            PacketDistributor.sendToServer(button);
        } finally {
            NetworkRegistry.setClient(() -> null, () -> null);
        }
    }

    @Test
    void theRemotesButtonsPowerCloakAndDockItsJumperForAGeneCarrier() {
        ServerLevel level = CraftTesting.overworld();
        // The chunks round about are loaded, so the way there can be planned (unloaded ground reads solid).
        for (int cx = (30500 >> 4) - 4; cx <= (30500 >> 4) + 4; cx++)
            for (int cz = -4; cz <= 5; cz++) level.getChunk(cx, cz);
        PuddleJumper jumper = jumperAt(30500.5, 100, 10.5);
        BlockPos pad = new BlockPos(30500, 99, 30);
        level.setBlock(pad, LanteaBlocks.EARTH_JUMPER_PAD.get().defaultBlockState(), 3);
        FakePlayer player = CraftTesting.player(30506.5, 100, 10.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, JumperRemoteItem.of(LanteaItems.JUMPER_REMOTE.get(), jumper.getUUID()));
        try {
            AncientGenes.setStrength(player, 0);
            press(player, new JumperNetwork.PowerC2S());
            assertFalse(jumper.poweredOff(), "without the gene the remote does nothing");

            AncientGenes.setStrength(player, 100);
            press(player, new JumperNetwork.PowerC2S());
            assertTrue(jumper.poweredOff());
            press(player, new JumperNetwork.PowerC2S());
            assertFalse(jumper.poweredOff());

            jumper.setCrystals(0);
            press(player, new JumperNetwork.RemoteCloakC2S());
            assertFalse(jumper.cloaked(), "no cloak crystal in the bay");
            jumper.setCrystals(JumperCrystal.CLOAK.bit() | JumperCrystal.DRIVE.bit());
            press(player, new JumperNetwork.RemoteCloakC2S());
            assertTrue(jumper.cloaked());

            press(player, new JumperNetwork.RemoteDockC2S());
            assertTrue(jumper.onAutopilot(), () -> "on its way to the free pad: " + player.receivedMessages());
            press(player, new JumperNetwork.RemoteDockC2S());
            assertFalse(jumper.onAutopilot(), "a second press stops it");
        } finally {
            jumper.discard();
            player.discard();
            level.setBlock(pad, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Puts the remote held into the anvil's left slot, types the name and takes the result. */
    private static void rename(ServerPlayer player, AnvilMenu anvil, String name) {
        anvil.clicked(30 + player.getInventory().selected, 0, ClickType.QUICK_MOVE, player);
        anvil.setItemName(name);
        anvil.clicked(2, 0, ClickType.PICKUP, player);
        anvil.clicked(30 + player.getInventory().selected, 0, ClickType.PICKUP, player);
    }

    @Test
    void thePilotTakesTheRemoteFromItsCradleFromHisSeat() {
        PuddleJumper jumper = jumperAt(90100.5, 100, 80100.5);
        ServerPlayer pilot = TestStart.joined(90100.5, 100, 80100.5, 180);
        pilot.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        try {
            jumper.sit(pilot, PuddleJumper.PILOT);
            TestStart.server().tick(1);
            // Facing yaw 180 the jumper's frame has the world's axes: the pilot's client clicks the middle of the cradle.
            TestStart.click(new Vec3(jumper.getX() + (JumperRemote.MIN_X + JumperRemote.MAX_X) / 2, jumper.getY() + (JumperRemote.MIN_Y + JumperRemote.MAX_Y) / 2,
                    jumper.getZ() + (JumperRemote.MIN_Z + JumperRemote.MAX_Z) / 2), 1);
            assertFalse(jumper.remoteIn());
            assertEquals(jumper.getUUID(), JumperRemoteItem.jumper(pilot.getMainHandItem()));
        } finally {
            pilot.stopRiding();
            pilot.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            jumper.discard();
        }
    }

    @Test
    void renamingTheRemoteInAnAnvilNamesTheJumperForALevelAndSomeGeneAndItsNumberResetsIt() {
        ServerLevel level = CraftTesting.overworld();
        ServerPlayer player = TestStart.joined(88100.5, 120, 80000.5, 0);
        PuddleJumper jumper = jumperAt(88104.5, 120, 80000.5);
        BlockPos at = player.blockPosition().north(2);
        level.setBlock(at, Blocks.ANVIL.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, JumperRemoteItem.of(LanteaItems.JUMPER_REMOTE.get(), jumper.getUUID()));
        AncientGenes.setStrength(player, 80);
        player.experienceLevel = 2;
        try {
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
            AnvilMenu anvil = (AnvilMenu) player.containerMenu;
            assertTrue(Minecraft.getInstance().screen instanceof AnvilScreen, "the anvil's screen opens on the client");

            rename(player, anvil, "Orion");
            assertEquals("Orion", jumper.name());
            assertEquals("Orion", JumperRemoteItem.name(player.getMainHandItem()));
            assertEquals(79, AncientGenes.strength(player));
            assertEquals(1, player.experienceLevel);

            // Its own number puts the ship back to bearing its number (no name of its own).
            rename(player, anvil, JumperNaming.numbered(level.getServer(), jumper.getUUID()));
            assertEquals("", jumper.name());
            assertEquals("", JumperRemoteItem.name(player.getMainHandItem()));
            assertEquals(0, player.experienceLevel);
        } finally {
            player.closeContainer();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            jumper.discard();
        }
    }
}

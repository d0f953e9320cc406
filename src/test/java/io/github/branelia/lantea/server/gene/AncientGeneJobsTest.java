/*
 * Tests the Ancient gene features with fake players on the overworld. join places a FakePlayer
 * through the player list so login handling runs. The first test checks the login roll flag, the
 * gene command's show and set replies, and that logging in again keeps a set strength. The second
 * has the joined client player scan himself and another player, reading overlay message keys and
 * checking the scanner's cooldown. The third brews the therapy and uses it, accepting either
 * outcome as long as the reply matches the strength.
 */
package io.github.branelia.lantea.server.gene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J43-J46: the Ancient gene rolled at login, shown and set by command, scanned (on oneself or another), and given by therapy. */
class AncientGeneJobsTest {

    /**
     * Every fake player starts at the same spot, which the scanner test's floor is laid under.
     */
    private static ServerPlayer join(String name) {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(25000.5, 80, 500.5);
        // Going through placeNewPlayer, rather than only adding the entity, is what triggers the
        // login roll.
        start.server().getPlayerList().placeNewPlayer(player);
        return player;
    }

    private static String lastKey(Player player) {
        var messages = player.receivedMessages();
        Component last = messages.get(messages.size() - 1).message();
        return ((TranslatableContents) last.getContents()).getKey();
    }

    @Test
    void loggingInRollsTheGeneOnceAndTheCommandShowsAndSetsIt() {
        StandInLauncher start = TestStart.server();
        ServerPlayer player = join("GeneRoller");
        // getCompound gives an empty tag when a key is missing, so a missing flag fails the
        // assertion instead of throwing.
        var stored = player.getPersistentData().getCompound("PlayerPersisted").getCompound("lantea");
        assertTrue(stored.getBoolean("AncientGeneRolled"), "J43: the login rolls the gene");

        start.command("/lantea gene GeneRoller set 37");
        assertEquals(37, AncientGenes.strength(player));
        // start.command returns a translatable reply as its key followed by its arguments in
        // brackets.
        assertEquals(java.util.List.of("lantea.command.gene.carrier[GeneRoller, 37]"), start.command("/lantea gene GeneRoller"));
        start.command("/lantea gene GeneRoller set 0");
        // A strength of 0 is shown with the none key, not the carrier key.
        assertEquals(java.util.List.of("lantea.command.gene.none[GeneRoller, 0]"), start.command("/lantea gene GeneRoller"));
        // Set again before logging in again, so a fresh roll would show as a strength other than
        // 37.
        start.command("/lantea gene GeneRoller set 37");
        // A second login does not roll again over the set strength.
        start.server().getPlayerList().remove(player);
        start.server().getPlayerList().placeNewPlayer(player);
        assertEquals(37, AncientGenes.strength(player));
        start.server().getPlayerList().remove(player);
    }

    @Test
    void theScannerReportsTheUsersGene() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        // A floor under the joined player and the one he scans, two blocks before him.
        BlockPos floor = new BlockPos(25000, 79, 501);
        // A 5 by 5 floor at y 79 that spans z 499 to 503, under both the scanned player at z 500.5
        // and the joined one at z 502.5.
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-2, 0, -2), floor.offset(2, 0, 2))) level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
        ServerPlayer player = join("GeneScanned");
        AncientGenes.setStrength(player, 64);
        // Yaw 180 faces north, toward the other player two blocks away.
        ServerPlayer joined = TestStart.joined(25000.5, 80, 502.5, 180);
        // A copy, so the finally block can restore the joined player's persisted data after this
        // test changes his strength.
        CompoundTag persisted = joined.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG).copy();
        joined.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.ANCIENT_SCANNER.get()));
        Minecraft client = Minecraft.getInstance();
        try {
            // He scans himself, looking up: his client is told the result. The scanner then cools down: a scan at once is
            // refused, one a second after reports again.
            AncientGenes.setStrength(joined, 0);
            // A point straight overhead, so the scanner hits no entity and scans its user.
            TestStart.click(new Vec3(25000.5, 90, 502.5), 1);
            assertEquals("lantea.scanner.self.none", ((TranslatableContents) client.gui.getOverlayMessage().getContents()).getKey());
            AncientGenes.setStrength(joined, 64);
            // Still cooling down, so no new report comes; the overlay keeps the earlier none key
            // though the strength is now 64.
            TestStart.click(new Vec3(25000.5, 90, 502.5), 1);
            assertEquals("lantea.scanner.self.none", ((TranslatableContents) client.gui.getOverlayMessage().getContents()).getKey());
            // Twenty ticks, one second, end the cooldown.
            start.tick(20);
            TestStart.click(new Vec3(25000.5, 90, 502.5), 1);
            assertEquals("lantea.scanner.self.carrier", ((TranslatableContents) client.gui.getOverlayMessage().getContents()).getKey());

            // He sees the other on his client and right-clicks him with the scanner: his client is told the gene of the
            // one scanned. When that one leaves the server, he goes from that client.
            assertInstanceOf(RemotePlayer.class, client.level.getEntity(player.getId()));
            // Aims at the other player's body, just under a block above his feet.
            TestStart.click(new Vec3(25000.5, 80.9, 500.5), 1);
            Component report = client.gui.getOverlayMessage();
            assertEquals("lantea.scanner.other.carrier", ((TranslatableContents) report.getContents()).getKey());
            start.server().getPlayerList().remove(player);
            // One tick lets the removal reach the client, which then no longer has his entity.
            start.tick(1);
            assertNull(client.level.getEntity(player.getId()));
        } finally {
            // Removes him only if an assertion failed before the test removed him itself.
            if (start.server().getPlayerList().getPlayer(player.getUUID()) != null) start.server().getPlayerList().remove(player);
            joined.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            joined.getPersistentData().put(Player.PERSISTED_NBT_TAG, persisted);
            // Puts air back where the floor was laid.
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-2, 0, -2), floor.offset(2, 0, 2))) level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
    }

    @Test
    void theTherapyIsBrewedAndGivesTheGene() {
        StandInLauncher start = TestStart.server();
        // Brewing is asked of the server's potion brewing with the reagent as input and the
        // syringe as ingredient.
        ItemStack brewed = start.server().potionBrewing().mix(
                new ItemStack(LanteaItems.ATA_REAGENT.get()), new ItemStack(LanteaItems.EMPTY_SYRINGE.get()));
        assertTrue(brewed.is(LanteaItems.ATA_GENE_THERAPY.get()), "J46: syringe + reagent brews the therapy");

        ServerPlayer player = join("GeneTreated");
        // Starting from 0 makes a successful dose show as a positive strength.
        AncientGenes.setStrength(player, 0);
        ItemStack therapy = new ItemStack(LanteaItems.ATA_GENE_THERAPY.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, therapy);
        player.gameMode.useItem(player, player.level(), therapy, InteractionHand.MAIN_HAND);
        String key = lastKey(player);
        // The therapy may take or fail, so each reply key is checked against the matching
        // strength.
        if (key.equals("lantea.gene_therapy.took")) {
            assertTrue(AncientGenes.strength(player) > 0);
            assertTrue(AncientGenes.fromTherapy(player));
        } else {
            assertEquals("lantea.gene_therapy.failed", key);
            assertEquals(0, AncientGenes.strength(player));
        }
        // In either case the single dose leaves the hand empty.
        assertTrue(player.getMainHandItem().isEmpty(), "the dose is used up");
        start.server().getPlayerList().remove(player);
    }
}

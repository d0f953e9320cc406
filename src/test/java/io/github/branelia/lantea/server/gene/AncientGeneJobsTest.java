package io.github.branelia.lantea.server.gene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J43-J46: the Ancient gene rolled at login, shown and set by command, scanned (on oneself or another), and given by therapy. */
class AncientGeneJobsTest {

    private static ServerPlayer join(String name) {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(25000.5, 80, 500.5);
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
        var stored = player.getPersistentData().getCompound("PlayerPersisted").getCompound("lantea");
        assertTrue(stored.getBoolean("AncientGeneRolled"), "J43: the login rolls the gene");

        start.command("/lantea gene GeneRoller set 37");
        assertEquals(37, AncientGenes.strength(player));
        assertEquals(java.util.List.of("lantea.command.gene.carrier[GeneRoller, 37]"), start.command("/lantea gene GeneRoller"));
        start.command("/lantea gene GeneRoller set 0");
        assertEquals(java.util.List.of("lantea.command.gene.none[GeneRoller, 0]"), start.command("/lantea gene GeneRoller"));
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
        ServerPlayer player = join("GeneScanned");
        AncientGenes.setStrength(player, 0);
        ItemStack scanner = new ItemStack(LanteaItems.ANCIENT_SCANNER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, scanner);
        player.gameMode.useItem(player, player.level(), scanner, InteractionHand.MAIN_HAND);
        assertEquals("lantea.scanner.self.none", lastKey(player));

        AncientGenes.setStrength(player, 64);
        player.getCooldowns().removeCooldown(scanner.getItem());
        player.gameMode.useItem(player, player.level(), scanner, InteractionHand.MAIN_HAND);
        assertEquals("lantea.scanner.self.carrier", lastKey(player));

        // Used on another player, it reads theirs.
        ServerPlayer other = join("GeneOther");
        AncientGenes.setStrength(other, 0);
        player.interactOn(other, InteractionHand.MAIN_HAND);
        assertEquals("lantea.scanner.other.none", lastKey(player));
        start.server().getPlayerList().remove(other);
        start.server().getPlayerList().remove(player);
    }

    @Test
    void theTherapyIsBrewedAndGivesTheGene() {
        StandInLauncher start = TestStart.server();
        ItemStack brewed = start.server().potionBrewing().mix(
                new ItemStack(LanteaItems.ATA_REAGENT.get()), new ItemStack(LanteaItems.EMPTY_SYRINGE.get()));
        assertTrue(brewed.is(LanteaItems.ATA_GENE_THERAPY.get()), "J46: syringe + reagent brews the therapy");

        ServerPlayer player = join("GeneTreated");
        AncientGenes.setStrength(player, 0);
        ItemStack therapy = new ItemStack(LanteaItems.ATA_GENE_THERAPY.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, therapy);
        player.gameMode.useItem(player, player.level(), therapy, InteractionHand.MAIN_HAND);
        String key = lastKey(player);
        if (key.equals("lantea.gene_therapy.took")) {
            assertTrue(AncientGenes.strength(player) > 0);
            assertTrue(AncientGenes.fromTherapy(player));
        } else {
            assertEquals("lantea.gene_therapy.failed", key);
            assertEquals(0, AncientGenes.strength(player));
        }
        assertTrue(player.getMainHandItem().isEmpty(), "the dose is used up");
        start.server().getPlayerList().remove(player);
    }
}

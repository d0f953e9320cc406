package io.github.branelia.lantea.server.journey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J104: carrying the Praclarush address pieces fills the journey's advancements, and the last one tells the address. */
class PraclarushPiecesTest {

    private static boolean done(FakePlayer player, net.minecraft.resources.ResourceLocation id) {
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        return player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    private static long addressLines(FakePlayer player) {
        return player.receivedMessages().stream().map(Player.ReceivedMessage::message).map(Component::getContents)
          .filter(contents -> contents instanceof TranslatableContents t && t.getKey().equals("lantea.journey.praclarush_address.chat"))
          .count();
    }

    @Test
    void carryingAllThreePiecesRevealsTheAddressOnce() {
        var start = TestStart.server();
        ServerLevel overworld = start.server().overworld();
        FakePlayer player = new FakePlayer(overworld, new GameProfile(UUID.randomUUID(), "pieces"));
        player.setPos(47000.5, 100, 0.5);
        overworld.addFreshEntity(player);
        Item piece = LanteaItems.GATE_ADDRESS_PIECE.get();

        player.getInventory().add(GateAddressPieceItem.of(piece, "praclarush", 1));
        player.getInventory().add(GateAddressPieceItem.of(piece, "praclarush", 2));
        start.tick(40);
        assertTrue(done(player, JourneyAdvancements.PRACLARUSH_PIECE));
        assertFalse(done(player, JourneyAdvancements.PRACLARUSH_ADDRESS));

        player.getInventory().add(GateAddressPieceItem.of(piece, "praclarush", 3));
        start.tick(60);
        assertTrue(done(player, JourneyAdvancements.PRACLARUSH_PIECES));
        assertTrue(done(player, JourneyAdvancements.PRACLARUSH_ADDRESS));
        assertEquals(1, addressLines(player));
        player.discard();
    }
}

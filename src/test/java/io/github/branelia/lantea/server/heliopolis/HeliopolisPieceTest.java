/*
 * Starts the test server and places two fake players on Heliopolis. One stands in the middle of
 * the fortress chamber, and the other stands in the same column far above it. After 40 ticks, only
 * the player inside holds gate address pieces: a single stack of one item, with piece number 2.
 */
package io.github.branelia.lantea.server.heliopolis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J101: a traveller who stands in the fortress's chamber on Heliopolis is given the chamber's Praclarush piece, once; one outside is not. */
class HeliopolisPieceTest {

    /**
     * Creates a fake player with a new random profile, positions it and adds it to the level so
     * server ticks see it; the caller discards it when done.
     */
    private static FakePlayer at(ServerLevel level, double x, double y, double z) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "heliopolis"));
        player.setPos(x, y, z);
        level.addFreshEntity(player);
        return player;
    }

    private static List<ItemStack> pieces(FakePlayer player) {
        return player.getInventory().items.stream().filter(stack -> stack.is(LanteaItems.GATE_ADDRESS_PIECE.get())).toList();
    }

    @Test
    void theChamberGivesItsPieceOnce() {
        var start = TestStart.server();
        ServerLevel heliopolis = WorldsCommands.level("heliopolis");
        // The chamber's middle: the fortress origin (41, 106, 0) and the chamber's (23, -9, 11) from it.
        FakePlayer inside = at(heliopolis, 64.5, 97.5, 11.5);
        // This spot has the same x and z as the chamber's middle (41 + 23 = 64, 0 + 11 = 11, plus
        // 0.5 to centre on the block), but at y 140, 43 blocks above y 97, so only his height puts
        // him outside.
        FakePlayer above = at(heliopolis, 64.5, 140, 11.5);
        // Forty ticks give the chamber many chances to act, so finding exactly one stack of count
        // one afterwards shows that the gift is not repeated.
        start.tick(40);
        List<ItemStack> given = pieces(inside);
        assertEquals(1, given.size());
        assertEquals(1, given.get(0).getCount());
        assertEquals(2, GateAddressPieceItem.piece(given.get(0)));
        assertTrue(pieces(above).isEmpty());
        inside.discard();
        above.discard();
    }
}

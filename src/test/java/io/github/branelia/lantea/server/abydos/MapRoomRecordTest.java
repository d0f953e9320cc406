/*
 * Places a Map Room hub in the abydos level and ticks twice so the hub's record can work out its
 * address. A fake reader then uses a blank address card on the hub's south face. The card must end
 * up with exactly one note, whose address equals the one MapRoomRecords.written returns for that
 * level, and that address must have seven symbols. The hub is removed afterward, pass or fail.
 */
package io.github.branelia.lantea.server.abydos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.id.GateAddress;
import io.github.branelia.lantea.item.AddressCardItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J93: the Map Room's hub on Abydos shows its own world's address, and a reader holding an address card copies it down. */
class MapRoomRecordTest {

    @Test
    void theHubsAddressIsCopiedOntoAHeldCard() {
        var start = TestStart.server();
        ServerLevel abydos = WorldsCommands.level("abydos");
        BlockPos hub = new BlockPos(40000, 100, 8000);
        abydos.setBlock(hub, LanteaBlocks.MAP_ROOM_HUB.get().defaultBlockState(), 3);
        start.tick(2); // the record works out what it shows on its first tick
        // The reader is given only a position; the card is what is checked, through his main hand.
        FakePlayer reader = new FakePlayer(abydos, new GameProfile(UUID.randomUUID(), "reader"));
        reader.setPos(40000.5, 100, 8002.5);
        ItemStack card = new ItemStack(LanteaItems.ADDRESS_CARD.get());
        reader.setItemInHand(InteractionHand.MAIN_HAND, card);
        try {
            reader.gameMode.useItemOn(reader, abydos, card, InteractionHand.MAIN_HAND,
              new BlockHitResult(Vec3.atCenterOf(hub), Direction.SOUTH, hub, false));
            // written returns an Optional; orElseThrow fails the test if the level has no recorded
            // address.
            GateAddress abydosAddress = MapRoomRecords.written(abydos, -1).orElseThrow();
            var notes = AddressCardItem.notes(reader.getMainHandItem()).entries();
            assertEquals(1, notes.size());
            assertEquals(abydosAddress, notes.get(0).address());
            assertTrue(abydosAddress.symbols().size() == 7, "the Milky Way's galaxy symbol follows the six");
        } finally {
            // Removing the hub in finally keeps this block out of later tests in the shared level.
            abydos.removeBlock(hub, false);
        }
    }
}

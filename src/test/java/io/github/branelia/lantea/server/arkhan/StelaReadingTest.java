/*
 * Locates the wide stela in Arkhan's ruins, a level that generates it with its chunk, by scanning
 * its column upward. A fake reader then uses the stela twice with an empty hand. He must hold
 * exactly one Gate address piece stack, a single item numbered 3, and must have received two
 * different overlay messages, one for each reading.
 */
package io.github.branelia.lantea.server.arkhan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.arkhan.RuinsLayout;
import io.github.branelia.lantea.core.galaxy.Planet;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.worldgen.arkhan.RuinsSites;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J102: reading the wide stela of Arkhan's ruins shows its lines in turn and gives the reader one Praclarush address piece, once. */
class StelaReadingTest {

    @Test
    void readingTheWideStelaGivesItsPieceOnce() {
        TestStart.server();
        ServerLevel arkhan = WorldsCommands.level("arkhan");
        // The wide stela stands in the ruins, generated with their chunk.
        Planet.Column ruins = RuinsSites.of(arkhan.getChunkSource().getGenerator()).orElseThrow();
        // The first stela in the layout marked wide; its x and z are offsets from the ruins'
        // column.
        RuinsLayout.Stela wide = RuinsLayout.STELAE.stream().filter(RuinsLayout.Stela::wide).findFirst().orElseThrow();
        // The scan starts at the bottom of the build range in that column.
        BlockPos.MutableBlockPos stela = new BlockPos.MutableBlockPos(ruins.x() + wide.x(), arkhan.getMinBuildHeight(), ruins.z() + wide.z());
        // Loading the chunk first makes the block states read below come from the generated ruins.
        arkhan.getChunk(stela);
        while (!arkhan.getBlockState(stela).is(LanteaBlocks.WIDE_STELA.get()) && stela.getY() < arkhan.getMaxBuildHeight()) stela.move(Direction.UP);
        FakePlayer reader = new FakePlayer(arkhan, new GameProfile(UUID.randomUUID(), "reader"));
        // He stands two blocks along +z of the stela's centre, on the side of the south face that
        // the hit names.
        reader.setPos(stela.getX() + 0.5, stela.getY(), stela.getZ() + 2.5);
        arkhan.addFreshEntity(reader);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(stela), Direction.SOUTH, stela, false);

        reader.gameMode.useItemOn(reader, arkhan, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        // The second reading must give another line but no second piece.
        reader.gameMode.useItemOn(reader, arkhan, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);

        List<ItemStack> pieces = reader.getInventory().items.stream()
          .filter(stack -> stack.is(LanteaItems.GATE_ADDRESS_PIECE.get())).toList();
        assertEquals(1, pieces.size());
        // One stack of count 1 means the two readings gave one piece between them.
        assertEquals(1, pieces.get(0).getCount());
        assertEquals(3, GateAddressPieceItem.piece(pieces.get(0)));
        // Two readings, two different lines above the hotbar.
        List<Player.ReceivedMessage> lines = reader.receivedMessages().stream().filter(Player.ReceivedMessage::overlay).toList();
        assertEquals(2, lines.size());
        assertNotEquals(lines.get(0).message().getString(), lines.get(1).message().getString());
        reader.discard();
    }
}

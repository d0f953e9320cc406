package io.github.branelia.lantea.server.arkhan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.item.GateAddressPieceItem;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;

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

/** J102: reading Arkhan's wide stela shows its lines in turn and gives the reader one Praclarush address piece, once. */
class StelaReadingTest {

    @Test
    void readingTheWideStelaGivesItsPieceOnce() {
        TestStart.server();
        ServerLevel arkhan = WorldsCommands.level("arkhan");
        BlockPos stela = new BlockPos(40000, 100, 3000);
        arkhan.setBlock(stela, LanteaBlocks.WIDE_STELA.get().defaultBlockState(), 3);
        FakePlayer reader = new FakePlayer(arkhan, new GameProfile(UUID.randomUUID(), "reader"));
        reader.setPos(40000.5, 100, 3002.5);
        arkhan.addFreshEntity(reader);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(stela), Direction.SOUTH, stela, false);

        reader.gameMode.useItemOn(reader, arkhan, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
        reader.gameMode.useItemOn(reader, arkhan, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);

        List<ItemStack> pieces = reader.getInventory().items.stream()
          .filter(stack -> stack.is(LanteaItems.GATE_ADDRESS_PIECE.get())).toList();
        assertEquals(1, pieces.size());
        assertEquals(1, pieces.get(0).getCount());
        assertEquals(3, GateAddressPieceItem.piece(pieces.get(0)));
        // Two readings, two different lines above the hotbar.
        List<Player.ReceivedMessage> lines = reader.receivedMessages().stream().filter(Player.ReceivedMessage::overlay).toList();
        assertEquals(2, lines.size());
        assertNotEquals(lines.get(0).message().getString(), lines.get(1).message().getString());
        arkhan.removeBlock(stela, false);
    }
}

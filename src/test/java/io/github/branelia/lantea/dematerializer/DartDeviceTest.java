package io.github.branelia.lantea.dematerializer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.dart.WraithDart;
import io.github.branelia.lantea.jumper.CraftTesting;
import io.github.branelia.lantea.registry.LanteaEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

/** J74: a resting dart's beam device mined out of its socket, then put back from the hand. */
class DartDeviceTest {

    @Test
    void theDeviceIsMinedOutOfARestingDartAndPutBack() {
        ServerLevel level = CraftTesting.overworld();
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 10; dz++) level.setBlock(new BlockPos(32000 + dx, 99, 10 + dz), Blocks.STONE.defaultBlockState(), 3);
        WraithDart dart = LanteaEntities.WRAITH_DART.get().create(level);
        // Yaw 180 lays its frame on the world's axes: the socket is under it, 3.357 along.
        dart.moveTo(32000.5, 100, 10.5, 180, 0);
        level.addFreshEntity(dart);
        for (int i = 0; i < 100 && !dart.standing(); i++) TestStart.server().tick(1);
        assertTrue(dart.standing(), () -> "resting on the ground: " + dart.position());
        // Beside it, looking down and across at the socket.
        FakePlayer player = CraftTesting.player(32003.0, 100, 13.857, 90, (float) Math.toDegrees(Math.atan2(1.62 - 0.92, 2.5)));
        NetworkRegistry.setClient(() -> null, () -> player);
        try {
            // A dart comes with its device: it is mined out into the player's hands.
            assertTrue(DartBeams.fitted(dart));
            for (int i = 0; i < 600 && DartBeams.fitted(dart); i++) {
                PacketDistributor.sendToServer(new DartDevice.MineC2S(dart.getId(), true));
                TestStart.server().tick(1);
            }
            assertFalse(DartBeams.fitted(dart), "mined out");
            assertTrue(player.getMainHandItem().is(Dematerializers.BLOCK_ITEM.get()));

            // Held in the hand, it is put back in.
            PacketDistributor.sendToServer(new DartDevice.PutC2S(dart.getId()));
            assertTrue(DartBeams.fitted(dart), "put back");
            assertTrue(player.getMainHandItem().isEmpty());
        } finally {
            NetworkRegistry.setClient(() -> null, () -> null);
            dart.discard();
            player.discard();
        }
    }
}

/*
 * Builds a ZPM hub beside a gate through a fake player's item uses, offers it more modules than it
 * holds, and checks through the hubs service that it powers that gate. The player stays at one
 * spot, 10.5 east and 4.5 north of the gate's floor, for every placement, so both the gate and the
 * hub twelve blocks east are placed from there. A stone layer is laid first, and everything above
 * it is cleared in the finally block.
 */
package io.github.branelia.lantea.server.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.blockentity.ZpmHubBlockEntity;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.LanteaServerServices;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J33 the ZPM hub: set on its base, three modules at most, pooled to feed a gate nearby. */
class ZpmHubJobTest {

    /**
     * Right-clicks the top face of pos at point at, holding held in the main hand.
     */
    private static void use(ServerPlayer player, ServerLevel level, ItemStack held, BlockPos pos, Vec3 at) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(at, Direction.UP, pos, false));
    }

    @Test
    void aHubTakesThreeModulesAndFeedsTheGateNearby() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(21000, 69, 9000);
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 0, -6), floor.offset(16, 0, 6))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "HubKeeper"));
        player.setPos(floor.getX() + 10.5, floor.getY() + 1, floor.getZ() - 4.5);
        level.addFreshEntity(player);
        try {
            use(player, level, new ItemStack(LanteaItems.MILKY_WAY_STARGATE.get()), floor, Vec3.atCenterOf(floor).add(0, 0.5, 0));
            StargateControllerBlockEntity gate = null;
            // Keeps the last controller found in the 13 by 9 by 13 box around floor. assertNotNull
            // fails the test if placing the gate left none.
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 0, -6), floor.offset(6, 8, 6))) {
                if (level.getBlockEntity(p) instanceof StargateControllerBlockEntity found) gate = found;
            }
            assertNotNull(gate);

            BlockPos hubFloor = floor.east(12);
            use(player, level, new ItemStack(LanteaItems.ZPM_HUB_BASE.get()), hubFloor, Vec3.atCenterOf(hubFloor).add(0, 0.5, 0));
            // The hub item is used on the top of the base block, which is one block above
            // hubFloor.
            BlockPos base = hubFloor.above();
            use(player, level, new ItemStack(LanteaItems.ZPM_HUB.get()), base, Vec3.atCenterOf(base).add(0, 0.5, 0));
            ZpmHubBlockEntity hub = null;
            // The hub is searched from the base's level up to three blocks higher and two blocks
            // to each side.
            for (BlockPos p : BlockPos.betweenClosed(base.offset(-2, 0, -2), base.offset(2, 3, 2))) {
                if (level.getBlockEntity(p) instanceof ZpmHubBlockEntity found) hub = found;
            }
            assertNotNull(hub, "the hub sets down on its base");

            BlockPos hubPos = hub.getBlockPos();
            // Four modules are offered at the hub's middle point. With room for three, the fourth
            // is refused, so the last chat message carries lantea.zpm_hub.full.
            for (int i = 0; i < 4; i++) use(player, level, new ItemStack(LanteaItems.ZERO_POINT_MODULE.get()), hubPos, hub.middle());
            var told = player.receivedMessages();
            assertEquals("lantea.zpm_hub.full", ((TranslatableContents) told.get(told.size() - 1).message().getContents()).getKey());
            // Sixty ticks let the modules charge the hub, so stored() is above zero.
            start.tick(60);
            assertTrue(hub.stored() > 0);
            ZpmHubs hubs = LanteaServerServices.get(start.server()).orElseThrow().hubs();
            // nearest() must return this very hub for the gate twelve blocks away, and feeds()
            // must list exactly one hub in reach of it.
            assertEquals(hub, hubs.nearest(gate.gateId()).orElseThrow());
            assertEquals(1, hubs.feeds(gate.gateId()).size(), "the hub feeds the gate within reach");
        } finally {
            player.discard();
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 1, -6), floor.offset(16, 8, 6))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}

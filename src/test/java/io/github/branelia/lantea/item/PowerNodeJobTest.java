/*
 * Lays a 13x13 stone floor, sets a Pegasus gate down on it with the kit item, and finds its
 * controller by scanning the space above. A stack of four charged power nodes is used on the
 * controller three times: two fit, and the third is refused with the ground key. With the floor
 * removed, two more uses fit a third node and are refused with the full key, leaving one node in
 * hand. Everything above the floor level is cleared at the end.
 */
package io.github.branelia.lantea.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.StargateControllerBlockEntity;
import io.github.branelia.lantea.registry.LanteaItems;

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

/** J34 Pegasus power nodes: up to three fitted to an assembled Pegasus gate, the bottom one only off the ground. */
class PowerNodeJobTest {

    /**
     * The last chat message's translation key; the cast fails if that message is plain text.
     */
    private static String lastKey(ServerPlayer player) {
        var told = player.receivedMessages();
        return ((TranslatableContents) told.get(told.size() - 1).message().getContents()).getKey();
    }

    @Test
    void nodesFitAPegasusGateTwoOnTheGroundThreeRaisedAndNoMore() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(23000, 69, 8000);
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 0, -6), floor.offset(6, 0, 6))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "NodeFitter"));
        player.setPos(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() - 5.5);
        level.addFreshEntity(player);
        try {
            ItemStack kit = new ItemStack(LanteaItems.PEGASUS_STARGATE.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, kit);
            // The kit is used on the top face of the floor's centre block.
            player.gameMode.useItemOn(player, level, kit, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
            StargateControllerBlockEntity gate = null;
            // Scans the 13x13 area up to 8 blocks high, and the last controller found is kept.
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 0, -6), floor.offset(6, 8, 6))) {
                if (level.getBlockEntity(p) instanceof StargateControllerBlockEntity found) gate = found;
            }
            assertNotNull(gate, "the kit sets down a gate");
            start.tick(2);

            // Four nodes of charge 1000 each: one more than the gate can take, so the refusal can
            // be seen.
            ItemStack nodes = PowerNodeItem.withCharge(1000L);
            nodes.setCount(4);
            player.setItemInHand(InteractionHand.MAIN_HAND, nodes);
            BlockHitResult onController = new BlockHitResult(Vec3.atCenterOf(gate.getBlockPos()), Direction.NORTH, gate.getBlockPos(), false);
            // Each use reads the main hand again, since the stack shrinks as nodes fit.
            for (int i = 0; i < 3; i++) {
                player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, onController);
            }
            // The third use is refused, so only two nodes are fitted.
            assertEquals(2, gate.powerNodeCount(), "a gate standing on the ground has no bottom place");
            assertEquals("lantea.gate.power.node_ground", lastKey(player));

            // With the floor gone the gate no longer stands on ground, so the bottom place can
            // take a node.
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 0, -6), floor.offset(6, 0, 6))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
            // The fourth use fits the third node and the fifth is refused, so 4 - 3 = 1 node stays
            // in hand.
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, onController);
            player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, onController);
            assertEquals(3, gate.powerNodeCount());
            assertEquals(1, player.getMainHandItem().getCount());
            assertEquals("lantea.gate.power.node_full", lastKey(player));
        } finally {
            player.discard();
            // Starts one block above the floor, whose row the test body already cleared.
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-6, 1, -6), floor.offset(6, 8, 6))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}

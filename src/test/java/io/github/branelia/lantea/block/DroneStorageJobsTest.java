/*
 * Tests drone launch pads and drone racks through a fake player's right clicks on a stone floor.
 * Results are read from block states, the pad's drone count, the player's hand and inventory, and
 * the last translated message. Each test places its block from the item, loads drones, takes them
 * back, and afterwards clears the layer above the floor.
 */
package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.core.jumper.DroneRackCells;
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

/** J51 drone launch pads and J52 drone racks: loading drones and taking them back. */
class DroneStorageJobsTest {

    /**
     * The player stands one block up and two and a half blocks north of the floor's centre.
     * addFreshEntity puts it in the level without joining the player list.
     */
    private static ServerPlayer player(ServerLevel level, BlockPos near) {
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "DroneLoader"));
        player.setPos(near.getX() + 0.5, near.getY() + 1, near.getZ() - 2.5);
        level.addFreshEntity(player);
        return player;
    }

    private static void click(ServerPlayer player, ServerLevel level, BlockPos pos, Direction face) {
        // The hit point sits half a block from the centre toward the clicked face, so it lies on
        // that face's surface as a real click would.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false));
    }

    /**
     * This needs at least one received message, and the last one must be translatable. A
     * plain-text last message fails the cast, and an empty list fails the index.
     */
    private static String lastKey(ServerPlayer player) {
        var told = player.receivedMessages();
        return ((TranslatableContents) told.get(told.size() - 1).message().getContents()).getKey();
    }

    /**
     * Fills the 7×7 square from -3 to 3 on x and z. Called one layer up with AIR, it clears
     * whatever the test placed.
     */
    private static void floor(ServerLevel level, BlockPos floor, net.minecraft.world.level.block.Block block) {
        for (BlockPos at : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(3, 0, 3))) {
            level.setBlock(at, block.defaultBlockState(), 3);
        }
    }

    @Test
    void dronesAreLaidOnAPadAndTakenBackSneaking() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos floor = new BlockPos(29000, 69, 4000);
        floor(level, floor, Blocks.STONE);
        ServerPlayer player = player(level, floor);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.ANCIENT_DRONE_PAD.get()));
            click(player, level, floor, Direction.UP);
            BlockPos pad = floor.above();
            assertTrue(level.getBlockState(pad).getBlock() instanceof DroneLaunchPadBlock, "the item sets down a pad");

            // The player holds three drones and clicks twice: each click lays one, leaving 3 - 2 =
            // 1 in hand. origin maps the clicked pad to the position that drones reads its count
            // from.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DRONE.get(), 3));
            click(player, level, pad, Direction.UP);
            click(player, level, pad, Direction.UP);
            BlockPos origin = DroneLaunchPadBlock.origin(pad, level.getBlockState(pad));
            assertEquals(2, DroneLaunchPadBlock.drones(level, origin));
            assertEquals(1, player.getMainHandItem().getCount());

            // Sneaking lets an empty-handed click take a drone back. Three tries against two
            // drones make the last try find the pad empty, give nothing, and send the
            // drone_pad.empty message.
            player.setShiftKeyDown(true);
            int taken = 0;
            for (int i = 0; i < 3; i++) {
                // A drone taken lands in the empty hand, and sneaking with a full hand passes the pad by.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                click(player, level, pad, Direction.UP);
                // The hand is emptied before every click, so a drone that landed in it earlier is
                // gone, and countItem counts only what this click took.
                taken += player.getInventory().countItem(LanteaItems.DRONE.get());
            }
            assertEquals(2, taken);
            assertEquals(0, DroneLaunchPadBlock.drones(level, origin));
            assertEquals("lantea.drone_pad.empty", lastKey(player));
        } finally {
            player.discard();
            floor(level, floor.above(), Blocks.AIR);
        }
    }

    @Test
    void aRackHoldsOneDroneARackAndGivesThemBack() {
        ServerLevel level = TestStart.server().server().overworld();
        BlockPos floor = new BlockPos(29020, 69, 4000);
        floor(level, floor, Blocks.STONE);
        ServerPlayer player = player(level, floor);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DRONE_RACK.get()));
            click(player, level, floor, Direction.UP);
            BlockPos rack = floor.above();
            assertTrue(level.getBlockState(rack).getBlock() instanceof DroneRackBlock);
            // Capacity is read from the placed rack's RACKS property through DroneRackCells.count,
            // so the checks follow whatever value the rack starts with.
            int capacity = DroneRackCells.count(level.getBlockState(rack).getValue(DroneRackBlock.RACKS));

            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LanteaItems.DRONE.get(), 5));
            // There are capacity + 1 clicks with five drones, one click more than fits. The last
            // click is turned away with drone_rack.full, and 5 - capacity drones stay in hand;
            // this needs capacity to be at most 5.
            for (int i = 0; i <= capacity; i++) click(player, level, rack, Direction.NORTH);
            assertEquals(capacity, level.getBlockState(rack).getValue(DroneRackBlock.DRONES));
            assertEquals("lantea.drone_rack.full", lastKey(player));
            assertEquals(5 - capacity, player.getMainHandItem().getCount());

            // An empty-handed click takes one drone out of the rack, dropping DRONES to capacity -
            // 1.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            click(player, level, rack, Direction.NORTH);
            assertEquals(capacity - 1, level.getBlockState(rack).getValue(DroneRackBlock.DRONES));
            assertTrue(player.getMainHandItem().isEmpty(), "the drone taken does not go to the empty hand");
        } finally {
            player.discard();
            floor(level, floor.above(), Blocks.AIR);
        }
    }
}

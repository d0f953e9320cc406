/*
 * Places a mark-one naquadah generator with a fake player's click, then drives it through its
 * item-handler capability and the server clock. A stone block east of the spot makes the first
 * placement fail; with it removed the second placement succeeds. An empty-hand click then opens
 * the menu, a vial and a dirt block are offered to the full slot, and twenty ticks later the vial
 * has been spent into stored energy. The finally block closes the menu, removes the player and
 * clears a 5×5 box two layers high above the floor.
 */
package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.NaquadahGeneratorBlockEntity;
import io.github.branelia.lantea.menu.NaquadahGeneratorMenu;
import io.github.branelia.lantea.registry.LanteaBlocks;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J29 the naquadah generator: the overhang check, its screen, and a vial poured and burnt into the buffer. */
class NaquadahGeneratorJobTest {

    @Test
    void aMarkOneGeneratorNeedsRoomForItsOverhangAndBurnsAVialIntoItsBuffer() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(26000, 69, 5000);
        BlockPos at = floor.above();
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-2, 0, -2), floor.offset(2, 0, 2))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "GeneratorHand"));
        // The player stands two and a half blocks north of the spot, and its position sets the
        // facing the placement checks against.
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() - 2.5);
        level.addFreshEntity(player);
        // This one hit, on top of the floor block's centre, is reused for both placement tries.
        BlockHitResult onFloor = new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        try {
            // Facing the player (north), the casing reaches east and west: a stone block east refuses it.
            level.setBlock(at.east(), Blocks.STONE.defaultBlockState(), 3);
            ItemStack item = new ItemStack(LanteaItems.NAQUADAH_GENERATOR_MK1.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, item);
            player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND, onFloor);
            // The refused placement leaves the spot as air, and the same item stack is tried again
            // once the east block is cleared.
            assertTrue(level.getBlockState(at).isAir(), "no room for the overhang");

            level.setBlock(at.east(), Blocks.AIR.defaultBlockState(), 3);
            player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND, onFloor);
            assertTrue(level.getBlockState(at).is(LanteaBlocks.NAQUADAH_GENERATOR_MK1.get()));
            NaquadahGeneratorBlockEntity generator = (NaquadahGeneratorBlockEntity) level.getBlockEntity(at);

            // The empty hand clicks the north face, the side facing the player.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false));
            assertTrue(player.containerMenu instanceof NaquadahGeneratorMenu, "a click opens the generator's screen");

            // The handler is looked up through the UP face. FULL_SLOT takes vials in, and
            // EMPTY_SLOT receives the emptied vial.
            var items = level.getCapability(Capabilities.ItemHandler.BLOCK, at, Direction.UP);
            // With simulate false the vial really goes in, and an empty remainder confirms it. The
            // dirt comes back whole, with count 1.
            assertTrue(items.insertItem(NaquadahGeneratorBlockEntity.FULL_SLOT,
                    new ItemStack(LanteaItems.NAQUADAH_VIAL.get()), false).isEmpty());
            assertEquals(1, items.insertItem(NaquadahGeneratorBlockEntity.FULL_SLOT,
                    new ItemStack(Blocks.DIRT), false).getCount(), "only vials go in");
            // Twenty ticks let the generator empty the vial into EMPTY_SLOT and raise the socket's
            // stored energy above zero.
            start.tick(20);
            assertTrue(items.getStackInSlot(NaquadahGeneratorBlockEntity.FULL_SLOT).isEmpty());
            assertTrue(items.getStackInSlot(NaquadahGeneratorBlockEntity.EMPTY_SLOT).is(LanteaItems.EMPTY_NAQUADAH_VIAL.get()));
            assertTrue(generator.socket().getEnergyStored() > 0, "the vial burns into the buffer");
        } finally {
            player.closeContainer();
            player.discard();
            for (BlockPos p : BlockPos.betweenClosed(at.offset(-2, 0, -2), at.offset(2, 1, 2))) {
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }
}

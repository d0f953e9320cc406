/*
 * Drives an Atlantis door on the running server through a fake player's clicks and counts its open
 * parts after each step. The steps run in order because each one depends on the door state and the
 * fifty-tick wait left by the one before. The finally block clears the lever, the twelve cells and
 * the floor, so nearby tests start from air.
 */
package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.AtlantisDoorBlockEntity;
import io.github.branelia.lantea.registry.LanteaItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * J80: an Atlantis door placed stands as twelve parts; a click on any part slides them all, at most once in fifty ticks,
 * and a locked door refuses; a redstone signal beside it opens it.
 */
class AtlantisDoorTest {

    /**
     * The stack goes into the main hand before the use call so the held item matches the stack
     * passed in. The hit is at the block's centre on the given face, so a click on the floor's UP
     * face places the door one block above the floor.
     */
    private static void click(FakePlayer player, ItemStack held, BlockPos at, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        player.gameMode.useItemOn(player, player.level(), held, InteractionHand.MAIN_HAND,
          new BlockHitResult(Vec3.atCenterOf(at), face, at, false));
    }

    /**
     * Scans x from -1 to 1 and y from 0 to 3, so a fully open door counts 3 × 4 = 12. The
     * instanceof check skips cells holding other blocks, which have no OPEN property to read.
     */
    private static long open(ServerLevel level, BlockPos master) {
        long open = 0;
        for (int x = -1; x <= 1; x++) for (int y = 0; y < 4; y++) {
            var state = level.getBlockState(master.offset(x, y, 0));
            if (state.getBlock() instanceof AtlantisDoorBlock && state.getValue(AtlantisDoorBlock.OPEN)) open++;
        }
        return open;
    }

    @Test
    void aClickSlidesTheWholeDoorOnceInFiftyTicksUnlessLocked() {
        var start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos floor = new BlockPos(41000, 99, 0);
        BlockPos master = floor.above();
        BlockPos lever = master.west(2);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "door"));
        player.setPos(41000.5, 100, 3.5);
        player.setYRot(180); // looking north, at the door
        try {
            click(player, new ItemStack(LanteaItems.ATLANTIS_DOOR.get()), floor, Direction.UP);
            assertTrue(level.getBlockState(master).getBlock() instanceof AtlantisDoorBlock);
            assertEquals(0, open(level, master));

            // This click lands on the top-right part, three up and one east, not on the master, so
            // it shows that any part moves all twelve.
            click(player, ItemStack.EMPTY, master.above(3).east(), Direction.SOUTH);
            assertEquals(12, open(level, master));
            click(player, ItemStack.EMPTY, master, Direction.SOUTH);
            assertEquals(12, open(level, master), "a second click within fifty ticks is ignored");

            // After the fifty-tick wait the cooldown no longer blocks clicks, so the next result
            // turns on the set(2, true) flag alone.
            start.tick(50);
            ((AtlantisDoorBlockEntity) level.getBlockEntity(master)).set(2, true);
            click(player, ItemStack.EMPTY, master, Direction.SOUTH);
            assertEquals(12, open(level, master), "a locked door does not answer");
            ((AtlantisDoorBlockEntity) level.getBlockEntity(master)).set(2, false);
            click(player, ItemStack.EMPTY, master, Direction.SOUTH);
            assertFalse(level.getBlockState(master).getValue(AtlantisDoorBlock.OPEN));

            // A lever beside a part drives the door by redstone: on opens it, off closes it.
            level.setBlock(lever, Blocks.LEVER.defaultBlockState(), 3);
            // The lever stands two west of the master, next to the west column. Each click flips
            // it: first on, so all 12 open, then off, so 0 stay open.
            click(player, ItemStack.EMPTY, lever, Direction.SOUTH);
            assertEquals(12, open(level, master));
            click(player, ItemStack.EMPTY, lever, Direction.SOUTH);
            assertEquals(0, open(level, master));
        } finally {
            // Removal runs even when an assertion fails: the lever first, then every door cell,
            // then the floor.
            level.removeBlock(lever, false);
            for (int x = -1; x <= 1; x++) for (int y = 0; y < 4; y++) level.removeBlock(master.offset(x, y, 0), false);
            level.removeBlock(floor, false);
        }
    }
}

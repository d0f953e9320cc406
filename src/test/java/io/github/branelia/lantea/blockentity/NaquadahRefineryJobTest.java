/*
 * Checks the naquadah refinery on a running server. An empty-hand click opens its menu. Its input
 * slots, filled through the block's item handler, then produce one full vial after 450 ticks. Slot
 * indices come from the constants on NaquadahRefineryBlockEntity, so the test does not depend on
 * their values. The finally block removes the player and the refinery but leaves the stone under
 * it.
 */
package io.github.branelia.lantea.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.menu.NaquadahRefineryMenu;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J30 the naquadah refinery: four nuggets, water and an empty vial, over a fire, make a full vial. */
class NaquadahRefineryJobTest {

    @Test
    void nuggetsWaterAndFuelRefineIntoAVial() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        BlockPos at = new BlockPos(27000, 70, 6000);
        // The refinery is placed on stone.
        level.setBlock(at.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(at, LanteaBlocks.NAQUADAH_REFINERY.get().defaultBlockState(), 3);
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "Refiner"));
        player.setPos(at.getX() + 0.5, at.getY(), at.getZ() - 1.5);
        level.addFreshEntity(player);
        try {
            // An empty-hand click on the NORTH face must open the refinery's menu. The menu is
            // closed again before the slots are filled.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false));
            assertTrue(player.containerMenu instanceof NaquadahRefineryMenu, "a click opens the refinery's screen");
            player.closeContainer();

            // The item handler is taken from the UP face. Every insertItem below passes false, so
            // the items are actually inserted rather than only simulated.
            var items = level.getCapability(Capabilities.ItemHandler.BLOCK, at, Direction.UP);
            // One run's inputs are four nuggets on the left, an empty vial on the right, a water
            // bucket, and a single coal as fuel.
            items.insertItem(NaquadahRefineryBlockEntity.LEFT_INPUT_SLOT, new ItemStack(LanteaItems.NAQUADAH_NUGGET.get(), 4), false);
            items.insertItem(NaquadahRefineryBlockEntity.RIGHT_INPUT_SLOT, new ItemStack(LanteaItems.EMPTY_NAQUADAH_VIAL.get()), false);
            items.insertItem(NaquadahRefineryBlockEntity.WATER_SLOT, new ItemStack(Items.WATER_BUCKET), false);
            items.insertItem(NaquadahRefineryBlockEntity.FUEL_SLOT, new ItemStack(Items.COAL), false);
            start.tick(450);
            // After 450 ticks the FULL slot must hold exactly one naquadah vial, and the left
            // input slot must be empty.
            assertEquals(1, items.getStackInSlot(NaquadahRefineryBlockEntity.FULL_SLOT).getCount());
            assertTrue(items.getStackInSlot(NaquadahRefineryBlockEntity.FULL_SLOT).is(LanteaItems.NAQUADAH_VIAL.get()));
            assertTrue(items.getStackInSlot(NaquadahRefineryBlockEntity.LEFT_INPUT_SLOT).isEmpty(), "the nuggets are used");
        } finally {
            player.discard();
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}

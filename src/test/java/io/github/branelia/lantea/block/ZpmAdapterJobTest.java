/*
 * Checks the ZPM adapter on a running server: a charged module is clicked into a newly placed
 * adapter, energy is drawn from it through the block's downward capability once it is seated, and
 * two empty-hand clicks raise it and give it back to the player. The adapter block, its block
 * entity, the energy capability and the fake player all share one position. The order of clicks
 * and ticks matters. The module serves no energy until it has had ticks to seat, and it only comes
 * out after a click has raised it and further ticks have passed. The finally block removes the
 * player and sets the adapter position back to air, whether or not an assertion failed.
 */
package io.github.branelia.lantea.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.blockentity.ZpmAdapterBlockEntity;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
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

/** J32 the ZPM adapter, with J35 the module's and the adapter's energy capabilities. */
class ZpmAdapterJobTest {

    @Test
    void aModuleSetInTheAdapterServesEnergyBelowAndIsRaisedThenTaken() {
        StandInLauncher start = TestStart.server();
        ServerLevel level = start.server().overworld();
        // The position is far from the spots the other tests in this document use, so their blocks
        // do not overlap in the shared overworld.
        BlockPos pos = new BlockPos(27000, 70, 2000);
        level.setBlock(pos, LanteaBlocks.ZPM_ADAPTER.get().defaultBlockState(), 3);
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "ZpmKeeper"));
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() - 1.5);
        level.addFreshEntity(player);
        // The hit is at the centre of the adapter's top face. The insert click and both removal
        // clicks reuse this same target.
        BlockHitResult top = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        try {
            ItemStack zpm = new ItemStack(LanteaItems.ZERO_POINT_MODULE.get());
            assertNotNull(zpm.getCapability(Capabilities.EnergyStorage.ITEM), "J35: a ZPM is an FE item");
            // The module starts with 1,000,000 stored units. The drain check below subtracts from
            // this baseline.
            ZeroPointModuleItem.setStored(zpm, 1_000_000L);
            player.setItemInHand(InteractionHand.MAIN_HAND, zpm);
            player.gameMode.useItemOn(player, level, zpm, InteractionHand.MAIN_HAND, top);
            ZpmAdapterBlockEntity box = (ZpmAdapterBlockEntity) level.getBlockEntity(pos);
            assertEquals(LanteaItems.ZERO_POINT_MODULE.get(), box.module().getItem());
            assertTrue(player.getMainHandItem().isEmpty(), "the module leaves the hand");

            // Energy is offered only on the bottom face: the DOWN query must return a storage,
            // while the UP query must return null.
            var below = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.DOWN);
            assertNotNull(below);
            assertNull(level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.UP));
            // No ticks have passed yet, so the module is in the box but not seated, and a real
            // extraction yields 0.
            assertEquals(0, below.extractEnergy(1000, false), "nothing before the module is seated");
            // Forty ticks give the module time to seat, after which the same storage object starts
            // yielding energy.
            start.tick(40);
            assertTrue(box.seated());
            int taken = below.extractEnergy(1000, false);
            assertTrue(taken > 0);
            // The stored amount drops by the FE taken divided by fePerEu(). Java evaluates the
            // division before the subtraction, so with 1000 FE taken and a rate of 4, the expected
            // value is 1,000,000 - 250 = 999,750.
            assertEquals(1_000_000L - taken / io.github.branelia.lantea.energy.GateCableInput.fePerEu(),
                    ZeroPointModuleItem.stored(box.module()));

            // Empty-handed: the first click raises, the second (once risen) hands it back.
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, top);
            // The second click comes only after these twenty ticks, once the module has risen.
            start.tick(20);
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, top);
            assertTrue(box.module().isEmpty());
            assertTrue(player.getInventory().contains(s -> s.is(LanteaItems.ZERO_POINT_MODULE.get())));
        } finally {
            // This runs even when an assertion fails, so neither the fake player nor the adapter
            // stays in the level.
            player.discard();
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}

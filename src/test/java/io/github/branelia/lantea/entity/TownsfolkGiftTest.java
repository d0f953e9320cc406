package io.github.branelia.lantea.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.registry.LanteaEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * J88: an Athosian right-clicked with food takes one as a gift; spoiled food is declined and stays in the hand. The game's
 * foods count as food: an apple the joined player gives is taken.
 */
class TownsfolkGiftTest {

    @Test
    void anAthosianTakesOneLoafAndDeclinesRottenFlesh() {
        var start = TestStart.server();
        ServerLevel athos = WorldsCommands.level("athos");
        AthosianEntity host = LanteaEntities.ATHOSIAN.get().create(athos);
        host.setPos(40000.5, 100, 6000.5);
        athos.addFreshEntity(host);
        FakePlayer guest = new FakePlayer(athos, new GameProfile(UUID.randomUUID(), "guest"));
        guest.setPos(40001.5, 100, 6000.5);
        try {
            guest.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ROTTEN_FLESH, 2));
            host.interact(guest, InteractionHand.MAIN_HAND);
            assertEquals(2, guest.getMainHandItem().getCount());
            assertTrue(host.getMainHandItem().isEmpty());

            start.tick(31); // they answer at most once in thirty ticks
            guest.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD, 3));
            host.interact(guest, InteractionHand.MAIN_HAND);
            assertEquals(2, guest.getMainHandItem().getCount());
            assertTrue(host.getMainHandItem().is(Items.BREAD));
            assertEquals(1, host.getMainHandItem().getCount());
            assertTrue(host.holdingGift());
        } finally {
            host.discard();
        }
    }

    @Test
    void anAthosianTakesAnAppleGivenByTheJoinedPlayersRightClick() {
        var start = TestStart.server();
        ServerLevel athos = WorldsCommands.level("athos");
        BlockPos floor = new BlockPos(40010, 179, 6000);
        for (BlockPos p : BlockPos.betweenClosed(floor.offset(-2, 0, -2), floor.offset(2, 0, 2))) athos.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState());
        AthosianEntity host = LanteaEntities.ATHOSIAN.get().create(athos);
        host.setNoAi(true); // a stroll could take him out of the guest's reach before the click
        host.setPos(40010.5, 180, 6000.5);
        athos.addFreshEntity(host);
        ServerPlayer guest = TestStart.joined(athos, 40012.5, 180, 6000.5, 90);
        try {
            guest.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 2));
            // They may greet him as he comes (on their tenth tick), and answer nobody for thirty ticks after.
            start.tick(40);
            TestStart.click(host.getEyePosition(), 1);
            assertEquals(1, guest.getMainHandItem().getCount());
            assertTrue(host.getMainHandItem().is(Items.APPLE));
        } finally {
            host.discard();
            guest.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            for (BlockPos p : BlockPos.betweenClosed(floor.offset(-2, 0, -2), floor.offset(2, 0, 2))) athos.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            TestStart.joined(86000.5, 100, 80000.5, 0);
        }
    }
}

package io.github.branelia.lantea.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.registry.LanteaEntities;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J88: an Athosian right-clicked with food takes one as a gift; spoiled food is declined and stays in the hand. */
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
}

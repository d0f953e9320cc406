package io.github.branelia.lantea.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.core.pxy887.SalishRole;
import io.github.branelia.lantea.registry.LanteaEntities;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MerchantMenu;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J90: a Salish trader, right-clicked, opens the day's deals for one customer at a time. */
class SalishTraderTest {

    private static FakePlayer visitor(ServerLevel level, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.setPos(40001.5, 100, 5000.5);
        level.addFreshEntity(player);
        return player;
    }

    @Test
    void aTraderOpensItsDealsToOneCustomerAtATime() {
        TestStart.server();
        ServerLevel pxy = WorldsCommands.level("pxy887");
        SalishEntity trader = LanteaEntities.SALISH.get().create(pxy);
        trader.setPos(40000.5, 100, 5000.5);
        trader.become(SalishRole.WEAVER, 0, 1L);
        pxy.addFreshEntity(trader);
        FakePlayer first = visitor(pxy, "customer");
        FakePlayer second = visitor(pxy, "waiting");
        try {
            trader.interact(first, InteractionHand.MAIN_HAND);
            assertTrue(first.containerMenu instanceof MerchantMenu menu && !menu.getOffers().isEmpty());
            trader.interact(second, InteractionHand.MAIN_HAND);
            assertFalse(second.containerMenu instanceof MerchantMenu);
            assertNotSame(second, trader.getTradingPlayer());
        } finally {
            first.closeContainer();
            trader.discard();
            first.discard();
            second.discard();
        }
    }
}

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MerchantMenu;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/** J90: a Salish trader, right-clicked, opens the day's deals to one customer at a time, on his client. */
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
        ServerPlayer first = TestStart.joined(88000.5, 120, 80000.5, 0);
        first.teleportTo(pxy, 40001.5, 100, 5000.5, 90, 0);
        FakePlayer second = visitor(pxy, "waiting");
        try {
            first.interactOn(trader, InteractionHand.MAIN_HAND);
            assertTrue(first.containerMenu instanceof MerchantMenu menu && !menu.getOffers().isEmpty());
            // The deals reach the customer's client, in the trading screen it opens.
            assertTrue(Minecraft.getInstance().screen instanceof MerchantScreen screen
                && screen.getMenu().getOffers().size() == trader.getOffers().size());
            second.interactOn(trader, InteractionHand.MAIN_HAND);
            assertFalse(second.containerMenu instanceof MerchantMenu);
            assertNotSame(second, trader.getTradingPlayer());
        } finally {
            first.closeContainer();
            first.teleportTo(TestStart.server().server().overworld(), 88000.5, 120, 80000.5, 0, 0);
            trader.discard();
            second.discard();
        }
    }
}

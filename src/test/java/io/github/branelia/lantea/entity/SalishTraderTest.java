/*
 * Tests trading with the mod's merchants through the running client: a Salish trader made a weaver
 * in the pxy887 level, and Lirra, a Daganian whose offer sells a map piece tracked by PieceTrades
 * in the Sudaria crypt level. Each test spawns the merchant, brings the joined player to it, and
 * checks the merchant menu on both server and client. In finally it closes the menu, restores the
 * player and discards the entities. The second test also drives the client's mouse over the
 * MerchantScreen and returns the piece through PieceTrades.back so its offer is in stock again.
 */
package io.github.branelia.lantea.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import io.github.branelia.lantea.TestStart;
import io.github.branelia.lantea.WorldsCommands;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.pxy887.SalishRole;
import io.github.branelia.lantea.core.sudaria.DaganRole;
import io.github.branelia.lantea.registry.LanteaEntities;
import io.github.branelia.lantea.registry.LanteaItems;
import io.github.branelia.lantea.server.brotherhood.PieceTrades;
import io.github.branelia.lantea.server.brotherhood.SudariaCrypt;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.junit.jupiter.api.Test;

/**
 * J90: a Salish trader, right-clicked, opens the day's deals to one customer at a time, on his client; Lirra sells her map
 * piece through the trading screen.
 */
class SalishTraderTest {

    /**
     * The visitor stands at the same point the first customer is teleported to, one block east of
     * the trader; as a fake player he has no client, so only his server-side menu can be checked.
     */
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
        // The role is set before the trader is added, so he enters the level already a weaver with
        // his day's offers.
        trader.become(SalishRole.WEAVER, 0, 1L);
        pxy.addFreshEntity(trader);
        // The first customer is the joined player, whose client shows the screen; finally
        // teleports him back to the overworld for later tests.
        ServerPlayer first = TestStart.joined(88000.5, 120, 80000.5, 0);
        first.teleportTo(pxy, 40001.5, 100, 5000.5, 90, 0);
        FakePlayer second = visitor(pxy, "waiting");
        try {
            // This click makes him the trader's customer, so his server menu must hold offers and
            // the client screen must show as many offers as the trader has.
            first.interactOn(trader, InteractionHand.MAIN_HAND);
            assertTrue(first.containerMenu instanceof MerchantMenu menu && !menu.getOffers().isEmpty());
            // The deals reach the customer's client, in the trading screen it opens.
            assertTrue(Minecraft.getInstance().screen instanceof MerchantScreen screen
                && screen.getMenu().getOffers().size() == trader.getOffers().size());
            // While the first customer still has the menu open, the second one's click gets no
            // merchant menu and the trader's trading player stays someone else.
            second.interactOn(trader, InteractionHand.MAIN_HAND);
            assertFalse(second.containerMenu instanceof MerchantMenu);
            assertNotSame(second, trader.getTradingPlayer());
        } finally {
            // Closing the container ends the trade before the player is moved back and the trader
            // discarded.
            first.closeContainer();
            first.teleportTo(TestStart.server().server().overworld(), 88000.5, 120, 80000.5, 0, 0);
            trader.discard();
            second.discard();
        }
    }

    /** The client's mouse clicks at the point of the open screen. */
    private static void click(double x, double y) {
        // A press then a release at the same point, so the open screen receives a whole click.
        Minecraft.getInstance().mouseClick(x, y, 0, true);
        Minecraft.getInstance().mouseClick(x, y, 0, false);
    }

    @Test
    void heBuysLirrasMapPieceWithBreadThroughTheTradingScreen() {
        ServerLevel overworld = TestStart.server().server().overworld();
        ServerLevel sudaria = TestStart.server().server().getLevel(SudariaCrypt.SUDARIA);
        // The piece Lirra sells is looked up first so finally can hand it back through
        // PieceTrades.back.
        int piece = PieceTrades.piece(sudaria, DaganRole.LIRRA);
        DaganianEntity lirra = LanteaEntities.DAGANIAN.get().create(overworld);
        lirra.become(DaganRole.LIRRA, 0, 1L);
        lirra.moveTo(88300.5, 120, 80002.5, 180, 0);
        overworld.addFreshEntity(lirra);
        // Lirra stands two blocks south of the player at yaw 180, facing north toward him, while
        // his yaw 0 faces south toward her.
        TestStart.ground(overworld, 88300.5, 120, 80000.5);
        ServerPlayer player = TestStart.joined(88300.5, 120, 80000.5, 0);
        player.getInventory().clearContent();
        // Slot 9 is the first main-inventory slot above the hotbar; after clearing, these 20
        // loaves are the only bread the trade can use.
        player.getInventory().setItem(9, new ItemStack(Items.BREAD, 20));
        try {
            // The offer must be in stock before the trade; the last assertion checks that it is
            // out of stock after.
            assertFalse(PieceTrades.offer(sudaria, DaganRole.LIRRA).orElseThrow().isOutOfStock());
            TestStart.click(lirra.position().add(0, lirra.getBbHeight() / 2, 0), 1);
            TestStart.server().tick(1);
            MerchantScreen screen = assertInstanceOf(MerchantScreen.class, Minecraft.getInstance().screen);

            // He chooses her offer by its button; his bread fills the payment slot and the piece shows as the result.
            click(screen.getGuiLeft() + 5 + 44, screen.getGuiTop() + 18 + 10);
            // Choosing the offer moves the whole 20-loaf stack into payment slot 0, not just the
            // price; the price is only taken when the result in slot 2 is picked up.
            assertEquals(20, screen.getMenu().getSlot(0).getItem().getCount());
            assertTrue(screen.getMenu().getSlot(0).getItem().is(Items.BREAD));
            assertTrue(screen.getMenu().getSlot(2).getItem().is(LanteaItems.BROTHERHOOD_MAP_PIECE.get()));

            // He takes the piece and puts it in his hotbar, then closes the screen.
            TestStart.clickSlot(screen, screen.getMenu().getSlot(2), false);
            // Slot 30 is the first hotbar slot, since merchant menu slots 0 to 2 are the trade, 3
            // to 29 the main inventory and 30 to 38 the hotbar.
            TestStart.clickSlot(screen, screen.getMenu().getSlot(30), false);
            // Closing the screen returns the unused bread from the payment slot, and one tick lets
            // the server finish the close.
            TestStart.press(InputConstants.KEY_ESCAPE);
            TestStart.server().tick(1);
            assertNull(Minecraft.getInstance().screen);
            assertEquals(1, player.getInventory().countItem(LanteaItems.BROTHERHOOD_MAP_PIECE.get()));
            // The remaining bread is 20 minus Lirra's configured price; with a price of 5 from
            // LanteaConfig.lirraCount, 15 loaves are left.
            assertEquals(20 - LanteaConfig.lirraCount(), player.getInventory().countItem(Items.BREAD), "her price paid, the rest back");
            assertTrue(PieceTrades.offer(sudaria, DaganRole.LIRRA).orElseThrow().isOutOfStock(), "the piece is marked traded");
        } finally {
            // Cleanup clears the inventory and returns the piece, so the offer and the player are
            // ready for the next test.
            player.closeContainer();
            player.getInventory().clearContent();
            PieceTrades.back(sudaria, piece);
            lirra.discard();
        }
    }
}

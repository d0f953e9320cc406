// Part of the stand-in for the game.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;

/**
 * The trading screen over the client's trading menu, which holds the offers the server sent: a button for each offer on
 * its left chooses it.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int NUMBER_OF_OFFER_BUTTONS = 7;
    private final TradeOfferButton[] tradeOfferButtons = new TradeOfferButton[NUMBER_OF_OFFER_BUTTONS];
    private int shopItem;

    public MerchantScreen(MerchantMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = 276;
    }

    /** The offer chosen: on the client's menu, which fills its payment slots for it, and on the server's. */
    private void postButtonClick() {
        menu.setSelectionHint(shopItem);
        menu.tryMoveItems(shopItem);
        int chosen = shopItem;
        minecraft.getConnection().send((Packet<ServerGamePacketListener>) server -> server.handleSelectTrade(chosen));
    }

    @Override
    protected void init() {
        super.init();
        int y = topPos + 16 + 2;
        for (int index = 0; index < NUMBER_OF_OFFER_BUTTONS; index++) {
            tradeOfferButtons[index] = addRenderableWidget(new TradeOfferButton(leftPos + 5, y, index, button -> {
                if (button instanceof TradeOfferButton offerButton) {
                    shopItem = offerButton.index;
                    postButtonClick();
                }
            }));
            y += 20;
        }
        showOfferButtons();
    }

    /** A button shows for each offer the server sent. */
    private void showOfferButtons() {
        for (TradeOfferButton button : tradeOfferButtons) button.visible = button.index < menu.getOffers().size();
    }

    @Override
    protected void containerTick() {
        showOfferButtons();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    /** The button of one offer, by its place in the list. */
    private static class TradeOfferButton extends Button {
        final int index;

        TradeOfferButton(int x, int y, int index, Button.OnPress onPress) {
            super(x, y, 88, 20, Component.empty(), onPress, DEFAULT_NARRATION);
            this.index = index;
            visible = false;
        }
    }
}

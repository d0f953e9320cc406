// Part of the stand-in for the game.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;

/**
 * The trading screen over the client's trading menu, which holds the offers the server sent: a button for each offer,
 * one under another on its left, chooses it.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    /** How many offers the column of buttons lists. */
    private static final int LISTED = 7;
    private final List<Button> offerButtons = new ArrayList<>();

    public MerchantScreen(MerchantMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = 276;
    }

    @Override
    protected void init() {
        super.init();
        offerButtons.clear();
        for (int index = 0; index < LISTED; index++) {
            int offer = index;
            offerButtons.add(addRenderableWidget(Button.builder(Component.empty(), button -> choose(offer))
                    .bounds(leftPos + 5, topPos + 18 + 20 * index, 88, 20).build()));
        }
        showOfferButtons();
    }

    /** The offer chosen: the client's menu fills its payment slots for it, and the server's menu is told. */
    private void choose(int offer) {
        menu.setSelectionHint(offer);
        menu.tryMoveItems(offer);
        minecraft.getConnection().send((Packet<ServerGamePacketListener>) server -> server.handleSelectTrade(offer));
    }

    /** A button shows for each offer the server sent. */
    private void showOfferButtons() {
        for (int index = 0; index < offerButtons.size(); index++) offerButtons.get(index).visible = index < menu.getOffers().size();
    }

    @Override
    protected void containerTick() {
        showOfferButtons();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}

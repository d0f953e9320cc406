// Part of the stand-in for the game.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The anvil's screen: its name box names the item in the left slot, on the client's menu and on the server's. */
public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    private EditBox name;

    public AnvilScreen(AnvilMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        titleLabelX = 60;
    }

    @Override
    protected void init() {
        super.init();
        name = new EditBox(font, leftPos + 62, topPos + 24, 103, 12, Component.translatable("container.repair"));
        name.setCanLoseFocus(false);
        name.setMaxLength(50);
        name.setResponder(this::onNameChanged);
        name.setValue("");
        addWidget(name);
        setInitialFocus(name);
    }

    /**
     * The box's text, with an item in the left slot, is the name for the client's menu and goes to the server; the item's
     * own name, when it has none set, stands for no new name.
     */
    private void onNameChanged(String typed) {
        Slot slot = menu.getSlot(0);
        if (!slot.hasItem()) return;
        ItemStack stack = slot.getItem();
        String itemName = !stack.has(DataComponents.CUSTOM_NAME) && typed.equals(stack.getHoverName().getString()) ? "" : typed;
        if (menu.setItemName(itemName))
            minecraft.player.connection.send((Packet<ServerGamePacketListener>) server -> server.handleRenameItem(itemName));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}

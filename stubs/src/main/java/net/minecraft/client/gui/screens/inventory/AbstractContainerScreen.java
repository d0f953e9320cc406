// Part of the stand-in for the game.
package net.minecraft.client.gui.screens.inventory;

public class AbstractContainerScreen {
}

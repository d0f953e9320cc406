// Part of the stand-in for the game.
package net.minecraft.client.gui.screens.inventory.tooltip;

public class ClientTooltipComponent {
}

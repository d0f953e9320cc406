// Part of the stand-in for the game.
package net.minecraft.world.inventory.tooltip;

/** Data for a picture drawn in an item's tooltip. */
public interface TooltipComponent {
}

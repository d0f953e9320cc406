// Part of the stand-in for the game.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}

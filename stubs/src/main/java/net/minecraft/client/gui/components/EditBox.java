// Part of the stand-in for the game.
package net.minecraft.client.gui.components;

public class EditBox {
}

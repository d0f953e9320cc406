// Part of the stand-in for the game.
package net.minecraft.client.resources.language;

public class I18n {
}

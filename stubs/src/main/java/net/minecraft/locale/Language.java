// Part of the stand-in for the game.
package net.minecraft.locale;

public class Language {
}

// Part of the stand-in for the game.
package net.minecraft.commands;

public class SharedSuggestionProvider {
}

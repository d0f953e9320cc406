// Part of the stand-in for the game.
package net.minecraft;

public class ChatFormatting {
}

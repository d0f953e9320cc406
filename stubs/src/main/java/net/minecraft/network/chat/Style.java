// Part of the stand-in for the game.
package net.minecraft.network.chat;

public class Style {
}

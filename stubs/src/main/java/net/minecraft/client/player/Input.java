// Part of the stand-in for the game.
package net.minecraft.client.player;

public class Input {
}

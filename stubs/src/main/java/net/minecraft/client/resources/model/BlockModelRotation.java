// Part of the stand-in for the game.
package net.minecraft.client.resources.model;

public class BlockModelRotation {
}

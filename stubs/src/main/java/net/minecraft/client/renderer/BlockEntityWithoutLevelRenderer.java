// Part of the stand-in for the game.
package net.minecraft.client.renderer;

public class BlockEntityWithoutLevelRenderer {
}

// Part of the stand-in for the game.
package net.minecraft.client.renderer.block.model;

public class BlockElementFace {
}

// Part of the stand-in for the game.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public record BlockElementFace(Direction cullForDirection, int tintIndex, String texture, BlockFaceUV uv) {
    public static final int NO_TINT = -1;
}

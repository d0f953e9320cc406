// Part of the stand-in for the game.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    public Block getBlock() { throw new UnsupportedOperationException(); }
}

// Part of the stand-in for the game.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelHeightAccessor;

/** Light is not computed; the engine knows the section range it would cover and takes requests to recheck blocks. */
public class LevelLightEngine {
    protected final LevelHeightAccessor level;

    public LevelLightEngine(LevelHeightAccessor level) { this.level = level; }

    public void checkBlock(BlockPos pos) {}

    public int getMinLightSection() { return level.getMinSection() - 1; }

    public int getMaxLightSection() { return level.getMaxSection() + 1; }

    public int getLightSectionCount() { return getMaxLightSection() - getMinLightSection(); }
}

// Part of the stand-in for the game.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    default boolean ensureCanWrite(net.minecraft.core.BlockPos pos) { return true; }
}

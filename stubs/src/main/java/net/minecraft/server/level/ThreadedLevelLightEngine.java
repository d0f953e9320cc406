// Part of the stand-in for the game.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** The server's light engine; with no light computed, nothing is ever pending. */
public class ThreadedLevelLightEngine extends LevelLightEngine {
    public ThreadedLevelLightEngine(LevelHeightAccessor level) { super(level); }

    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) { return CompletableFuture.completedFuture(null); }
}

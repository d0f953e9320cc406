// Part of the stand-in for the game.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reads pack files in the background, waits for the others at the barrier, then applies what it read on the game thread. */
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparationsProfiler,
            ProfilerFiller reloadProfiler, Executor backgroundExecutor, Executor gameExecutor);

    default String getName() { return getClass().getSimpleName(); }

    /** Completes once every listener of the reload has finished preparing. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T value);
    }
}

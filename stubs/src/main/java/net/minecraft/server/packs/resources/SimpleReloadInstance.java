// Part of the stand-in for the game.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.util.profiling.ProfilerFiller;

/** Runs a set of reload listeners together: all prepare, meet at the barrier, then all apply. */
public final class SimpleReloadInstance {
    private SimpleReloadInstance() {
    }

    /**
     * Unlike the game's SimpleReloadInstance, which is created as a ReloadInstance object that can
     * report its progress, this stub starts the reload from one static call and gives back only a
     * plain future.
     */
    public static CompletableFuture<Void> run(ResourceManager manager, List<? extends PreparableReloadListener> listeners,
            ProfilerFiller profiler, Executor backgroundExecutor, Executor gameExecutor) {
        CompletableFuture<Void> allPrepared = new CompletableFuture<>();
        AtomicInteger waiting = new AtomicInteger(listeners.size());
        if (listeners.isEmpty()) allPrepared.complete(null);
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                if (waiting.decrementAndGet() == 0) allPrepared.complete(null);
                return allPrepared.thenApply(ignored -> value);
            }
        };
        List<CompletableFuture<Void>> done = new ArrayList<>();
        for (PreparableReloadListener listener : listeners) {
            done.add(listener.reload(barrier, manager, profiler, profiler, backgroundExecutor, gameExecutor)
                    .whenComplete((ignored, failure) -> {
                        if (failure != null) allPrepared.completeExceptionally(failure);
                    }));
        }
        return CompletableFuture.allOf(done.toArray(CompletableFuture[]::new));
    }
}

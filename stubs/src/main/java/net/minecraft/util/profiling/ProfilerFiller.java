// Part of the stand-in for the game.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

/** Marks the sections of work for profiling; nothing here records them. */
public interface ProfilerFiller {
    default void startTick() {}
    default void endTick() {}
    default void push(String name) {}
    default void push(Supplier<String> name) {}
    default void pop() {}
    default void popPush(String name) {}
    default void popPush(Supplier<String> name) {}
    default void incrementCounter(String name) {}
    default void incrementCounter(String name, int amount) {}
    default void incrementCounter(Supplier<String> name) {}
    default void incrementCounter(Supplier<String> name, int amount) {}
}

// Part of the stand-in for the game.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    default boolean is(net.minecraft.resources.ResourceKey<T> key) { return false; }

    default boolean is(net.minecraft.tags.TagKey<T> tag) { return false; }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}
}

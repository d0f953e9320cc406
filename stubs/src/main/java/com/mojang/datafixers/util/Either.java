// Part of the stand-in for the game.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;

/** One of two values: a left or a right. */
public final class Either<L, R> {
    /**
     * Lacking equals, Eithers holding equal values stay unequal here, unlike DataFixerUpper, which
     * compares them by value.
     */
    private final Optional<L> left;
    private final Optional<R> right;

    private Either(Optional<L> left, Optional<R> right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(Optional.of(value), Optional.empty()); }

    public static <L, R> Either<L, R> right(R value) { return new Either<>(Optional.empty(), Optional.of(value)); }

    public Optional<L> left() { return left; }

    public Optional<R> right() { return right; }

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        left.ifPresent(consumer);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> consumer) {
        right.ifPresent(consumer);
        return this;
    }

    @Override
    public String toString() { return left.map(value -> "Left[" + value + "]").orElseGet(() -> "Right[" + right.get() + "]"); }
}

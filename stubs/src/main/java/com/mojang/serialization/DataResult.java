// Part of the stand-in for the game.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** A value, or an error message (possibly with a partial value). */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) { this.value = value; this.message = message; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }
    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, message); }

    public boolean isSuccess() { return message == null; }
    public boolean isError() { return message != null; }
    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (message != null) onError.accept(message.get());
        return Optional.ofNullable(value);
    }
    public Optional<String> errorMessage() { return message == null ? Optional.empty() : Optional.of(message.get()); }
    public Optional<R> partialValue() { return Optional.ofNullable(value); }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (message != null) throw exception.apply(message.get());
        return value;
    }
    public R getPartialOrThrow() {
        if (value == null) throw new IllegalStateException(message == null ? "no value" : message.get());
        return value;
    }
    public R resultOrElse(R other) { return isSuccess() ? value : other; }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return new DataResult<>(value == null ? null : f.apply(value), message);
    }
    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        // On error this drops any partial value without calling f, unlike the library's
        // DataResult, which applies f to the partial value and joins both error messages.
        if (message != null) return new DataResult<>(null, message);
        return f.apply(value);
    }
    public DataResult<R> mapError(Function<String, String> f) {
        if (message == null) return this;
        Supplier<String> old = message;
        return new DataResult<>(value, () -> f.apply(old.get()));
    }
    public DataResult<R> setPartial(R partial) { return message == null ? this : new DataResult<>(partial, message); }
    public DataResult<R> ifSuccess(Consumer<? super R> action) { if (message == null) action.accept(value); return this; }
    public DataResult<R> ifError(Consumer<String> action) { if (message != null) action.accept(message.get()); return this; }

    @Override public String toString() { return message == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + message.get() + "]"; }
}

// Part of the stand-in for the game.
package net.minecraft.client;

import java.util.function.Consumer;

public class OptionInstance<T> {
    private final String caption;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String caption, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public OptionInstance(String caption, T initialValue) {
        this(caption, initialValue, value -> {
        });
    }

    public T get() {
        return value;
    }

    /**
     * Stores any non-null value unchecked, while the game swaps an invalid value for the default.
     */
    public void set(T value) {
        if (value == null) return;
        boolean changed = !value.equals(this.value);
        this.value = value;
        if (changed) onValueUpdate.accept(value);
    }

    @Override
    public String toString() {
        return caption;
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        net.minecraft.client.gui.components.Tooltip apply(T value);
    }
}

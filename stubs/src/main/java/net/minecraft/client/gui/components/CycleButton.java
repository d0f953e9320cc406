// Part of the stand-in for the game.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final OptionInstance.TooltipSupplier<T> tooltipSupplier;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
            Function<T, Component> valueStringifier, OnValueChange<T> onValueChange,
            OptionInstance.TooltipSupplier<T> tooltipSupplier, boolean displayOnlyValue) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.tooltipSupplier = tooltipSupplier;
        this.displayOnlyValue = displayOnlyValue;
        refresh();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off) {
        return new Builder<Boolean>(value -> value ? on : off).withValues(false, true);
    }

    public static Builder<Boolean> onOffBuilder() {
        return new Builder<Boolean>(value -> value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF).withValues(false, true);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return onOffBuilder().withInitialValue(initialValue);
    }

    @Override
    public void onPress() {
        cycleValue(hasShift() ? -1 : 1);
    }

    /**
     * Always false in this stub, so a click always moves forward. In the game this asks
     * Screen.hasShiftDown(), and a shift-click steps back through the values.
     */
    private static boolean hasShift() {
        return false;
    }

    private void cycleValue(int delta) {
        index = Math.floorMod(index + delta, values.size());
        T next = values.get(index);
        value = next;
        refresh();
        onValueChange.onValueChange(this, next);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0.0) cycleValue(-1);
        else if (scrollY < 0.0) cycleValue(1);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_LEFT) {
            cycleValue(-1);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public void setValue(T value) {
        int found = values.indexOf(value);
        if (found != -1) index = found;
        this.value = value;
        refresh();
    }

    public T getValue() {
        return value;
    }

    private void refresh() {
        Component shown = valueStringifier.apply(value);
        setMessage(displayOnlyValue ? shown : CommonComponents.optionNameValue(name, shown));
        setTooltip(tooltipSupplier.apply(value));
    }

    /**
     * Adds only the title here, while the game's cycle button, when active, also adds a usage hint
     * for its focused or hovered state.
     */
    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }

    public static class Builder<T> {
        private int initialIndex;
        private T initialValue;
        private final Function<T, Component> valueStringifier;
        private OptionInstance.TooltipSupplier<T> tooltipSupplier = value -> null;
        private List<T> values = List.of();
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withInitialValue(T value) {
            initialValue = value;
            int found = values.indexOf(value);
            if (found != -1) initialIndex = found;
            return this;
        }

        public Builder<T> withTooltip(OptionInstance.TooltipSupplier<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(Component message, OnValueChange<T> onValueChange) {
            return create(0, 0, 150, 20, message, onValueChange);
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> {
            });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T value = initialValue != null ? initialValue : values.get(initialIndex);
            return new CycleButton<>(x, y, width, height, name, values, initialIndex, value, valueStringifier,
                    onValueChange, tooltipSupplier, displayOnlyValue);
        }
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }
}

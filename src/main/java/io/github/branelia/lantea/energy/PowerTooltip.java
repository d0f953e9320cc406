/*
 * Turns EU amounts and energy cells into tooltip text, numbers, colours and chat formatting for
 * power-carrying stacks. Amounts pass through the client-configured EnergyUnit at the FE-per-EU
 * rate, then are written either with grouped digits or in compact thousand-step form. The level
 * readout branches on the stack: shells show a dash, zero-point modules show entropy from stored
 * and capacity, and anything else shows percent charge.
 */
package io.github.branelia.lantea.energy;

import io.github.branelia.lantea.config.LanteaClientConfig;
import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.energy.EnergyCosts;
import io.github.branelia.lantea.core.energy.EnergyUnit;
import io.github.branelia.lantea.core.energy.Entropy;
import io.github.branelia.lantea.item.ZeroPointModuleShellItem;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * The text every power-carrying stack says about itself, in one place, so the
 * module, the shell, and any other cell phrase the same number the same way.
 */
public final class PowerTooltip {

    /**
     * Suffixes for compact, one per factor of 1000; compact stops climbing at the last entry.
     */
    private static final String[] UNITS = {"", "k", "M", "G", "T", "P", "E"};
    private static final String NONE = "\u2014";

    private PowerTooltip() {
    }

    /**
     * Shells get only their own description and no energy line; other stacks get stored against
     * capacity, then the level line.
     */
    public static void append(ItemStack stack, EnergyCell cell, List<Component> tooltip) {
        if (PowerSources.isShell(stack)) {
            ZeroPointModuleShellItem.describe(tooltip);
            return;
        }
        tooltip.add(Component.translatable("lantea.power.energy",
                figure(cell.stored()), energy(cell.capacity())).withStyle(ChatFormatting.GRAY));
        // Whether the level reads as entropy or as charge depends on the stack,
        // not on stored/capacity.
        tooltip.add(level(stack, cell).withStyle(ChatFormatting.GRAY));
    }

    /**
     * How many connections the stored energy affords, or a note that power is
     * free when energy is not required.
     */
    public static void costs(long stored, List<Component> tooltip) {
        if (!LanteaConfig.energyRequired()) {
            tooltip.add(Component.translatable("lantea.power.free").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        EnergyCosts costs = LanteaConfig.energyCosts();
        // The count comes from the configured costs for the stored EU at the longest display
        // duration, printed with grouped digits.
        tooltip.add(Component.translatable("lantea.power.affordable",
                eu(costs.connectionsAffordable(
                        stored, LanteaConfig.maxDurationTicksForDisplay(), false)))
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * The readout for this stack's level: entropy for a zero-point module,
     * percent charge for a battery, a dash for a shell.
     */
    public static MutableComponent level(ItemStack stack, EnergyCell cell) {
        if (PowerSources.isShell(stack))
            return Component.literal(NONE).withStyle(ChatFormatting.DARK_GRAY);
        return PowerSources.isZeroPointModule(stack)
                ? Component.translatable("lantea.power.entropy",
                        Component.literal(Entropy.format(cell.stored(), cell.capacity()))
                                .withStyle(levelFormatting(stack, cell)))
                : Component.translatable("lantea.power.charge",
                        Component.literal(charge(cell)).withStyle(levelFormatting(stack, cell)));
    }

    /**
     * Plain-string twin of level, making the same three-way choice without styling.
     */
    public static String levelValue(ItemStack stack, EnergyCell cell) {
        if (PowerSources.isShell(stack))
            return NONE;
        return PowerSources.isZeroPointModule(stack)
                ? Entropy.format(cell.stored(), cell.capacity())
                : charge(cell);
    }

    /**
     * ARGB colour for the level: empty cells get their own colour, and the rest fall into bands
     * split at one half and at 15% of capacity.
     */
    public static int levelColour(EnergyCell cell) {
        if (cell.stored() <= 0)
            return 0xFFE05A4F;
        return fraction(cell) >= 0.5 ? 0xFF7FDCEB : fraction(cell) >= 0.15 ? 0xFFF0B04A : 0xFFE9814A;
    }

    /**
     * A zero or negative capacity gives 0 instead of dividing, and the ratio is clamped to the
     * range 0 to 1.
     */
    public static double fraction(EnergyCell cell) {
        return cell.capacity() <= 0 ? 0
                : Math.max(0, Math.min(1, (double) cell.stored() / cell.capacity()));
    }

    public static EnergyUnit unit() {
        return LanteaClientConfig.energyUnit();
    }

    public static String figure(long eu) {
        return eu(unit().of(eu, LanteaConfig.fePerEu()));
    }

    public static String energy(long eu) {
        return figure(eu) + " " + unit();
    }

    public static String compactFigure(long eu) {
        return compact(unit().of(eu, LanteaConfig.fePerEu()));
    }

    public static String compactEnergy(long eu) {
        return compactFigure(eu) + " " + unit();
    }

    public static String rate(double euPerTick) {
        return eu(Math.round(unit().of(euPerTick, LanteaConfig.fePerEu()))) + " " + unit() + "/t";
    }

    public static String compactRate(long euPerTick) {
        return compactEnergy(euPerTick) + "/t";
    }

    /**
     * Long.MAX_VALUE prints as an infinity sign; anything else gets comma groups whatever the
     * locale, e.g. 1234567 becomes 1,234,567.
     */
    public static String eu(long amount) {
        return amount == Long.MAX_VALUE ? "\u221E" : String.format(java.util.Locale.ROOT, "%,d", amount);
    }

    public static String compact(long amount) {
        if (amount == Long.MAX_VALUE)
            return "\u221E";
        double value = amount;
        int unit = 0;
        // Divides by 1000 per step, e.g. 1234567 reaches 1.234567 at unit 2, the M suffix.
        while (Math.abs(value) >= 1000.0 && unit < UNITS.length - 1) {
            value /= 1000.0;
            unit++;
        }
        // Below 1000 the raw long is printed unchanged; above that, fewer decimals are shown as
        // the value grows, and they are floored rather than rounded: 1.234567 gives 1.23M, 45.678
        // gives 45.6k, and 999.9 gives 999k.
        String number = unit == 0
                ? Long.toString(amount)
                : value >= 100.0
                        ? String.format(java.util.Locale.ROOT, "%.0f", Math.floor(value))
                : value >= 10.0
                        ? String.format(java.util.Locale.ROOT, "%.1f", Math.floor(value * 10.0) / 10.0)
                        : String.format(java.util.Locale.ROOT, "%.2f", Math.floor(value * 100.0) / 100.0);
        return number + UNITS[unit];
    }

    /**
     * Floors to a tenth of a percent, e.g. a fraction of 0.12345 becomes 123.45, then 123, printed
     * as 12.3%.
     */
    private static String charge(EnergyCell cell) {
        return String.format(java.util.Locale.ROOT, "%.1f%%",
                Math.floor(fraction(cell) * 1000) / 10.0);
    }

    /**
     * Red when empty, aqua from half full, gold below that, with no separate low band as
     * levelColour has.
     */
    private static ChatFormatting levelFormatting(ItemStack stack, EnergyCell cell) {
        if (cell.stored() <= 0)
            return ChatFormatting.RED;
        return fraction(cell) >= 0.5 ? ChatFormatting.AQUA : ChatFormatting.GOLD;
    }
}

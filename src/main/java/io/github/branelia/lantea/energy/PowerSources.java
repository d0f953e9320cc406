package io.github.branelia.lantea.energy;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.integration.gregtech.GregTechPower;
import io.github.branelia.lantea.item.ZeroPointModuleItem;
import io.github.branelia.lantea.item.ZeroPointModuleShellItem;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The single place that decides whether an ItemStack can power a machine and,
 * if so, through what {@link EnergyCell}: Lantea's own module and shell,
 * GregTech CEu items when that mod is loaded, or any Forge-energy item that
 * allows extraction.
 */
public final class PowerSources {

    /**
     * Stacks treated as a zero-point module (`lantea:zero_point_modules`),
     * in addition to Lantea's own module item.
     */
    public static final TagKey<Item> ZERO_POINT_MODULES =
            ItemTags.create(Objects.requireNonNull(ResourceLocation.tryBuild("lantea", "zero_point_modules")));

    private static final String GREGTECH = "gtceu";

    private PowerSources() {
    }

    /** Whether GregTech CEu is loaded. Checked before any of its classes are
     *  touched. */
    public static boolean gregTechLoaded() {
        ModList mods = ModList.get();
        // ModList can be null before mods finish loading, and this then reports false.
        return mods != null && mods.isLoaded(GREGTECH);
    }

    /** Whether this stack may be used as a zero-point module. */
    public static boolean accepts(ItemStack stack) {
        // && binds tighter than ||: a shell always counts, but a module or tagged item needs a
        // cell too.
        return isShell(stack) || isZeroPointModule(stack) && cell(stack).isPresent();
    }

    /**
     * Whether this stack is Lantea's module or tagged as a zero-point module.
     * Unlike {@link #cell}, this does not accept an arbitrary battery.
     */
    public static boolean isZeroPointModule(ItemStack stack) {
        return stack.getItem() instanceof ZeroPointModuleItem || stack.is(ZERO_POINT_MODULES);
    }

    /** Whether this stack is a zero-point module shell. */
    public static boolean isShell(ItemStack stack) {
        return stack.getItem() instanceof ZeroPointModuleShellItem;
    }

    /** What this stack can give up, or nothing when it is not a power source. */
    public static Optional<EnergyCell> cell(ItemStack stack) {
        // The checks run in priority order. An item matching several gets Lantea's cell first,
        // then GregTech's, then Forge energy.
        if (stack.isEmpty())
            return Optional.empty();
        if (stack.getItem() instanceof ZeroPointModuleItem)
            return Optional.of(ZeroPointModuleItem.cell(stack));
        if (isShell(stack))
            return Optional.of(ZeroPointModuleShellItem.CELL);

        // GregTechPower is only reached behind this check, so its classes are not touched when the
        // mod is absent.
        if (gregTechLoaded()) {
            Optional<EnergyCell> gregTech = GregTechPower.cell(stack);
            if (gregTech.isPresent())
                return gregTech;
        }

        IEnergyStorage energy = stack.getCapability(Capabilities.EnergyStorage.ITEM);
        // Only extractable storages qualify; a receive-only battery is not a power source.
        if (energy != null && energy.canExtract())
            return Optional.of(new ForgeEnergyCell(energy, LanteaConfig.fePerEu()));
        return Optional.empty();
    }
}

/*
 * Exposes one zero-point module stack as Forge energy that can only be drawn from. An extraction
 * turns the FE request into an EU amount bounded by the stored charge and the module's transfer
 * limit. That amount then passes through a GeneratorOutput window clocked by the server tick
 * count, and what the window allows is removed from the stack's cell and reported back as FE. Each
 * instance owns its own window, so the limit is tracked per wrapper object rather than per stack.
 */
package io.github.branelia.lantea.energy;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.energy.ForgeEnergyDischarge;
import io.github.branelia.lantea.core.energy.GeneratorOutput;
import io.github.branelia.lantea.item.ZeroPointModuleItem;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The zero-point module's Forge-energy face: extracting pays from the stack's
 * cell through the generator's output window. Receiving is refused.
 */
public final class ModuleForgeEnergy implements IEnergyStorage {

    private final ItemStack stack;
    private final GeneratorOutput output = new GeneratorOutput(ZeroPointModuleItem.TRANSFER_LIMIT);

    public ModuleForgeEnergy(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        return 0;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        if (stack.getCount() != 1) // stacked modules give no energy
            return 0;
        int rate = LanteaConfig.fePerEu();
        long stored = ZeroPointModuleItem.stored(stack);
        long wanted = ForgeEnergyDischarge.euToTake(maxExtract, rate, stored, ZeroPointModuleItem.TRANSFER_LIMIT);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            // No server clock: simulate without the output window, take nothing
            return simulate ? ForgeEnergyDischarge.fe(wanted, rate) : 0;
        long now = server.getTickCount();
        // A simulation only asks how much the window could deliver at this tick, and changes
        // neither the window nor the cell.
        if (simulate)
            return ForgeEnergyDischarge.fe(
                    Math.min(wanted, output.deliverable(now, stored)), rate);
        // The window records the draw first, then the cell gives up exactly the taken amount, so
        // the FE reported matches what left the cell.
        long taken = output.take(now, wanted, stored);
        ZeroPointModuleItem.cell(stack).extract(taken, false);
        return ForgeEnergyDischarge.fe(taken, rate);
    }

    @Override
    public int getEnergyStored() {
        return ForgeEnergyDischarge.fe(ZeroPointModuleItem.stored(stack), LanteaConfig.fePerEu());
    }

    @Override
    public int getMaxEnergyStored() {
        // The maximum is a fixed EU figure converted at the configured rate, not read from the
        // cell.
        return ForgeEnergyDischarge.fe(2_000_000_000_000L, LanteaConfig.fePerEu());
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return false;
    }
}

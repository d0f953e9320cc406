// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

/** Something holding fluids in numbered tanks that can be filled and drained. */
public interface IFluidHandler {
    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Fills from the stack; returns the amount that was (or would be) filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Drains the given fluid; returns what was (or would be) drained. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Drains up to maxDrain of whatever is inside; returns what was (or would be) drained. */
    FluidStack drain(int maxDrain, FluidAction action);

    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() { return this == EXECUTE; }

        public boolean simulate() { return this == SIMULATE; }
    }
}

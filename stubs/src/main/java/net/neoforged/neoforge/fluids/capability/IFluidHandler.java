// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.fluids.capability;

public class IFluidHandler {
    public static class FluidAction {
    }
}

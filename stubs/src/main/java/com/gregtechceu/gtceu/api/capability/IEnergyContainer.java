// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.capability;

import net.minecraft.core.Direction;

public interface IEnergyContainer {
    /** Offers packets of the voltage; returns the amperes taken. */
    long acceptEnergyFromNetwork(Direction side, long voltage, long amperage);

    boolean inputsEnergy(Direction side);

    default boolean outputsEnergy(Direction side) { return false; }

    /** Adds (positive) or removes (negative) energy; returns the amount really moved, with its sign. */
    long changeEnergy(long differenceAmount);

    default long addEnergy(long energyToAdd) { return changeEnergy(energyToAdd); }

    default long removeEnergy(long energyToRemove) { return changeEnergy(-energyToRemove); }

    default long getEnergyCanBeInserted() { return Math.max(0L, getEnergyCapacity() - getEnergyStored()); }

    long getEnergyStored();

    long getEnergyCapacity();

    default long getOutputAmperage() { return 0L; }

    default long getOutputVoltage() { return 0L; }

    long getInputAmperage();

    long getInputVoltage();
}

// Part of the stand-in for the NeoForge loader.
package net.neoforged.neoforge.energy;

/** A store of energy (FE) that may accept and hand out energy. */
public interface IEnergyStorage {
    /** Adds energy; returns how much was (or, when simulating, would be) accepted. */
    int receiveEnergy(int toReceive, boolean simulate);

    /** Removes energy; returns how much was (or, when simulating, would be) removed. */
    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}

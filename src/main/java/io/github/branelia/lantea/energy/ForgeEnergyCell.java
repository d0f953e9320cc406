package io.github.branelia.lantea.energy;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A cell over a Forge Energy slot, worth {@code fePerEu} FE to the EU.
 *
 * <p>Only whole EU are taken; any FE remainder stays in the storage.
 */
final class ForgeEnergyCell implements EnergyCell {

    private final IEnergyStorage storage;
    private final int fePerEu;

    ForgeEnergyCell(IEnergyStorage storage, int fePerEu) {
        this.storage = storage;
        // Clamped to at least 1 so the divisions below never divide by zero.
        this.fePerEu = Math.max(1, fePerEu);
    }

    @Override
    public long stored() {
        return storage.getEnergyStored() / fePerEu;
    }

    @Override
    public long capacity() {
        return storage.getMaxEnergyStored() / fePerEu;
    }

    @Override
    public long extract(long requested, boolean simulate) {
        if (requested <= 0) {
            return 0;
        }
        // Multiplied in double and capped at Integer.MAX_VALUE, because requested times fePerEu
        // can pass the int range.
        var fe = (int) Math.min(Integer.MAX_VALUE, (double) requested * fePerEu);
        // A dry run floored to whole EU: 10 FE available at 4 FE/EU gives 2 EU, and 2 FE stay
        // behind.
        long eu = storage.extractEnergy(fe, true) / fePerEu;
        if (eu > 0 && !simulate) {
            // Draws exactly eu times fePerEu FE, so the FE remainder never leaves the storage.
            storage.extractEnergy((int) (eu * (long) fePerEu), false);
        }
        return eu;
    }
}

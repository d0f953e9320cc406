// Part of the stand-in for the mod GregTech CEu.
package com.gregtechceu.gtceu.api.capability;

public interface IElectricItem {
    boolean canProvideChargeExternally();

    boolean chargeable();

    boolean isDischargeMode();

    void setDischargeMode(boolean dischargeMode);

    long charge(long amount, int chargerTier, boolean ignoreTransferLimit, boolean simulate);

    long discharge(long amount, int dischargerTier, boolean ignoreTransferLimit, boolean externally, boolean simulate);

    long getTransferLimit();

    long getMaxCharge();

    long getCharge();

    int getTier();
}

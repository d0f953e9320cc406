package io.github.branelia.lantea.energy;

import io.github.branelia.lantea.config.LanteaConfig;
import io.github.branelia.lantea.core.energy.GateEnergyBuffer;

import java.util.Optional;

import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Something that takes cable energy into a {@link GateEnergyBuffer}.
 */
public interface GateCableInput {

    /** The integer buffer EU enters; absent when this input accepts nothing. */
    java.util.Optional<GateEnergyBuffer> cableBuffer();

    /** The server time used to fill the buffer. */
    long now();

    /** EU offered beyond what the input would take. */
    void voltageRefused(long excessEu);

    /** This input as a Forge energy capability: buffer EU converted to FE at
     *  the configured ratio, and nothing to extract. */
    static IEnergyStorage forgeEnergy(GateCableInput gate) {
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                // fePerEu is at least 1, so this division never divides by zero.
                int rate = GateCableInput.fePerEu();
                // FE is floored to whole EU, and only the FE equivalent of accepted EU is
                // reported. With rate 4 and maxReceive 10, 2 EU go in and 8 FE is returned.
                return gate.cableBuffer()
                        .map(buffer -> (int) (buffer.insert(
                                maxReceive / rate, simulate, ZeroPointFlow.active()) * rate))
                        .orElse(0);
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                return 0;
            }

            @Override
            public int getEnergyStored() {
                // The FE total is clamped to the int range, since stored EU times rate can exceed
                // it.
                return (int) Math.min(Integer.MAX_VALUE,
                        gate.cableBuffer().map(GateEnergyBuffer::stored).orElse(0L)
                                * GateCableInput.fePerEu());
            }

            @Override
            public int getMaxEnergyStored() {
                // The capacity is a fixed 131,072 EU converted to FE and clamped.
                return (int) Math.min(Integer.MAX_VALUE, GateEnergyBuffer.CAPACITY * GateCableInput.fePerEu());
            }

            @Override
            public boolean canExtract() {
                return false;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        };
    }

    static int fePerEu() {
        // Config values below 1 are raised to 1.
        return Math.max(1, LanteaConfig.fePerEu());
    }
}

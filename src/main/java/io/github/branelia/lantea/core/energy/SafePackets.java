package io.github.branelia.lantea.core.energy;

/**
 * Packets that stay within a limit: the packet voltage and how many packets are sent.
 */
public record SafePackets(long voltage, long amperage) {

    public static final SafePackets NONE = new SafePackets(0L, 0L);

    /**
     * The machine's packets held to the limit: the voltage is capped at the limit, and the
     * amperage (at least one) at how many packets of that voltage fit in the limit. NONE when
     * the voltage or the limit is not positive.
     */
    public static SafePackets within(long machineVoltage, long machineAmperage, long maxVoltage) {
        if (machineVoltage <= 0 || maxVoltage <= 0) return NONE;
        long voltage = Math.min(machineVoltage, maxVoltage);
        // For max 512 and a machine sending 128 at 2 amps, the result is 128 at min(512/128, 2) =
        // 2. An amperage of 0 or less becomes 1.
        long amperage = Math.min(maxVoltage / voltage, Math.max(1, machineAmperage));
        return amperage <= 0 ? NONE : new SafePackets(voltage, amperage);
    }

    public long total() {
        // The amperage is at most maxVoltage / voltage, so this never exceeds the limit.
        return voltage * amperage;
    }
}

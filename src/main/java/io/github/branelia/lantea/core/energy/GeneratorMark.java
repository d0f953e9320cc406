package io.github.branelia.lantea.core.energy;

/**
 * The generator's tiers and their limits.
 */
public enum GeneratorMark {
    /**
     * Arguments: max output, voltage, amperage, buffer, tank size in mB. For both marks, voltage ×
     * amperage equals max output.
     */
    MARK_I(8_192L, 8_192L, 1, 2_048_000L, 5),
    MARK_II(32_768L, 32_768L, 1, 8_192_000L, 16);

    private final long maxOutput;
    private final long voltage;
    private final int amperage;
    private final long buffer;
    private final int tankMb;

    GeneratorMark(long maxOutput, long voltage, int amperage, long buffer, int tankMb) {
        this.maxOutput = maxOutput;
        this.tankMb = tankMb;
        this.buffer = buffer;
        this.voltage = voltage;
        this.amperage = amperage;
    }

    public long voltage() { return voltage; }

    public int amperage() { return amperage; }

    /** The most output per tick. */
    public long maxOutput() {
        return maxOutput;
    }

    /** The energy buffer's size. */
    public long buffer() {
        return buffer;
    }

    /** The fuel tank's size in millibuckets. */
    public int tankMb() {
        return tankMb;
    }
}

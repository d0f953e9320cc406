package io.github.branelia.lantea.core.jumper;

/** What a docking pad takes in, gives out and keeps stored in one step. */
public final class PadStore {

    /**
     * @param given    what is given out this step
     * @param stored   what is left stored afterwards
     */
    public record Step(double given, double stored) {}

    private PadStore() {}

    /**
     * How much can be taken in this step: bounded by the intake limit and by the free room plus
     * what is given out at the same time.
     */
    public static double toTake(double stored, double capacity, double intakeLimit,
                                double giving) {
        // Counts what leaves this step as room, so a full store still takes in what it gives out.
        // Negative inputs count as zero.
        double room = Math.max(0, capacity - Math.max(0, stored)) + Math.max(0, giving);
        return Math.max(0, Math.min(Math.max(0, intakeLimit), room));
    }

    /** What is given out of what is held, and what stays stored, capped at the capacity. */
    public static Step settle(double storedCompressed, double shipCapacity, double taken, double ratio, double want) {
        double held = Math.max(0, storedCompressed) + Math.max(0, taken);
        // Given is bounded by what is held, by ratio and by want.
        double given = Math.min(held, Math.max(0, ratio));
        given = Math.max(0, Math.min(given, Math.max(0, want)));
        // Anything above the capacity is dropped. For example, held 10, given 2 and capacity 5
        // leave 5 stored.
        return new Step(given, Math.min(Math.max(0, shipCapacity), held - given));
    }
}

package io.github.branelia.lantea.core.shield;

/**
 * The slow part of taking the shield up or down: a front that sweeps across the shield, with a
 * soft edge, over {@link #TICKS} ticks.
 */
public final class ShieldRise {

    /** How many ticks the rise takes. */
    public static final int TICKS = 20;

    /** How far the front runs ahead of the level, so it has crossed everything before the end. */
    private static final double OVERRUN = 1.4;

    /** How soft the front edge is. */
    private static final double SOFTNESS = 0.22;

    private ShieldRise() {}

    /**
     * Where the shield is.
     *
     * @param up    whether it is going up
     * @param ticks how long it has been doing that
     * @return 0 (all the way down) to 1 (standing)
     */
    public static double level(boolean up, double ticks) {
        // Clamped, so negative ages count as the start and ages past TICKS as the end. Going up,
        // tick 5 gives 0.25; going down, it gives 0.75.
        double done = Math.max(0.0, Math.min(1.0, ticks / TICKS));
        return up ? done : 1.0 - done;
    }

    /**
     * The inverse of {@link #level}: how long the motion had been under way when it reaches a
     * given level.
     */
    public static double ticksAt(double level, boolean up) {
        // For example, ticksAt(0.75, false) gives 5, and level(false, 5) gives back 0.75. Levels
        // outside [0, 1] are clamped first.
        double done = Math.max(0.0, Math.min(1.0, up ? level : 1.0 - level));
        return done * TICKS;
    }

    /**
     * How much of a surface element is covered.
     *
     * @param radius the element's distance along the sweep
     * @param ragged an offset that makes the front uneven
     * @param level  where the motion is (see {@link #level})
     * @return 0 uncovered, 1 covered
     */
    public static double cover(double radius, double ragged, double level) {
        // The ends return exact values whatever ragged is, so a shield fully down or fully up
        // shows no uneven edge.
        if (level <= 0.0) {
            return 0.0;
        }
        if (level >= 1.0) {
            return 1.0;
        }
        // The front moves from 1 at level 0 to -0.4 at level 1. For example, at level 0.5 the
        // front is at 0.3. An element at radius 0.4 with no ragged offset gets 0.1 / 0.22 ≈ 0.45
        // of its reach, times 0.75, which is about 0.34.
        double front = 1.0 - level * OVERRUN;
        double reach = Math.max(0.0, Math.min(1.0, (radius + ragged - front) / SOFTNESS));
        // Covered parts also fade in as the level rises.
        return reach * Math.min(1.0, 0.25 + level);
    }
}

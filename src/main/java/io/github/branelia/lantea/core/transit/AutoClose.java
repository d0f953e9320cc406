package io.github.branelia.lantea.core.transit;

/** Helpers for closing a gate automatically once nothing is near it. */
public final class AutoClose {

    /** Headroom above the horizon that still counts as reaching it. */
    private static final double ABOVE = 3.0;

    /** Ground below the horizon that still counts as adjoining it. */
    private static final double BELOW = 1.0;

    /** How often the radar looks, in server ticks. */
    public static final int RADAR_INTERVAL_TICKS = 20;

    private AutoClose() {
    }

    /**
     * Whether a body at gate-local position {@code local} is seen by the
     * radar: in front of the gate, within {@code radius}, and between a
     * little below and a little above the horizon.
     */
    public static boolean sees(Vector3 local, HorizonShape shape, double radius) {
        // Positions behind the plane never count, while positions on it do. The radius is
        // horizontal only and ignores height.
        if (local.z() < 0.0 || Math.hypot(local.x(), local.z()) > radius) return false;
        double bottom = shape.centreUp() - shape.halfHeight() - BELOW;
        // For MILKY_WAY this gives bottom 3.5 - 2.5 - 1 = 0 and top 3.5 + 2.5 + 3 = 9.
        double top = shape.centreUp() + shape.halfHeight() + ABOVE;
        return local.y() >= bottom && local.y() <= top;
    }

    /**
     * The ticks left before the quiet period since the last activity runs
     * out, never below zero; {@link Long#MAX_VALUE} when the quiet period
     * is not positive.
     */
    public static long ticksLeft(long now, long lastActivity, int quietTicks) {
        if (quietTicks <= 0) return Long.MAX_VALUE;
        // For example, activity at 100 with 200 quiet ticks leaves 50 at tick 250 and 0 from tick
        // 300 on.
        return Math.max(0, lastActivity + quietTicks - now);
    }
}

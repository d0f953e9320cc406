/*
 * Converts between hull-local x/z coordinates and side/along fractions clamped to -1..1, and sizes
 * the energy drained by a hit. Within the unclamped range, x undoes side and z undoes along.
 */
package io.github.branelia.lantea.core.dart;

public final class DartHit {
    public static final double LEAST = 0.2;
    public static final double MOST = 0.45;
    public static final int LONGEST_TICKS = 600;

    private static final double HULL_HALF = 2.7;

    public static final double SMOKE_EVERY = 0.6;
    public static final int SMOKE_MOST = 8;

    public static final float HEARD_FROM = 128f;

    private DartHit() {}

    /**
     * The share runs from 20% to 45% by clamped roll, then is capped by the battery and floored at
     * 0. For example, max 1000 and roll 1 give 450, but a battery of 300 returns 300.
     */
    public static double left(double battery, double buddyMaxEU, double roll) {
        double share = LEAST + (MOST - LEAST) * Math.max(0.0, Math.min(1.0, roll));
        return Math.max(0.0, Math.min(battery, buddyMaxEU * share));
    }

    public static double side(double buddyX) {
        return clamp(-buddyX / 2.29);
    }

    public static double along(double buddyZ) {
        return clamp((buddyZ + 3.357) / HULL_HALF);
    }

    public static double x(double side) {
        return -side * 4.58 / 2.0;
    }

    public static double z(double along) {
        return along * HULL_HALF - 3.357;
    }

    private static double clamp(double v) {
        return Math.max(-1.0, Math.min(1.0, v));
    }
}

package io.github.branelia.lantea.core.jumper;

import java.util.function.BooleanSupplier;

/**
 * Realistic flight: the hull's velocity is not the one the controls ask for but eases toward it,
 * so a jumper carries its way through turns and stops. Walls, floors and other craft take from
 * the carried velocity what they took from the move.
 */
public final class JumperDrift {

    /** Whether realistic flight is on; the client points this at its setting. */
    public static volatile BooleanSupplier on = () -> false;

    /** Share of the gap to the wanted velocity closed per tick, across and up. */
    public static final double EASE_ACROSS = 0.06;
    public static final double EASE_UP = 0.10;

    /** Below this a component counts as still and is set to zero. */
    private static final double NEAR = 0.001;

    private double x;
    private double y;
    private double z;
    /** Set by reset: the next wanted velocity is taken as it is, so drifting starts without a lurch. */
    private boolean fresh = true;

    /** Forgets the carried velocity. */
    public void reset() {
        x = 0;
        y = 0;
        z = 0;
        fresh = true;
    }

    /** Whether the hull still carries way. */
    public boolean moving() {
        return x != 0 || y != 0 || z != 0;
    }

    /** Eases the carried velocity one tick toward the wanted one. */
    public void toward(double dx, double dy, double dz) {
        if (fresh) {
            fresh = false;
            x = dx;
            y = dy;
            z = dz;
            return;
        }
        x = ease(x, dx, EASE_ACROSS);
        y = ease(y, dy, EASE_UP);
        z = ease(z, dz, EASE_ACROSS);
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    /** The climb stopped after {@code dy}: that is all the vertical way left. */
    public void climbs(double dy) {
        y = settle(dy);
    }

    /** Rebounds off another craft: the horizontal way flips back at a share of itself. */
    public void bounce(double hardness) {
        double share = Math.max(0, Math.min(1.0, hardness));
        x = settle(-x * share);
        z = settle(-z * share);
    }

    /** Stopped across: only the horizontal way actually made is kept. */
    public void wentAcross(double movedX, double movedZ) {
        x = settle(movedX);
        z = settle(movedZ);
    }

    private static double ease(double now, double wanted, double step) {
        return settle(now + (wanted - now) * step, wanted);
    }

    private static double settle(double value) {
        return Math.abs(value) < NEAR ? 0 : value;
    }

    private static double settle(double value, double wanted) {
        // Within NEAR of the target it lands on it exactly, so a still hull reaches zero.
        return Math.abs(value - wanted) < NEAR ? wanted : value;
    }
}

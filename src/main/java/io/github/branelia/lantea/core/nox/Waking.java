package io.github.branelia.lantea.core.nox;

/**
 * Waking at the hearth: the screen darkens, stays dark, lightens, and the
 * body rises from lying to standing.
 */
public final class Waking {

    /** Ticks the screen takes to darken. */
    public static final int DARKEN = 30;

    /** Ticks the screen stays fully dark. */
    public static final int DARK = 50;

    /** Ticks the screen takes to lighten. */
    public static final int LIGHTEN = 70;

    /** Ticks the rising takes. */
    public static final int RISE = 50;

    /**
     * 30 + 50 + 70 + 50 = 200 ticks.
     */
    public static final int TICKS = DARKEN + DARK + LIGHTEN + RISE;

    /** Ticks before the body is on the bed. */
    public static final int CARRIED = 30;

    public static final int LINGER = 60;

    /** How far the lying body is lowered. */
    static final double LYING_DROP = 1.37;

    /** How far the lying body is moved back. */
    public static final double LYING_BACK = 0.7;

    public static final double LYING_EYE = 0.25;

    /** The facing while lying. */
    public static final float FACING = -90F;

    /** When the rising begins. */
    public static final int RISES = DARKEN + DARK + LIGHTEN;

    static final float LYING_PITCH = -55F;

    static final float LYING_ROLL = 6F;

    private Waking() {}

    /** How dark the screen is: easing in, held, then easing out before the rising. */
    public static float darkness(double tick) {
        if (tick < DARKEN) {
            return (float) smooth(0, DARKEN, tick);
        }
        if (tick < DARKEN + DARK) {
            return 1;
        }
        // The lightening runs from tick 80 to 150. One minus t squared keeps it dark longer at
        // first.
        double t = smooth(DARKEN + DARK, RISES, tick);
        return (float) (1 - t * t);
    }

    /** How far the body has risen, from 0 lying to 1 standing. */
    public static double rising(double tick) {
        // 0 up to tick 150, then eased to 1 by tick 200.
        return smooth(RISES, TICKS, tick);
    }

    /** Whether the body is on the bed. */
    public static boolean onTheBed(double tick) {
        // CARRIED equals DARKEN, so the body reaches the bed just as the screen goes fully dark.
        // It stays on the bed until tick 200.
        return tick >= CARRIED && tick < TICKS;
    }

    /** How much of the drop is still applied. */
    public static double drop(double tick) {
        // The drop, back, pitch and roll are all scaled by 1 - rising. They are held in full
        // through tick 150 and reach nothing at tick 200.
        return LYING_DROP * (1 - rising(tick));
    }

    public static double back(double tick) {
        return LYING_BACK * (1 - rising(tick));
    }

    public static float pitch(double tick) {
        return (float) (LYING_PITCH * (1 - rising(tick)));
    }

    public static float roll(double tick) {
        return (float) (LYING_ROLL * (1 - rising(tick)));
    }

    private static double smooth(double from, double to, double tick) {
        double t = Math.min(1, Math.max(0, (tick - from) / (to - from)));
        return t * t * (3 - 2 * t);
    }
}

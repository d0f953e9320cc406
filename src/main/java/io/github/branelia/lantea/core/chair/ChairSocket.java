package io.github.branelia.lantea.core.chair;

/**
 * Timing of the chair socket's parts: the rise, the shutters and the cells. Each curve gives a
 * fraction from zero to one for the seconds since the socket turned raised or lowered.
 */
public final class ChairSocket {

    /**
     * A radius of 1.2 at thirty degrees gives RIGHT about 1.039 and FRONT 0.6.
     */
    public static final double RIGHT = 1.2 * Math.cos(Math.toRadians(30));
    public static final double FRONT = 1.2 * Math.sin(Math.toRadians(30));
    public static final double RAISED = 0.29;

    public static final double MOVE_SECONDS = 1.5;
    public static final double SHUT_SECONDS = 0.8;
    public static final double LIGHT_SECONDS = 1.0;
    public static final double DARK_SECONDS = 0.5;

    private ChairSocket() {
    }

    /** Rising after the shutters close, sinking straight away. */
    public static double rise(boolean raised, double seconds) {
        if (raised) {
            // When raised it waits for the shutters, then moves from 0.8 s and finishes at 2.3 s.
            return ease((seconds - SHUT_SECONDS) / MOVE_SECONDS);
        }
        // When lowered it sinks from 0 s and is down at 1.5 s.
        return 1.0 - ease(seconds / MOVE_SECONDS);
    }

    /** Closing first when raised, opening after the move when lowered. */
    public static double shut(boolean raised, double seconds) {
        if (raised) {
            return 1.0 - ease(seconds / SHUT_SECONDS);
        }
        // The shutters reopen from 1.5 s to 2.3 s, once the sinking is done.
        return ease((seconds - MOVE_SECONDS) / SHUT_SECONDS);
    }

    /** Going dark at once when raised, lighting after the move and the shutters when lowered. */
    public static double cells(boolean raised, double seconds) {
        if (raised) {
            // The cells go dark linearly over 0.5 s, with no easing.
            return 1.0 - clamp(seconds / DARK_SECONDS);
        }
        // The cells light from 2.3 s to 3.3 s, after the move and the shutters.
        return ease((seconds - MOVE_SECONDS - SHUT_SECONDS) / LIGHT_SECONDS);
    }

    private static double ease(double t) {
        double c = clamp(t);
        // The smoothstep 3c² − 2c³ starts and ends with zero slope.
        return c * c * (3.0 - 2.0 * c);
    }

    private static double clamp(double t) {
        // NaN becomes 1, so a curve shows its finished state instead of passing NaN on.
        return Double.isNaN(t) ? 1.0 : Math.max(0.0, Math.min(1.0, t));
    }
}

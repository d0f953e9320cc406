package io.github.branelia.lantea.core.jumper;

/**
 * The hull's console surface: the box in hull-local space where the controls are.
 */
public final class JumperConsole {

    private JumperConsole() {}

    /** The console's box, hull-local. */
    public static final double MIN_X = -0.38, MAX_X = 0.38;
    public static final double MIN_Y = 0.50, MAX_Y = 1.61;
    public static final double MIN_Z = -3.10, MAX_Z = -2.22;

    /** Tolerance at the surface's edges. */
    private static final double GRACE = 0.05;

    public static final double RANGE = 96.0;

    /** Whether a point sits at the console, within the grace. */
    public static boolean at(double x, double y, double z) {
        // All bounds are inclusive and widened by GRACE, so x runs from -0.43 to 0.43.
        return x >= MIN_X - GRACE && x <= MAX_X + GRACE
                && y >= MIN_Y - GRACE && y <= MAX_Y + GRACE
                && z >= MIN_Z - GRACE && z <= MAX_Z + GRACE;
    }
}

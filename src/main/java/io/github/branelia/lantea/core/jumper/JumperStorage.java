package io.github.branelia.lantea.core.jumper;

/**
 * The storage area inside a jumper, in the jumper's own frame.
 */
public final class JumperStorage {

    public static final int SLOTS = 9;

    /** Margin around the storage box within which a point still counts as inside. */
    private static final double GRACE = 0.05;

    /**
     * Bounds in the jumper's own frame. With GRACE, x is accepted from 0.82 to 1.7671.
     */
    static final double MIN_X = 0.87;
    static final double MAX_X = 1.7171;
    static final double MIN_Y = 2.4605;
    static final double MAX_Y = 2.9605;
    static final double MIN_Z = 0.125;
    static final double MAX_Z = 4.09;

    private JumperStorage() {}

    /** Whether the point lies in the storage box, widened by {@link #GRACE}. */
    public static boolean at(double x, double y, double z) {
        return x >= MIN_X - GRACE && x <= MAX_X + GRACE
                && y >= MIN_Y - GRACE && y <= MAX_Y + GRACE
                && z >= MIN_Z - GRACE && z <= MAX_Z + GRACE;
    }
}

package io.github.branelia.lantea.core.lights;

/**
 * How block lights wake and fade. Waking is quick and fading is slow.
 */
public final class LightFade {

    public static final int UP_TICKS = 8;
    public static final int DOWN_TICKS = 100;
    public static final double REACH = 10.0;
    public static final int FULL = 15;

    private LightFade() {
    }

    public static double toward(double current, boolean visible, int ticks) {
        // A full wake takes 8 ticks (0.125 each) and a full fade takes 100 ticks (0.01 each).
        double next = visible
                ? current + ticks / (double) UP_TICKS
                : current - ticks / (double) DOWN_TICKS;
        return Math.max(0.0, Math.min(1.0, next));
    }

    public static int level(double brightness, int maximum) {
        if (brightness <= 0) {
            return 0;
        }
        // Any brightness above zero lights at least level 1. For example, 0.02 of 15 rounds to 0
        // but gives 1.
        return Math.max(1, (int) Math.round(brightness * maximum));
    }

    /** Whether a point lies within {@code radius} of the light's block centre. */
    public static boolean near(LightGroups.Cell cell, double pointX, double pointY, double pointZ,
                               double radius) {
        // The added 0.5 measures from the block centre, not its corner.
        double dx = cell.x() + 0.5 - pointX;
        double dy = cell.y() + 0.5 - pointY;
        double dz = cell.z() + 0.5 - pointZ;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}

package io.github.branelia.lantea.core.jumper;

/**
 * Pure geometry of the jumper's loading bay, in hull-local coordinates: the drop zone, the
 * open cover over it and the crystal slots.
 */
public final class JumperBay {

    private JumperBay() {}

    /** Grace around the bay's edges. */
    private static final double GRACE = 0.05;
    private static final double SLOT_GRACE = 0.04;
    /** Half the cover's thickness. */
    private static final double COVER_HALF = 0.02;

    /** Whether a local point is in the drop zone. */
    public static boolean at(double x, double y, double z) {
        return within(x, y, z, 0.0);
    }

    /** Over the OPEN cover: the cover's plane plus its half-thickness and the grace, but never
        the drop zone itself. */
    public static boolean onOpenCover(double x, double y, double z) {
        double top = coverTop();
        // The drop zone is cut out, so a point there counts as at() and never as on the cover.
        return x >= -0.9700000000000001 && x <= -0.47000000000000003
                && y >= top - COVER_HALF - GRACE && y <= top + COVER_HALF + GRACE
                && z >= 1.0 && z <= 2.75
                && !at(x, y, z);
    }

    /** Height of the cover's top plane. */
    public static double coverTop() { return 2.8905; }

    /** The drop zone's box, local frame, shifted along z by {@code slide}. */
    private static boolean within(double xr, double y, double zf, double slide) {
        // Both the x and y bounds are inclusive. Only z gets the grace and the slide.
        return xr >= -1.7671000000000001 && xr <= -0.82
                && y >= 2.4105000000000003 && y <= 3.0105
                && zf >= 1.05 + slide - GRACE && zf <= 2.7 + slide + GRACE;
    }

    /** The crystal slot whose z lies within reach of this local z, or -1. */
    public static int slotAt(double localZ) {
        double[][] slots = JumperShape.CRYSTAL_SLOTS;
        for (int i = 0; i < slots.length; i++) {
            // The first slot within 0.259 wins, so where reaches overlap the lower index is
            // returned.
            if (Math.abs(localZ - slots[i][2]) <= 0.259) return i;
        }
        return -1;
    }
}

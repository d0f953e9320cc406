package io.github.branelia.lantea.core.athos;

import java.util.ArrayList;
import java.util.List;

/**
 * The path from the gate out to the camp: its middle line, the glade cut
 * around it, where trunks may stand, and how dryness and calm fade with
 * distance from the way, the camp and the caves.
 */
public final class CampWay {

    /** The path's mouths, and the stretch that carries a lane. */
    public static final int
            GATE_X = 0, GATE_Z = 0,
            CAMP_X = 600, CAMP_Z = 8,
            START_X = 20, END_X = 542;

    private static final double LANE_Z = 1.5;
    /** Clearance between the glade edge and the nearest trunk. */
    static final double GLADE_TRUNK_MARGIN = 6.0;
    /** Trunk clearance around the camp. */
    static final double CAMP_TRUNK_MARGIN = 14.0;
    static final int CAVES_TRUNK_MARGIN = 3;
    /** Dry band beyond the glade, its fade, and how far it runs behind the gate. */
    static final double DRY_KEEP = 24.0, DRY_EASE = 40.0, DRY_BEHIND_GATE = 40.0;
    /** Default reach and fade of {@link #calm(double, double)}. */
    public static final double CALM_KEEP = 48.0, CALM_EASE = 112.0;

    public enum Kind { REST }
    public record Mark(Kind kind, int x, int z) {}

    private CampWay() {}

    /** 0 at both ends of the lane, rising to 1 over fifty blocks. */
    private static double taper(double x) {
        // Outside the lane both terms clamp to 0; e.g. x=45 gives 0.5, and x from 70 to 492 gives
        // 1.
        return Math.max(0, Math.min(1, Math.min(
                (x - START_X) / 50.0,
                (END_X - x) / 50.0)));
    }

    /**
     * The lane's middle line: a straight run from z=0 to z=9.5 along the
     * lane, plus a sine wobble that is tapered out near both ends.
     */
    public static double pathMiddle(double x) {
        // t holds at 0 before START_X and at 1 after END_X, so the line is flat at z=0 before the
        // lane and at z=9.5 after it.
        double t = Math.max(0, Math.min(1, (x - START_X) / (double) (END_X - START_X)));
        double line = 0 + (9.5 - 0) * t;
        // With the taper at 0 the wobble vanishes, so both ends of the lane join the flat line
        // without a jump.
        return line + taper(x) * (9 * Math.sin(x / 41.0) + 4 * Math.sin(x / 17.0 + 1.3));
    }

    /** Half-width of the glade cut around the path. */
    public static double gladeHalf(double x) {
        // Varies between 15 and 25 blocks, since the two sines add at most 5.
        return 20 + 3*Math.sin(x / 23.0) + 2*Math.sin(x / 9.0 + 0.4);
    }

    /** Whether (x, z) lies in the glade. */
    public static boolean inGlade(int x, int z) {
        return x >= GATE_X && x <= 546
                && Math.abs((z + 0.5) - pathMiddle(x + 0.5)) <= gladeHalf(x);
    }

    /**
     * Whether a tree's trunk may stand at this column: not near the camp,
     * its lake, the ground before the caves or the cave path, and not within
     * the glade's margin along the way.
     */
    public static boolean trunkMayStand(int x, int z) {
        double cx = x + 0.5, cz = z + 0.5;
        // The camp and its lake are measured from the camp mouth (CAMP_X, CAMP_Z).
        if (CampPlan.outside(cx - CAMP_X, cz - CAMP_Z) < CAMP_TRUNK_MARGIN) return false;
        if (CampLake.outside(x - CAMP_X, z - CAMP_Z) < 10.0) return false;
        // The ground in front of the caves.
        int lx = x - CAMP_X, lz = z + 165;
        if (lx >= -25 && lx <= 15 && lz >= -5 && lz <= 18) return false;
        if (AthosCaves.nearPath(x, z)) return false;
        // More than 6 blocks past either end of the glade, the glade test is skipped.
        if (x < -6 || x > 552) return true;
        // Columns just beyond an end are measured against that end's middle line and width.
        double t = Math.max(0, Math.min(546, x));
        return Math.abs(cz - pathMiddle(t + 0.5)) > gladeHalf(t) + GLADE_TRUNK_MARGIN;
    }

    /**
     * [0..1] dryness: 1 on the way, at the camp and near the caves,
     * smoothstepped down to 0 over {@link #DRY_EASE}.
     */
    public static double dryness(double x, double z) {
        double d = Math.min(Math.min(fromWay(x, z), fromCamp(x - CAMP_X, z - CAMP_Z)),
                Math.max(0, AthosCaves.outside(x - CAMP_X, z + 165) - 12.0));
        // fromWay and fromCamp already subtract DRY_KEEP, so d is 0 throughout the dry band; e.g.
        // d=20 gives u=0.5 and dryness 0.5.
        if (d <= 0) return 1;
        if (d >= DRY_EASE) return 0;
        double u = 1 - d / DRY_EASE;
        return u * u * (3 - 2 * u);
    }

    /** [0..1] calm with the default reach and fade. */
    public static double calm(double x, double z) { return calm(x, z, CALM_KEEP, CALM_EASE); }

    /**
     * [0..1] calm: 1 within {@code keep} of the way, the camp or the caves,
     * smoothstepped down to 0 over {@code ease}.
     */
    public static double calm(double x, double z, double keep, double ease) {
        // keep adds to the dry band, so with the defaults calm is full up to 72 blocks beyond the
        // glade edge.
        double d = Math.min(Math.min(fromWay(x, z), fromCamp(x - CAMP_X, z - CAMP_Z)),
                Math.max(0, AthosCaves.outside(x - CAMP_X, z + 165)))
                - keep;
        if (d <= 0) return 1;
        if (d >= ease) return 0;
        double u = 1 - d / ease;
        return u * u * (3 - 2 * u);
    }

    /** Distance beyond the way's dry band, or past either end of the way. */
    private static double fromWay(double x, double z) {
        // Clamped at the camp rather than END_X, so the band follows the flat middle line on to
        // the camp.
        double t = Math.max(0, Math.min(CAMP_X, x));
        double perp = Math.max(0, Math.abs(z - pathMiddle(t)) - gladeHalf(t) - DRY_KEEP);
        // Only x below -40 or beyond CAMP_X adds distance along the way; the hypot below rounds
        // the band's corners.
        double along = Math.max(0, Math.max(GATE_X - DRY_BEHIND_GATE - x,
                                            x - CAMP_X));
        return Math.hypot(perp, along);
    }
    private static double fromCamp(double x, double z) {
        // A box around the camp and its lake, widened by the dry band.
        double h = Math.min(-58, CampLake.minX()) - DRY_KEEP, e = Math.max(58, CampLake.maxX()) + DRY_KEEP,
               n = Math.min(-46, CampLake.minZ()) - DRY_KEEP, s = Math.max(46, CampLake.maxZ()) + DRY_KEEP;
        // 0 inside the box, otherwise the straight distance to its nearest edge or corner.
        return Math.hypot(Math.max(0, Math.max(h - x, x - e)), Math.max(0, Math.max(n - z, z - s)));
    }

    /** 2 = lane middle, 1 = lane edge, 0 = off the lane. */
    public static int path(int x, int z) {
        if (x < START_X || x > END_X) return 0;
        double d = Math.abs(z + 0.5 - pathMiddle(x + 0.5));
        // Cell centres within 1.0 of the middle are middle, up to 1.9 are edge.
        return d <= 1.0 ? 2 : d <= 1.9 ? 1 : 0;
    }

    /** A resting place halfway along the lane, just beside it. */
    public static List<Mark> marks() {
        List<Mark> m = new ArrayList<>();
        // (542 - 20) / 2 + 20 = 281.
        int x = (END_X - START_X) / 2 + START_X;
        // Four blocks toward +z from the rounded middle, past the 1.9 edge, so the mark stays off
        // the lane.
        m.add(new Mark(Kind.REST, x, (int) Math.round(pathMiddle(x)) + 4));
        return m;
    }
}

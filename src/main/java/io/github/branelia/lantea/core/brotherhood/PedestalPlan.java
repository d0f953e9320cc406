package io.github.branelia.lantea.core.brotherhood;

/**
 * Layout of the pedestal's tilted plate: a three-by-three bed of seats and
 * a print strip on either side of it.
 */
public final class PedestalPlan {

    public static final double PITCH = 0.26;
    public static final double BED_HALF = 0.3875;
    public static final double PRINT_OFF = 0.5859;
    public static final double PRINT_HALF = 0.13;
    public static final double PRINT_FAR = 0.3;
    public static final double PRINT_NEAR = 0.74;
    public static final double WRIST_V = 0.76;

    /** 15/16: height of the plate in the display's local frame. */
    public static final double TOP = 0.9375;

    /** Tilt of the plate, in degrees. */
    public static final double TILT = 22.5;

    /** Height of the pivot the plate tilts about. */
    public static final double PIVOT_Y = 0.875;

    private PedestalPlan() {}

    /** Snaps a point on the plate to a seat index, 0-8, or -1 off the bed. */
    public static int seatAt(double u, double v) {
        // The bed is centred on (0.5, 0.5) and reaches ±BED_HALF each way.
        double x = u - 0.5;
        double y = v - 0.5;
        if (Math.abs(x) > BED_HALF || Math.abs(y) > BED_HALF) {
            return -1;
        }
        // 0.39 is 1.5 × PITCH, so the cut between columns 0 and 1 falls at u 0.37, midway between
        // seat centres 0.24 and 0.5. The clamp keeps the index within 0 to 2.
        int col = (int) Math.floor((x + 0.39) / PITCH);
        int row = (int) Math.floor((y + 0.39) / PITCH);
        // The seat index is row × 3 + column, so seat 4 is the centre.
        return Math.min(2, Math.max(0, row)) * 3 + Math.min(2, Math.max(0, col));
    }

    /** True on either print strip beside the bed. */
    public static boolean onPrint(double u, double v) {
        double x = Math.abs(u - 0.5);
        // The strips are centred PRINT_OFF either side of the middle, at u near -0.086 and 1.086,
        // and reach ±PRINT_HALF from there.
        return Math.abs(x - PRINT_OFF) < PRINT_HALF && v > PRINT_FAR && v < PRINT_NEAR;
    }

    /** U coordinate of a seat's centre. */
    public static double seatU(int seat) {
        // The columns sit at u 0.24, 0.5 and 0.76.
        return 0.5 + (seat % 3 - 1) * PITCH;
    }

    public static double seatV(int seat) {
        return 0.5 + (seat / 3 - 1) * PITCH;
    }

    /**
     * Casts an eye ray onto the tilted plate. Returns {@code [u, v]} on the
     * plate, or {@code null} if the ray misses it.
     */
    public static double[] onPlate(double ex, double ey, double ez, double dx, double dy, double dz) {
        double angle = Math.toRadians(-TILT);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        /** Rotate about X by the negative tilt, around the pivot. */
        double y = (ey - PIVOT_Y) * c - (ez - 0.5) * s + PIVOT_Y;
        double z = (ey - PIVOT_Y) * s + (ez - 0.5) * c + 0.5;
        double vy = dy * c - dz * s;
        double vz = dy * s + dz * c;
        // A ray this close to parallel with the plate counts as a miss.
        if (Math.abs(vy) < 1.0E-6) {
            return null;
        }
        double t = (TOP - y) / vy;
        // Only hits ahead of the eye and within 8 direction lengths count.
        if (t <= 0 || t > 8) {
            return null;
        }
        double u = ex + dx * t;
        double v = z + vz * t;
        // The margin beyond 0..1 in u leaves room for the print strips, which reach about -0.216
        // and 1.216.
        if (u < -0.27 || u > 1.27 || v < -0.02 || v > 1.02) {
            return null;
        }
        return new double[] { u, v };
    }
}

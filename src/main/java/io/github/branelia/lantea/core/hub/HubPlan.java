package io.github.branelia.lantea.core.hub;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The geometry of the hub, in one place, pure. Everything here is in the plan frame, and
 * turning between that frame and the world lives nowhere else.
 */
public final class HubPlan {

    /** Centre to point of the triangle, in blocks. */
    public static final double RADIUS = 1.3;
    /** How much of each point of the triangle is clipped off. */
    public static final double CUT = 0.4;
    /** Slack added around the outline. */
    public static final double RIM = 0.035;

    public static final double TOP = RADIUS;

    public static final double SOCKET_RADIUS = 0.1;
    /** Distance of each socket from the triangle's centre. */
    public static final double SOCKET_AT = 0.46;
    public static final double SOCKET_DEPTH = 0.5;

    public static final double MODULE_SEAT = 0.8250000000000001;
    public static final int SOCKETS = 3;
    public static final int GATE_REACH = 64;

    public static final double IRIS_PIVOT = 0.118;
    public static final double IRIS_OPEN_DEGREES = -70;
    public static final double BLADE_STEP = 0.0016;
    public static final int BLADES = 6;

    private static final double SQRT3 = Math.sqrt(3);

    /** Offset of the triangle's centre along the plan Z axis. */
    private static final double SHIFT =
        (RADIUS - CUT * SQRT3 / 2 - RADIUS / 2) / 2;

    /** Outward angles of the three corners. */
    private static final double[] CORNER_DEGREES = {90, 210, 330};

    private HubPlan() {}

    /** The turn from the frame the model is built in to the gate's facing. */
    public static float modelTurn(float facingYaw) {
        // Yaw 0 turns the model by 180, and yaw 90 by 90.
        return 180 - facingYaw;
    }

    /** World column to plan column, measured off the gate block. */
    public static double[] toPlan(float facingYaw, double worldX, double worldZ) {
        double a = Math.toRadians(modelTurn(facingYaw));
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        // A rotation by modelTurn. At yaw 90 the turn is 90, so world (1, 0) becomes plan (0, 1).
        return new double[] {clean(worldX * cos - worldZ * sin), clean(worldX * sin + worldZ * cos)};
    }

    /** Plan column to world column. The exact inverse, so nothing drifts on the way through. */
    public static double[] toWorld(float facingYaw, double planX, double planZ) {
        double a = Math.toRadians(modelTurn(facingYaw));
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        // The transpose of the rotation in toPlan, which for a rotation is its inverse.
        return new double[] {clean(planX * cos + planZ * sin), clean(-planX * sin + planZ * cos)};
    }

    /** A turn of ninety or a hundred and eighty leaves values off by the last bit of a double. */
    private static double clean(double value) {
        // Anything closer to zero than 1e-12 blocks reads as exactly zero.
        return Math.abs(value) < 1.0E-12 ? 0 : value;
    }

    /** Whether a plan column lies within the triangle's outline. */
    public static boolean covers(double planX, double planZ) {
        // Mirrors X and moves the triangle's centre to the origin, which is the same frame
        // socket() builds from.
        double x = -planX;
        double z = planZ + SHIFT;
        double edge = 0.685;
        // Reach toward a clipped corner plus the rim: 1.3 - 0.4·√3/2 + 0.035 ≈ 0.989.
        double corner = RADIUS - CUT * SQRT3 / 2 + RIM;
        for (double degrees : CORNER_DEGREES) {
            double a = Math.toRadians(degrees);
            double toward = x * Math.cos(a) + z * Math.sin(a);
            // Each corner bounds the point on two sides: it may lie no further than corner toward
            // that corner, and no further than edge away from it.
            if (-toward > edge || toward > corner) return false;
        }
        return true;
    }

    /** Where a socket sits, one per corner, in the plan frame. */
    public static double[] socket(int index) {
        // Only indices 0 to 2 are valid; anything else throws ArrayIndexOutOfBoundsException.
        double a = Math.toRadians(CORNER_DEGREES[index]);
        // Socket 0, at 90 degrees, sits near (0, 0.308), since SHIFT works out to about 0.152.
        return new double[] {-SOCKET_AT * Math.cos(a), -SHIFT + SOCKET_AT * Math.sin(a)};
    }

    /** Socket indices nearest first, with the index as the tie break so it never flickers. */
    public static int[] socketsByDistance(double planX, double planZ) {
        Integer[] order = {0, 1, 2};
        // Arrays.sort on objects is stable, so equal distances keep index order; that stability is
        // the tie break.
        Arrays.sort(
            order,
            Comparator.comparingDouble(i -> distance(i, planX, planZ))
        );
        return new int[] {order[0], order[1], order[2]};
    }

    private static double distance(int index, double planX, double planZ) {
        double[] s = socket(index);
        return Math.hypot(s[0] - planX, s[1] - planZ);
    }
}

package io.github.branelia.lantea.core.sudaria;

import java.util.List;

/// How near a column is to the town's built ground — gate, castle,
/// pieces and road — and the weight that blends toward it.
public final class SudariaTown {

    /// Distance within which the weight is 1.
    public static final double NEAR = 24.0;
    /// Distance beyond which the weight is 0.
    public static final double FAR = 72.0;

    /// Radius around the gate counted as built ground.
    private static final double GATE_REACH = 14.0;

    private static final int[][] ROAD = SettlementPlan.ROAD;
    /**
     * This is the plan's own list. Reading it loads SettlementPlan first, so the bounds below see
     * every piece.
     */
    private static final List<SettlementPlan.Piece> PIECES = SettlementPlan.pieces();

    // Bounds outside which the weight is always zero.
    private static final double MIN_X, MAX_X, MIN_Z, MAX_Z;
    static {
        // The gate's x and z, with the castle box edges x 118..182 and z -168..-92.
        double minX = Math.min(SettlementPlan.GATE_X, 118), maxX = Math.max(SettlementPlan.GATE_X, 182);
        double minZ = Math.min(SettlementPlan.GATE_Z, -168), maxZ = Math.max(SettlementPlan.GATE_Z, -92);
        for (int[] bend : ROAD) {
            minX = Math.min(minX, bend[0]); maxX = Math.max(maxX, bend[0]);
            minZ = Math.min(minZ, bend[1]); maxZ = Math.max(maxZ, bend[1]);
        }
        for (SettlementPlan.Piece p : PIECES) {
            minX = Math.min(minX, p.x() - p.half()); maxX = Math.max(maxX, p.x() + p.half());
            minZ = Math.min(minZ, p.z() - p.half()); maxZ = Math.max(maxZ, p.z() + p.half());
        }
        // 86 = FAR + GATE_REACH. Past this pad every box and road point is over 72 away, and the
        // gate at least 86 - 14 = 72, so the weight is 0.
        double pad = 86.0;
        MIN_X = minX - pad; MAX_X = maxX + pad;
        MIN_Z = minZ - pad; MAX_Z = maxZ + pad;
    }

    private SudariaTown() { }

    /// How far river noise is pushed away from zero on town land.
    public static final double RIVER_PUSH = 0.07;

    /// Pushes `n` away from zero by up to RIVER_PUSH, scaled by the
    /// town weight; outside town `n` is returned unchanged.
    public static double keptRiver(double n, double x, double z) {
        double w = weight(x, z);
        // Zero counts as positive. With w = 1, -0.02 becomes -0.09. The sign never flips; |n|
        // grows by RIVER_PUSH * w.
        return w == 0 ? n : n + RIVER_PUSH * w * (n >= 0 ? 1 : -1);
    }

    /// 1 on town land, 0 outside, smooth across the ramps.
    public static double weight(double x, double z) {
        if (x < MIN_X || x > MAX_X || z < MIN_Z || z > MAX_Z) {
            return 0;
        }
        double d = distance(x, z);
        if (d <= NEAR) return 1;
        if (d >= FAR) return 0;
        // t goes from 0 at FAR to 1 at NEAR, eased by smoothstep; d = 48 gives 0.5.
        double t = (FAR - d) / (FAR - NEAR);
        return t * t * (3 - 2 * t);
    }

    /// Distance from a column to built ground: gate, castle, pieces and
    /// road.
    public static double distance(double x, double z) {
        // Inside GATE_REACH, the gate's distance is 0.
        double best = Math.max(0, Math.hypot(x - SettlementPlan.GATE_X,
                z - SettlementPlan.GATE_Z) - GATE_REACH);
        best = Math.min(best, box(x, z, SettlementPlan.SQUARE_X + 40, SettlementPlan.SQUARE_Z,
                SettlementPlan.CASTLE_HALF_X, SettlementPlan.CASTLE_HALF_Z));
        for (SettlementPlan.Piece p : PIECES) {
            best = Math.min(best, box(x, z, p.x(), p.z(), p.half(), p.half()));
        }
        for (int i = 0; i + 1 < ROAD.length; i++) {
            best = Math.min(best, segment(x, z, ROAD[i], ROAD[i + 1]));
        }
        return best;
    }

    private static double box(double x, double z, double cx, double cz,
                              double halfX, double halfZ) {
        // Zero inside the box. Outside, it is the distance to the nearest edge or corner.
        double dx = Math.max(0, Math.abs(x - cx) - halfX);
        double dz = Math.max(0, Math.abs(z - cz) - halfZ);
        return Math.hypot(dx, dz);
    }

    private static double segment(double x, double z, int[] a, int[] b) {
        double apx = b[0] - a[0], apz = b[1] - a[1];
        double len2 = apx * apx + apz * apz;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1,
                ((x - a[0]) * apx + (z - a[1]) * apz) / len2));
        return Math.hypot(x - (a[0] + t * apx), z - (a[1] + t * apz));
    }
}

package io.github.branelia.lantea.core.sudaria;

/// The rock the gate stands on: a flat dais, a stair down its east face,
/// and a folded outcrop around them.
public final class SudariaGateRock {

    /// Extent from the dais centre (east is +X).
    public static final int WEST = 11;
    public static final int EAST = 14;
    public static final int NORTH = 11;
    public static final int SOUTH = 11;
    /// Blocks above the surrounding terrain.
    public static final int HIGH = 2;
    /// The flat the gate stands on.
    public static final int DAIS_HALF = 5;        // half-width along z
    public static final int DAIS_BACK = 3;        // reach west of the centre
    public static final int DAIS_FRONT = 3;       // reach east of the centre
    /// The stair down the east face, one block lower per column.
    public static final int UPPER_STEP_X = 4;     // column of the top step
    public static final int LOWER_STEP_X = 5;     // column of the bottom step
    public static final int STEP_HALF = 2;        // half-width of the stair
    /// Column at the foot of the stair.
    public static final int FOOT_X = 6;
    /// The controller's height, and where the DHD stands.
    public static final int CONTROLLER_Y = 2; // blocks above the terrain
    public static final int DHD_X = 9;
    public static final int DHD_Z = 5;

    private SudariaGateRock() { }

    /// The rock surface height above the terrain at `(dx, dz)` from the
    /// dais centre, or 0 outside the outcrop.
    public static int height(int dx, int dz) {
        // Order matters: dais, then stair, then run, then ellipse. Each test owns the columns it
        // claims before the later tests see them.
        if (onDais(dx, dz)) {
            return HIGH;
        }
        // The stair down the face: one block lower per column.
        if (onStep(dx, dz)) {
            // Column 4 gives 2, level with the dais; column 5 gives 1.
            return HIGH - (dx - UPPER_STEP_X);
        }
        if (dx > UPPER_STEP_X && Math.abs(dz) <= STEP_HALF) {
            // Checked before the ellipse, so this lane five wide stays at terrain level from x 6
            // outward.
            return 0; // the run up to the foot of the stair
        }
        // An ellipse around the dais, folded so it is not a perfect dome.
        double angle = Math.atan2(dz, dx);
        double folded = 0.12 * Math.sin(3 * angle + 1.1) + 0.08 * Math.sin(7 * angle);
        // The fold moves the edge by up to 0.2. At (0, 8): hypot 0.930, fold -0.135, shape 0.795,
        // so the height is 1.
        double shape = Math.hypot(dx / 7.2, dz / 8.6) + folded;
        if (shape > 1.0) {
            return 0;
        }
        return shape < 0.72 ? HIGH : 1;
    }

    public static boolean onDais(int dx, int dz) {
        return Math.abs(dz) <= DAIS_HALF && dx >= -DAIS_BACK && dx <= DAIS_FRONT;
    }

    /// The stair columns.
    public static boolean onStep(int dx, int dz) {
        return dx >= UPPER_STEP_X && dx <= LOWER_STEP_X && Math.abs(dz) <= STEP_HALF;
    }
}

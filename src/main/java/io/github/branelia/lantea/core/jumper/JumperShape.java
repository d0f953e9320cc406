package io.github.branelia.lantea.core.jumper;

/**
 * The jumper's fixed geometry: its envelope, ground ramp, passenger seats, crystal bay and drive.
 *
 * <p>All values are in blocks, in the jumper's own frame.
 */
public final class JumperShape {

    /**
     * The bay and cover constants below mirror JumperStorage's bay across x = 0: the same x
     * magnitudes (0.87 to 1.7404) and the same y range, on the negative side.
     */
    private JumperShape() {}

    // ---- Envelope --------------------------------------------------------------------

    /** Overall length. */
    public static final double LENGTH = 10.0;

    /** Overall width. */
    public static final double WIDTH = 4.2263;

    /** Overall height. */
    public static final double HEIGHT = 3.4064;

    /** Height of the load floor. */
    public static final double FLOOR = 0.3;

    // ---- Ground ramp -----------------------------------------------------------------

    /** Height of the ramp's hinge. */
    public static final double RAMP_HINGE_Y = 0.3143;

    /** Position of the ramp's hinge along the hull. */
    public static final double RAMP_HINGE_Z = 4.5416;

    /** The angle the ramp swings through when it opens. */
    public static final double RAMP_OPEN_DEGREES = 87.9126;

    /** Where the open ramp ends along the hull. */
    public static final double RAMP_END_Z = 7.1094;

    /** The ramp's side profile as coordinate pairs. */
    public static final double[] RAMP_OUTLINE = {
        -0.0143, 0.1393,
        0.0, -0.0,
        0.1018, -0.0076,
        2.3418, 0.2225,
        2.56, 0.263,
        2.5457, 0.4023,
        1.9857, 0.3448
    };

    /** Half the ramp's width. */
    public static final double RAMP_HALF_WIDTH = 1.25;

    // ---- Passenger -------------------------------------------------------------------

    /** The passenger seats, one row of four values each; the last is the seat's facing yaw in degrees. */
    public static final double[][] SEATS = {
        {-0.85, -2.2, 0.97, 0.0},
        {0.85, -2.2, 0.97, 0.0},
        {-1.2, -0.85, 0.97, 0.0},
        {1.2, -0.85, 0.97, 0.0},
        {-1.5698, 2.25, 0.8, 90.0},
        {-1.5698, 1.15, 0.8, 90.0},
        {1.5698, 2.25, 0.8, -90.0},
        {1.5698, 1.15, 0.8, -90.0}
    };

    // ---- Crystal bay -------------------------------------------------------------------

    /** The bay's extent. */
    public static final double BAY_MIN_X = -1.7404;

    public static final double BAY_MAX_X = -0.87;
    public static final double BAY_MIN_Y = 2.5595;
    public static final double BAY_MAX_Y = 3.0595;
    /**
     * The crystal slots sit at z 1.325 to 2.425, and each reaches 0.219 either way, so together
     * they span 1.106 to 2.644, inside this range. A slot's y of 2.9795 less CRYSTAL_DROP gives
     * 2.7135, above BAY_MIN_Y.
     */
    public static final double BAY_MIN_Z = 1.05;
    public static final double BAY_MAX_Z = 2.7;

    /** The bay's cover. */
    public static final double BAY_COVER_X = -0.92;

    /**
     * The cover starts 0.03 above BAY_MIN_Y. At 0.4 high its top is at 2.9895, just under the
     * crystal slots' y.
     */
    public static final double BAY_COVER_BOTTOM = 2.5895;
    public static final double BAY_COVER_HEIGHT = 0.4;

    /** The three crystal slots in the bay, as {@code {x, y, z}}. */
    public static final double[][] CRYSTAL_SLOTS = {{-1.06, 2.9795, 1.325}, {-1.06, 2.9795, 1.875}, {-1.06, 2.9795, 2.425}
    };

    /** A crystal's extent along its axis, to either side of its slot. */
    public static final double CRYSTAL_HALF_LENGTH = 0.219;

    /** How far a crystal reaches down from its slot. */
    public static final double CRYSTAL_DROP = 0.266;

    // ---- Drive --------------------------------------------------------------------------

    /** The drive's pivot. */
    public static final double DRIVE_PIVOT_X = -1.211;

    /**
     * The drive pivot lies between the crystal bay's x range and the hull's centre line, at about
     * half the envelope's height.
     */
    public static final double DRIVE_PIVOT_Y = 1.6071;

    public static final double DRIVE_PIVOT_Z = 5.0;

    /** The drive's swing limit, either way. */
    public static final double DRIVE_SWING_DEGREES = 3.0;

    /** The drive's reach from its pivot. */
    public static final double DRIVE_REACH = 2.05;

    /** The drive's drop from its pivot. */
    public static final double DRIVE_DROP = 0.1;
}

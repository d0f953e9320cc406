package io.github.branelia.lantea.core.dart;

import io.github.branelia.lantea.core.jumper.JumperAutopilot;

/**
 * Dimensions and mount points of a Dart, all in entity-local metres.
 */
public final class DartShape {

    /**
     * Constants only; no instances.
     */
    private DartShape() {}

    public static final double LENGTH = 11.05;
    public static final double WIDTH = 4.58;
    public static final double HEIGHT = 2.16;

    /** Hull for passing the gate: half the length, width and height. */
    public static final JumperAutopilot.Hull GATE_HULL = new JumperAutopilot.Hull(5.525, 2.29, 1.08);

    /** Driver seat. */
    public static final double SEAT_X = 0.0;
    public static final double SEAT_Z = 2.08;

    /** Driver eye height. */
    public static final double EYE_Y = 1.46;

    public static final double VIEW_Y = 1.9;

    /** Beam origin, ahead of and above the entity origin. */
    public static final double BEAM_Z = 3.357;
    public static final double BEAM_Y = 0.84;

    /** Gun ports: position (x, y, z) followed by facing (x, y, z). */
    public static final double[] PORT_BACK = {0.0, 1.943, 3.357, -0.005, 0.99, -0.143};
    public static final double[] PORT_BELLY = {0.0, 0.872, 2.657, -0.009, -1.0, -0.026};

    /**
     * Same values as EYE_Y and SEAT_Z, kept separate so changing one does not move the other.
     */
    public static final double PIVOT_Y = 1.46;
    public static final double PIVOT_Z = 2.08;

    /** Parts making up the hull. */
    public static final double[][] PARTS =
            {
                    {0.0, -4.75, 0.5, 1.35}, {0.0, -3.25, 0.5, 1.4}, {0.0, -1.75, 0.5, 1.5},
                    {0.0, -0.25, 1.0, 1.55}, {0.0, 1.5, 2.0, 1.95}, {0.0, 2.9, 2.4, 2.0},
                    {-1.85, 3.9, 1.0, 1.0}, {1.85, 3.9, 1.0, 1.0}, {0.0, 4.6, 2.4, 2.2},
            };

    /** Points under the belly, (x, z). */
    public static final double[][] BELLY = {
            {-2.18, 3.7}, {2.18, 3.7}, {0.0, 0.0}, {0.0, 4.54}, {0.0, -3.06},
    };
}

package io.github.branelia.lantea.core.chair;

/**
 * The chair's pose: how far it reclines for where the rider looks, and the
 * offsets it and its rider are drawn with.
 */
public final class ChairPose {

    private ChairPose() {
    }

    /** The furthest the chair reclines, in degrees. */
    public static final double MAX_RECLINE = 20.0;

    /** How far up the rider looks, in degrees of pitch, for the full recline. */
    public static final double FULL_RECLINE_PITCH = 60.0;

    /** Offset of the pivot the chair reclines about. */
    public static final double PIVOT_BACK = 0.64;
    public static final double PIVOT_UP = 0.12;
    /** Offset of the rider from the pivot. */
    public static final double RIDER_BACK = 0.06;
    public static final double RIDER_UP = -0.05;

    /** Offset of the rider on the dais. */
    public static final double DAIS_RIDER_BACK = 0.08;
    public static final double DAIS_RIDER_UP = 0.28;

    /**
     * Unlike the pairs around it, a single value with no back or up part.
     */
    public static final double RIDER_HIP = 0.703;

    /** Offset of the pivot on the dais. */
    public static final double DAIS_PIVOT_BACK = 0.345;
    public static final double DAIS_PIVOT_UP = 0.884;

    /** Where the legs hinge. */
    public static final double LEG_HINGE_AHEAD = 0.5405;
    public static final double LEG_HINGE_UP = 0.861;

    /** How far the legs swing, seated and fully reclined, in degrees. */
    public static final double SEATED_LEG_SWING = 72.0;
    public static final double RECLINED_LEG_SWING = 14.0;

    /**
     * Degrees of recline for a pitch: 0 looking level or down, up to
     * {@link #MAX_RECLINE} looking up by {@link #FULL_RECLINE_PITCH} or more.
     */
    public static double recline(double pitch) {
        // Negative pitch is looking up. Example: pitch −30 gives 0.5 × 20 = 10 degrees; down or
        // level gives 0.
        double turned = -pitch / FULL_RECLINE_PITCH;
        return Math.max(0.0, Math.min(1.0, turned)) * MAX_RECLINE;
    }

    /** Player yaw to the yaw the model is drawn at. */
    public static double modelYaw(double playerYaw) {
        // Yaw 0 gives 180, and yaw 90 gives 90.
        return 180.0 - playerYaw;
    }

    /** The horizontal direction the back faces for a yaw, as {x, z}. */
    public static double[] back(double modelYaw) {
        double radians = Math.toRadians(modelYaw);
        // At model yaw 0 the back faces {0, −1}; at 90 it faces {1, 0}.
        return new double[]{Math.sin(radians), -Math.cos(radians)};
    }
}

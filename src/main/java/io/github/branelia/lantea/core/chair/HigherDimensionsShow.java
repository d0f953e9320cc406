package io.github.branelia.lantea.core.chair;

/**
 * The part of the higher-dimensions show that is worked out rather than posed:
 * a cube growing out of a point into a tesseract, a torus cut by a moving
 * plane, the tesseract and a five-cube turning, and the five-cube's edges
 * failing under compression.
 */
public final class HigherDimensionsShow
{
    private HigherDimensionsShow() {}

    public static final double SECONDS = 68.0;
    /**
     * 68 seconds at twenty ticks a second gives 1360 ticks.
     */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);

    public static final double FOURTH = 14.0;
    public static final double SLICES = 24.0;
    public static final double SLICES_END = 35.0;
    public static final double TURNING = 36.0;
    public static final double SHADOW = 43.0;
    public static final double MODEL = 47.0;
    public static final double FIVE = 52.0;
    public static final double COMPRESSION = 58.0;
    public static final double FADE = 66.6;

    // ─── The torus ───────────────────────────────────────────────────────────

    /** The radius of the torus. */
    public static final float TORUS_MAJOR = 1.0F;

    /** The radius of its tube. */
    public static final float TORUS_MINOR = 0.45F;

    /** How far the section plane travels each side of the centre. */
    public static final float SLICE_REACH = 1.5F;

    // ─── The turns ───────────────────────────────────────────────────────────

    /** The tesseract's turns: the two axes of the plane, the start time and the pace. */
    public static final double[][] FOUR_TURNS = {
        { 0.0, 1.0, 36.0, 0.25 }, { 0.0, 3.0, 37.5, 0.35 }, { 1.0, 3.0, 38.5, 0.28 }, { 2.0, 3.0, 39.5, 0.22 }
    };

    /** The six planes of four-dimensional space, as pairs of axes. */
    public static final int[][] FOUR_PLANES = { { 0, 1 }, { 0, 2 }, { 1, 2 }, { 0, 3 }, { 1, 3 }, { 2, 3 } };

    /** The five-cube's turns: the two axes of the plane and the pace. */
    public static final double[][] FIVE_TURNS = {
        { 0.0, 1.0, 0.2 }, { 0.0, 3.0, 0.31 }, { 1.0, 4.0, 0.23 }, { 2.0, 4.0, 0.17 }, { 3.0, 4.0, 0.27 }, { 2.0, 3.0, 0.13 }
    };

    public static final Captions CAPTIONS = new Captions("lantea.higher_dimensions", SECONDS,
        0.0, "",
        0.8, "point",
        5.3, "cube",
        12.8, "fourth",
        19.8, "shadow",
        24.3, "passing",
        30.3, "slices",
        35.8, "turning",
        42.8, "eye",
        46.8, "model",
        51.8, "five",
        57.8, "survives",
        62.8, "direction");

    /** How far each of the four axes has grown out of the point. */
    public static float[] extents(double seconds)
    {
        // The axes grow one after another. The fourth grows from 14 to 19 seconds, starting at
        // FOURTH.
        return new float[] {
            (float) smooth((seconds - 1.0) / 3.0),
            (float) smooth((seconds - 6.0) / 2.5),
            (float) smooth((seconds - 9.5) / 2.5),
            (float) smooth((seconds - FOURTH) / 5.0)
        };
    }

    /** How visible the tesseract is: gone while the torus is sliced and again before the five-cube. */
    public static double tesseract(double seconds)
    {
        // The first term keeps the tesseract up until the slicing. The second brings it back after
        // SLICES_END and takes it away again ahead of FIVE.
        return Math.max(1.0 - smooth((seconds - SLICES + 0.5) / 1.0),
            smooth((seconds - SLICES_END) / 1.0) * (1.0 - smooth((seconds - FIVE + 1.0) / 1.5)));
    }

    /** The section plane's position along the axis, from one side to the other. */
    public static float slice(double seconds)
    {
        // The plane waits one second after SLICES, then sweeps from −1.5 to 1.5 over ten seconds,
        // from 25 to 35 seconds.
        double u = Math.max(0.0, Math.min(1.0, (seconds - SLICES - 1.0) / 10.0));
        return (float) (-SLICE_REACH + 2.0 * SLICE_REACH * u);
    }

    /** How many separate rings the section plane at {@code w} cuts out of the torus. */
    public static int rings(float w)
    {
        float a = Math.abs(w);
        // Past 1.45 the plane misses the torus.
        if (a > TORUS_MAJOR + TORUS_MINOR) return 0;
        // Closer than the major radius less the minor, 0.55, the plane cuts two rings; from there
        // out to 1.45 the section is one connected curve.
        return a < TORUS_MAJOR - TORUS_MINOR ? 2 : 1;
    }

    // ─── The fourth dimension ────────────────────────────────────────────────

    /**
     * The angle turned since {@code start}: eased in over the first one and a
     * half seconds, then at the steady {@code pace}.
     */
    public static double turned(double seconds, double start, double pace)
    {
        double u = (seconds - start) / 1.5;
        if (u <= 0.0) return 0.0;
        // At u = 1 both branches give 0.75 · pace and both turn at pace per second, so the angle
        // has no jump in value or speed.
        return pace * (u < 1.0 ? 1.5 * (u * u * u - u * u * u * u / 2.0) : seconds - start - 0.75);
    }

    /**
     * How much of an edge is still standing. Edges start failing as the
     * compression begins, but not all at the same moment.
     */
    public static double survives(double seconds, int edge)
    {
        double compression = smooth((seconds - COMPRESSION) / 5.0);
        // Edges with the same last digit fail together, digit 0 first. Only digits 0 to 4 fail
        // completely: at full compression, an edge ending in 9 keeps 1 − (1.4 − 0.81) = 0.41.
        return 1.0 - Math.max(0.0, Math.min(1.0, compression * 1.4 - (edge % 10) / 10.0 * 0.9));
    }

    public static double smooth(double t) { return Captions.smooth(t); }
}

package io.github.branelia.lantea.core.chair;

/**
 * Timing and shape of the bridge show: a sheet that folds into a tube, with
 * a funnel pinched into it at each end.
 */
public final class BridgeShow {

    private BridgeShow() {
    }

    public static final double SECONDS = 19.5;

    /** Ticks it lasts, rounded up. */
    public static final int TICKS = (int) Math.ceil(SECONDS * 20.0);

    /** Seconds at which the sun is picked out. */
    public static final double PICK_SUN = 2.6;
    /** Seconds at which the far star is picked out. */
    public static final double PICK_FAR_STAR = 3.4;
    /** Seconds at which the distance between them is shown. */
    public static final double DISTANCE = 4.2;

    /** Seconds at which the starfield dissolves. */
    public static final double DISSOLVE = 6.2;

    /** Seconds at which the flat sheet appears. */
    public static final double SHEET = 6.6;

    /** Seconds at which the dial begins. */
    public static final double DIAL = 8.2;

    /** Seconds at which the sheet starts folding into the tube. */
    public static final double FOLD = 9.2;

    /** Seconds at which the funnels start to form. */
    public static final double FUNNEL = 12.0;

    public static final double FLASH = 13.3;

    public static final double TRAVEL = 14.2;

    /** Seconds at which the funnels start to close. */
    public static final double CLOSE = 15.8;

    /** Seconds at which the sheet starts opening back out. */
    public static final double UNFOLD = 17.2;

    public static final double FADE = 18.4;

    /** Half the length of the sheet, in blocks. */
    public static final double HALF_LENGTH = 1.25;

    /** Half the width of the sheet, in blocks. */
    public static final double HALF_WIDTH = 0.55;
    /** Where along the sheet the two funnels sit, either side of the centre. */
    public static final double WORLD = 0.78;
    /** How deep a funnel gets at its fullest. */
    public static final double FUNNEL_DEPTH = 0.32;
    private static final double FUNNEL_WIDTH_SQUARED = 0.012;

    /** 0 flat, 1 the full tube. */
    public static double fold(double seconds) {
        // Folds over 2.8 seconds, full at 12.0. Opens back out over 1.2 seconds, flat again at
        // 18.4.
        double turning = smooth((seconds - FOLD) / 2.8)
                * (1.0 - smooth((seconds - UNFOLD) / 1.2));
        return turning;
    }

    /** How deep the funnels are now, 0 when there are none. */
    public static double funnel(double seconds) {
        double start = FUNNEL_DEPTH * StarMapTiming.overshoot((seconds - FUNNEL) / 1.5);
        // The funnels close over 1.2 seconds, gone at 17.0.
        double out = 1.0 - smooth((seconds - CLOSE) / 1.2);
        return start * out;
    }

    /**
     * Where a point of the sheet sits, with the sheet folded and the funnels
     * pushed into it.
     *
     * @return {x, y, across}, where x runs along the unfolded sheet and y is
     *         the height the fold lifts it to
     */
    public static double[] place(double downrange, double across, double fold, double funnel) {
        double length = HALF_LENGTH;
        double flatX = downrange * length;
        double x;
        double height;
        double normalX;
        double normalY;
        // Below this the bend radius would grow without limit, dividing by zero at 0, so the sheet
        // is treated as flat.
        if (fold < 0.001) {
            x = flatX;
            height = 0.0;
            normalX = 0.0;
            normalY = 1.0;
        } else {
            // Arc length is kept, so an end of the sheet, downrange ±1, turns through π × fold. At
            // fold 1 the ends meet in a closed tube of radius 1.25 / π, about 0.40.
            double radius = length / (Math.PI * fold);
            double a = flatX / radius;
            x = radius * Math.sin(a);
            height = radius * (1.0 - Math.cos(a));
            // A unit normal pointing toward the tube's axis, straight up where the sheet is flat.
            normalX = -Math.sin(a);
            normalY = Math.cos(a);
        }
        // Each funnel pushes the sheet along its normal, deepest at its centre.
        double depth = 0.0;
        for (double doorCard : new double[] {-WORLD, WORLD}) {
            double fullX = (downrange - doorCard) * length;
            double reach = fullX * fullX + across * across;
            // Depth is the full funnel at its centre and half of it where reach equals 0.012,
            // about 0.11 blocks out. Both funnels add, so each leaves a little depth at the other.
            depth += funnel / (1.0 + reach / FUNNEL_WIDTH_SQUARED);
        }
        return new double[]{x + normalX * depth, height + normalY * depth, across};
    }

    /**
     * Smoothstep with t clamped to 0 to 1, flat at both ends.
     */
    public static double smooth(double t) {
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3 - 2 * t);
    }
}

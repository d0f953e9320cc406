package io.github.branelia.lantea.core.pxy887;

/**
 * The sky's sun, as numbers: a sun on a tilted path, so it stays low, and the glow it gives near the horizon.
 * Nothing here renders; it computes where the light comes from and how strong the glow is.
 */
public final class LowSun {
    /** How far the sun's path is tilted, in degrees. */
    public static final float TILT = 65;

    /** The glow's colour. */
    public static final float[] GLOW = {1, 0.7f, 0.35f};

    /** The glow's strength at the horizon. */
    static final float GLOW_LOW = 0.55f;

    /** How high the sun climbs, in degrees, before the glow is gone. */
    static final float GLOW_GONE = 45;

    /** How far below the horizon, in degrees, the glow starts. */
    static final float GLOW_UNDER = 8;

    private LowSun() {}

    /** The direction of the sun at this time of day, as a unit vector. */
    public static double[] sun(final float timeOfDay) {
        final double theta = timeOfDay * Math.PI * 2;
        final double rotation = Math.toRadians(TILT);

        // With the path tilted 65 degrees, the sun peaks at asin(cos 65°), about 25 degrees, at
        // time 0. The three parts always form a unit vector.
        return new double[] {
            -Math.sin(theta),
            Math.cos(theta) * Math.cos(rotation),
            Math.cos(theta) * Math.sin(rotation),
        };
    }

    /** The spin, in degrees, that keeps something upright against the sun along a path at this rotation. */
    public static double uprightSpin(final float timeOfDay, final double pathRotation) {
        final double r = Math.toRadians(pathRotation);
        final double theta = timeOfDay * Math.PI * 2;

        // With no sideways component the angle is undefined; atan2 of a rounding residue would spin at random.
        final double across = -Math.sin(r);
        final double along = Math.sin(theta) * Math.cos(r);
        return Math.abs(across) < 1e-9 ? 0 : Math.toDegrees(Math.atan2(across, along));
    }

    /** How strong the glow is: rising from below the horizon, then fading as the sun climbs. */
    public static float glow(final float timeOfDay) {
        final double e = elevation(timeOfDay);

        if (e <= -GLOW_UNDER) {
            return 0;
        }

        // Below the horizon: ease in.
        if (e < 0) {
            // t runs from 0 to 1 over the 8 degrees below the horizon, meeting the linear part at
            // exactly 0.55 at the horizon.
            final double t = (e + GLOW_UNDER) / GLOW_UNDER;

            return (float) (GLOW_LOW * t * t * (3 - 2 * t));
        }

        // Above it: fade out linearly.
        return (float) (GLOW_LOW * Math.max(0, 1 - e / GLOW_GONE));
    }

    /** How high the sun stands, in degrees. */
    public static double elevation(final float timeOfDay) {
        // Clamped so that rounding past ±1 cannot make asin return NaN.
        return Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, sun(timeOfDay)[1]))));
    }
}

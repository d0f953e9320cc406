package io.github.branelia.lantea.core.nox;

import java.util.function.DoubleUnaryOperator;

/**
 * The city that appears in the grove's sky: where it is placed, how it
 * gathers and goes, and its shimmer and dust. Pure.
 */
public final class SkyCity {

    /** Ticks the city takes to gather. */
    public static final int APPEAR = 80;

    /** Ticks the city takes to go. */
    public static final int VANISH = 50;

    /** The longest the city stays, in ticks. */
    public static final int LASTS_MOST = 1_800;

    public static final double LEAVE = 20;

    public static final int HINT_AT = 30;

    /** The lowest the city is set, in degrees above the horizon. */
    public static final float ELEVATION = 13F;

    public static final float WIDTH = 52F;

    public static final float ASPECT = 1.4341737F;

    public static final float SHIMMER_REACH = 0.025F;

    /** How far the city is set above the treetops. */
    static final float OVER_THE_TREES = 15F;

    /** The highest the city is set. */
    static final float HIGHEST = 50F;

    /** The farthest the city may be turned from the asked-for way, in degrees. */
    static final int TURN_MOST = 90;

    /** The turns tried, in degrees. */
    static final int TURN_STEP = 10;

    /** The cost of a degree of turn, traded against a degree of treetops. */
    static final double TURN_COST = 0.2;

    /** Where the city stands in the sky. */
    public record Place(double azimuth, float elevation) {}

    /** The city along a given way, set above the treetops there. */
    public static Place along(double way, double treetops) {
        // Negative treetops count as 0, and the result stays between 13 and 50. Treetops of 20
        // give 35, and 40 gives 55, capped to 50.
        return new Place(way, (float) Math.min(HIGHEST, Math.max(ELEVATION, Math.max(0, treetops) + OVER_THE_TREES)));
    }

    /**
     * The city near a given way, turned to where the trees are lowest, with
     * each degree of turn costing against the treetops it clears.
     */
    public static Place place(double inputAzimuth, DoubleUnaryOperator treetopsAt) {

        double azimuth = inputAzimuth;
        double best = Double.MAX_VALUE;
        // If no turn scores below MAX_VALUE, the asked-for way is kept with treetops 0.
        double at = 0;
        // On a tie the first turn tried is kept.
        for (int degrees = -TURN_MOST; degrees <= TURN_MOST; degrees += TURN_STEP) {
            // Turns are counted in degrees, but the azimuth is in radians. Nineteen turns are
            // tried, from -90 to 90.
            double candidate = inputAzimuth + Math.toRadians(degrees);
            double there = Math.max(0, treetopsAt.applyAsDouble(candidate));
            // Trees of 30 straight ahead cost 30. Trees of 10 at a 50 degree turn cost 10 + 10 =
            // 20, so the turn wins.
            double cost = there + TURN_COST * Math.abs(degrees);
            if (cost < best) {
                best = cost;
                azimuth = candidate;
                at = there;
            }
        }
        float elevation = (float) Math.min(HIGHEST, Math.max(ELEVATION, at + OVER_THE_TREES));
        return new Place(azimuth, elevation);
    }

    /** How far the city has gathered, from 0 to 1. */
    public static float gathered(double time) {
        double x = smooth(0, APPEAR, time);
        // Squaring the ease makes the start slower. At tick 40 the ease is 0.5 and the city is
        // 0.25 gathered.
        return (float) (x * x);
    }

    /** How much of the city is left while it goes, from 1 to 0. */
    public static float going(double time) {
        // 1 at time 0, and 0 from tick 50 onward.
        return (float) (1 - smooth(0, VANISH, time));
    }

    /** The dust around the city, thickest mid-way while it leaves. */
    public static float dust(float alpha, boolean leaving) {
        // While leaving, (1 - alpha) × alpha × 4 peaks at 1 at alpha 0.5, so dust runs from 0.4 to
        // 1.6. Otherwise it tracks the shimmer, from about 0.42 to 0.95.
        return leaving ? 0.4F + 1.2F * (1 - alpha) * alpha * 4 : 0.35F + shimmer(alpha) * 0.6F;
    }

    /** The shimmer, strongest half-way shown. */
    public static float shimmer(float alpha) {
        // 0.12 at alpha 0 and 1, and 0.12 + 0.88 = 1.0 at alpha 0.5.
        return 0.12F + 3.52F * alpha * (1 - alpha);
    }

    private static double smooth(double from, double to, double x) {
        // Clamped smoothstep; from and to must differ.
        double t = Math.min(1, Math.max(0, (x - from) / (to - from)));
        return t * t * (3 - 2 * t);
    }

    private SkyCity() {}
}

package io.github.branelia.lantea.core.pxy887;

/**
 * The haze the sky is drawn in, as pure numbers: where it begins and ends, its colour, and the mist.
 */
public final class Haze {
    /** The haze in the open. */
    public static final float[] GOLD = {0.93f, 0.83f, 0.60f};
    /** The haze in the forest. */
    public static final float[] DEEP_GOLD = {0.87f, 0.71f, 0.42f};
    public static final float[] GREY = {0.62f, 0.64f, 0.66f};

    public static final float OWN = 0.85f;

    /** The fraction of the end at which the wall begins, in the open. */
    static final float OPEN_START = 0.45f;
    /** The end the haze closes to, deep in the forest. */
    static final float FOREST_END = 96f;
    /** The fraction of the end at which the wall begins, deep in the forest. */
    static final float FOREST_START = 0.1f;

    /** The fraction of the remaining distance covered in a single settle. */
    static final float SETTLES = 0.02f;

    // mist -------------------------------------------------------------------------------------

    /** The mist's end for the first, second and later turns. */
    static final float MIST_FIRST = 40f;
    static final float MIST_SECOND = 24f;
    static final float MIST_THICK = 14f;

    /** The mist's end for a turn: each turn closes in tighter. */
    public static float mistEnd(final int turn) {
        // Turns of 0 and below take the first turn's mist.
        return turn <= 1 ? MIST_FIRST : turn == 2 ? MIST_SECOND : MIST_THICK;
    }

    private Haze() {}

    /** Ticks the mist takes to come in, and to go out. */
    static final int MIST_IN = 60;
    static final int MIST_OUT = 80;

    /**
     * The mist's thickness at an age, from 0 (clear) to 1: it eases in over {@link #MIST_IN}, out over
     * {@link #MIST_OUT} before {@code length}, and is clear outside that span.
     */
    public static float mist(float age, int length) {
        if (length <= 0 || age < 0 || age >= length) {
            return 0f;
        }
        // This is a smoothstep of the nearer edge. With length 400, age 30 gives t 0.5 and
        // thickness 0.5. A length under 140 never reaches full thickness.
        float t = clamp(Math.min(age / MIST_IN, (length - age) / MIST_OUT));
        return t * t * (3 - 2 * t);
    }

    /** Where the haze ends: the drawn distance in the open, closing toward {@link #FOREST_END} in the forest. */
    public static float end(final float forest, final float drawn) {
        // The min keeps a short drawn distance from being pushed out: at drawn 64 the haze ends at
        // 64 whatever the forest. At forest 0.5 and drawn 256 it ends at 176.
        return Math.min(drawn, lerp(clamp(forest), drawn, FOREST_END));
    }

    /** Where the wall begins, as a fraction of the end. */
    public static float start(final float forest, final float end) {
        // The fraction runs from 0.45 in the open to 0.1 deep in the forest.
        return end * lerp(clamp(forest), OPEN_START, FOREST_START);
    }

    /** The haze's colour, from the open to the forest. */
    public static float[] colour(final float forest) {
        final float f = clamp(forest);

        return new float[] {
            lerp(f, GOLD[0], DEEP_GOLD[0]),
            lerp(f, GOLD[1], DEEP_GOLD[1]),
            lerp(f, GOLD[2], DEEP_GOLD[2]),
        };
    }

    /** One step of the settling: move {@link #SETTLES} of the way toward the new value. */
    public static float settle(final float was, final float now) {
        // Only the target is clamped. From 0 toward 1 the first step gives 0.02, and about 50
        // steps cover roughly two thirds of the way.
        return was + (clamp(now) - was) * SETTLES;
    }

    private static float lerp(final float t, final float a, final float b) {
        return a + (b - a) * t;
    }

    private static float clamp(final float i) {
        return Math.max(0, Math.min(1, i));
    }
}

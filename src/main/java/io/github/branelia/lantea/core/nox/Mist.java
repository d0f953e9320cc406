package io.github.branelia.lantea.core.nox;

/**
 * Tuning for Nox's mist: how far and near the fog planes sit, how fast they
 * settle, and the grey they fade to. Pure numbers in, numbers out.
 */
public final class Mist {

    /** The far plane in the open. */
    public static final float FAR = 190F;

    /** How much forest pulls the planes in, at its deepest. */
    public static final float FOREST_THICKER = 0.15F;

    private Mist() {}

    /** The near plane in the open. */
    public static final float NEAR = 30F;

    /** The near plane never passes this share of the far plane. */
    private static final float WHERE_THE_EYE_LANDS = 0.9F;

    /** The far plane: never beyond vanilla's, and pulled in under the canopy. */
    public static float far(float denseness, float vanillaFar) {
        // Denseness is clamped to 0..1. Full forest gives 190 × 0.85 = 161.5.
        return Math.min(vanillaFar, FAR * (1 - FOREST_THICKER * clamp(denseness)));
    }

    /** The near plane, pulled in under the canopy and kept inside the far plane. */
    public static float near(float denseness, float far) {
        // Full forest gives 25.5. When vanilla's far plane is short, the 0.9 cap wins, so a far of
        // 20 gives a near of 18.
        return Math.min(far * WHERE_THE_EYE_LANDS,
                NEAR * (1 - FOREST_THICKER * clamp(denseness)));
    }

    /** The share of the remaining way the mist moves each tick. */
    public static final float SETTLES = 0.03F;

    public static final float PALE = 0.18F;

    public static final float[] GREY = {0.80F, 0.82F, 0.86F};

    /** Eases from the last value toward the new one, a step per tick. */
    public static float settle(float was, float now) {
        // Each tick closes 3% of the remaining gap, so about 23 ticks close half of it. The target
        // is only approached, never reached.
        return was + (clamp(now) - was) * SETTLES;
    }

    private static float clamp(float x) {
        return Math.max(0F, Math.min(1F, x));
    }
}

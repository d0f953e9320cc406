package io.github.branelia.lantea.core.pxy887;

/**
 * When it rains: on some days, one shower at a time fixed by the day.
 */
public final class Showers {

    /** One day in ticks, and the chance that it rains on it. */
    static final long SPAN = 24_000L;
    static final double CHANCE = 0.5;

    /** How long a shower runs, shortest and longest. */
    static final int SHORTEST = 2_400;
    static final int LONGEST = 4_800;

    /** The ramp at either end, and how hard the middle of one is. */
    static final int RAMP = 200;
    static final float LIGHTEST = 0.5F;
    static final float HEAVIEST = 1.0F;

    private Showers() {
    }

    /** Strength of the rain at this moment, 0.0 when it is fine. */
    public static float rain(long gameTime) {
        // floorDiv keeps into within [0, SPAN) for negative times, so tick -1 is day -1, tick
        // 23999.
        long day = Math.floorDiv(gameTime, SPAN);
        long into = gameTime - day * SPAN;

        if (unit(day, 1) >= CHANCE) return 0F;

        // Length runs from 2400 to 4799. start stays below SPAN - length, so a shower ends before
        // the day does.
        int length = SHORTEST + (int) (unit(day, 2) * (LONGEST - SHORTEST));
        long start = (long) (unit(day, 3) * (SPAN - length));
        long at = into - start;
        if (at < 0 || at >= length) return 0F;

        float most = LIGHTEST + (HEAVIEST - LIGHTEST) * (float) unit(day, 4);
        float ramp = Math.min(1F, Math.min(at, length - at) / (float) RAMP);
        return most * ramp * ramp * (3F - 2F * ramp);
    }

    /** A number in [0, 1) fixed by the day and which draw it is, so every run agrees. */
    private static double unit(long day, int which) {
        long h = day * 0x9E3779B97F4A7C15L + which * 0xC2B2AE3D27D4EB4FL + 887L;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        h ^= h >>> 32;
        // The top 53 bits times 2^-53 give an exact double in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

}

package io.github.branelia.lantea.core.wraith;

import java.util.SplittableRandom;

/**
 * Which nights a raid comes on.  Each night draws against a chance that grows with the nights since the last raid,
 * seeded from the world seed and the night.
 */
public final class RaidNights {

    /** Nights after a raid on which no raid can come. */
    public static final int CALM_NIGHTS = 3;

    /** The chance on the first night a raid may come at all, and on the tenth. */
    public static final double FIRST = 0.10;

    public static final double TENTH = 0.55;

    /** The highest chance on any night. */
    public static final double MOST = 0.60;

    /** How many nights {@link #next} searches before giving up. */
    public static final int LOOK_AHEAD = 64;

    private RaidNights() {}

    public static double chance(long since) {
        if (since <= CALM_NIGHTS) {
            return 0;
        }
        if (since <= 10) {
            // The chance rises linearly from 0.10 at since 4 to 0.55 at since 10. For example,
            // since 7 gives 0.10 + 0.45 * 3 / 6 = 0.325.
            return FIRST + (TENTH - FIRST) * (since - (CALM_NIGHTS + 1)) / (10 - (CALM_NIGHTS + 1));
        }
        // The chance rises by 0.01 per night past the tenth and reaches MOST at since 15.
        return Math.min(MOST, TENTH + 0.01 * (since - 10));
    }

    /** The first night at or after {@code from} on which it comes, given that the last came on {@code lastRaid}. */
    public static long next(long seed, long from, long lastRaid) {
        // Nights from through from + 63 are tried, all against the same lastRaid. An earlier hit
        // is never treated as a new last raid.
        for (long night = from; night < from + LOOK_AHEAD; night++) {
            if (falls(seed, night, night - lastRaid)) {
                return night;
            }
        }
        // no raid within the search: report the night just past it
        return from + LOOK_AHEAD;
    }

    /** Whether it comes on {@code night}, the same for anyone who asks. */
    public static boolean falls(long seed, long night, long since) {
        // The draw depends only on seed and night, while since only sets the threshold, so a given
        // night always draws the same number.
        return new SplittableRandom(seed ^ (night * 0x9e3779b97f4a7c15L)).nextDouble() < chance(since);
    }
}

package io.github.branelia.lantea.core.wraith;

/**
 * Which night a day belongs to, counted across the whole game, so the raid decision has something continuous to be seeded
 * with even when the clock is set back.
 */
public final class NightCount {

    private static final long DAY = 24_000;

    private boolean looked;
    private long seen;
    private long ahead;

    /** The night a sun time belongs to by the clock alone; a night starts at nightfall. */
    public static long byClock(long sunTime) {
        // For example, 12,999 falls in night -1, 13,000 in night 0, and 37,000 in night 1.
        return Math.floorDiv(sunTime - FirstRaid.NIGHT_FROM, DAY);
    }

    /**
     * A count restored from a save exactly as {@link #seen()} and {@link #ahead()} had it.
     *
     * <p>The next {@link #look} reads the difference, so it must be handed the very {@link #seen()} it was saved at.
     */
    public static NightCount of(long seen, long ahead) {
        NightCount count = new NightCount();
        // This is marked as looked so that the next look compares against the restored seen value
        // instead of just recording it.
        count.looked = true;
        count.seen = seen;
        count.ahead = ahead;
        return count;
    }

    public boolean looked() {
        return looked;
    }

    public long seen() {
        return seen;
    }

    public long ahead() {
        return ahead;
    }

    /** The current night: the clock's night plus the offset kept from clocks set back. */
    public long night() {
        return byClock(seen) + ahead;
    }

    /**
     * Count on to {@code sunTime}, and report whether the night, the offset or daylight changed.
     *
     * <p>A clock set back never makes the count go back.
     */
    public boolean look(long sunTime) {
        // The first look only records the time; ahead stays 0.
        if (!looked) {
            looked = true;
            seen = sunTime;
            return true;
        }
        long night = night();
        long wasAhead = ahead;
        boolean wasDaylight = daylight(seen);
        // Moving forward never changes ahead; night follows the clock alone.
        if (sunTime < seen) {
            // the clock went back: keep the night, and count one more if setting it made night fall
            boolean fell = wasDaylight && !daylight(sunTime);
            // For example, going from 150,000 (night 5, daylight) back to 20,000 (clock night 0,
            // dark) sets ahead to 5 + 1 - 0 = 6, so night() becomes 6.
            ahead = night + (fell ? 1 : 0) - byClock(sunTime);
        }
        seen = sunTime;
        // This is also true when only daylight flips, even with the night unchanged.
        return night() != night || ahead != wasAhead || daylight(seen) != wasDaylight;
    }

    private static boolean daylight(long sunTime) {
        return Math.floorMod(sunTime, DAY) < FirstRaid.NIGHT_FROM;
    }
}

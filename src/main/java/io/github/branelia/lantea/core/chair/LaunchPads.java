package io.github.branelia.lantea.core.chair;

/**
 * Where Gate Launch puts the ships, asked without the world attached: four
 * pads, one in each quarter of the floor, each holding up to four drones, and
 * the timing of the bays they rise out of and sink back into.
 */
public final class LaunchPads
{
    private LaunchPads() {}

    /** One pad for each quarter of the floor. */
    public static final int QUARTERS = 4;

    /** A pad never holds more than this. */
    public static final int PER_QUARTER = 4;

    /**
     * Sixteen drones across all pads.
     */
    public static final int MOST = QUARTERS * PER_QUARTER;

    public static final double REACH = 80.0;

    public static final int PADS = 8;

    // ─── Arrangement ─────────────────────────────────────────────────────────

    private static final double[][] SLOTS = {
        { 0.14, 0.14 }, { 0.40, 0.12 }, { 0.12, 0.40 }, { 0.33, 0.33 },
    };

    /** The outline of the floor, normalised to a radius of about one. */
    private static final double[][] OUTLINE = {
        { 0.6603, 0.2003 }, { 0.8360, 0.0360 }, { 0.4928, -0.5228 },
        { 0.4343, -0.5269 }, { 0.0217, -0.8217 }, { -0.3726, -0.5349 },
        { -0.5191, -0.5314 }, { -0.7894, -0.1258 }, { -0.5758, 0.1786 },
        { -0.6025, 0.5461 }, { -0.1500, 0.7472 }, { 0.0174, 0.6250 },
        { 0.5240, 0.6483 },
    };

    // ─── Animation ───────────────────────────────────────────────────────────

    public static final double GLOW_UP = 14.0;
    public static final double GLOW_DOWN = 20.0;

    /** The longest name a ship keeps. */
    public static final int NAME_MAX = 15;

    public static final double RACK = 0.125;
    public static final double RISE = 0.6;
    public static final int RISE_TICKS = 12;

    public static final double FLOOR = 0.03;
    public static final double STANDING = 0.85;

    /** The bay's cycle, in ticks: opening, held open, closing. */
    public static final int OPENING = 10;
    public static final int HELD_OPEN = 60;
    public static final int CLOSING = 15;
    public static final int FRAMES = 12;

    public static final int SINK_TICKS = 12;
    public static final int SINK_GAP = 6;

    public static final int LAID_OPEN = 20;

    // ─── Names ───────────────────────────────────────────────────────────────

    /** Drops control characters, trims the ends and cuts the name to {@link #NAME_MAX} characters. */
    public static String tidyName(String typed)
    {
        // null gives an empty name.
        if (typed == null) return "";

        StringBuilder kept = new StringBuilder();
        typed.codePoints()
            .filter(c -> !Character.isISOControl(c))
            .forEach(kept::appendCodePoint);

        String name = kept.toString().strip();
        // Stripping again after the cut drops a space the cut left at the end. Length is counted
        // in chars.
        return name.length() > NAME_MAX ? name.substring(0, NAME_MAX).strip() : name;
    }

    /**
     * Quarters go round in order: 0 at (0,0), 1 at (1,0), 2 at (1,1), 3 at (0,1). Valid quarters
     * are 0 to 3.
     */
    private static final int[][] OFFSETS = {
        { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 },
    };

    // ─── What is on each of them ─────────────────────────────────────────────

    /** Which side of the centre, east. */
    public static int east(int quarter)
    {
        return OFFSETS[quarter][0];
    }

    /** Which side of the centre, south. */
    public static int south(int quarter)
    {
        return OFFSETS[quarter][1];
    }

    /** A slot's offset, mirrored into the pad's quarter. */
    public static double slotEast(int quarter, int slot)
    {
        // 2 · side − 1 turns 0 or 1 into −1 or +1. Quarter 0, slot 1 sits at (−0.40, −0.12).
        return (2 * east(quarter) - 1) * SLOTS[slot][0];
    }

    public static double slotSouth(int quarter, int slot)
    {
        return (2 * south(quarter) - 1) * SLOTS[slot][1];
    }

    public static int corners()
    {
        return OUTLINE.length;
    }

    /** Both accept any index: it wraps round the outline. */
    public static double cornerEast(int corner)
    {
        // Wrapping takes only non-negative indices; a negative one is out of range.
        return OUTLINE[corner % OUTLINE.length][0];
    }

    public static double cornerSouth(int corner)
    {
        return OUTLINE[corner % OUTLINE.length][1];
    }

    /**
     * The distance from the point to the outline: positive inside it,
     * negative outside.
     */
    public static double inside(double east, double south)
    {
        double nearest = Double.MAX_VALUE;
        boolean in = false;

        for (int i = 0; i < OUTLINE.length; i++)
        {
            double ax = cornerEast(i), az = cornerSouth(i);
            double bx = cornerEast(i + 1), bz = cornerSouth(i + 1);

            // Counts edge crossings east of the point. The first test guarantees az ≠ bz before
            // the division.
            if ((az > south) != (bz > south) && east < ax + (south - az) * (bx - ax) / (bz - az)) in = !in;

            double ex = bx - ax, ez = bz - az;
            // Clamping keeps the nearest point on the edge itself. Two equal consecutive corners
            // would give 0 / 0.
            double t = clamp(((east - ax) * ex + (south - az) * ez) / (ex * ex + ez * ez));
            nearest = Math.min(nearest, Math.hypot(east - ax - t * ex, south - az - t * ez));
        }

        // A point on the outline gets zero either way.
        return in ? nearest : -nearest;
    }

    // ─── Motion ──────────────────────────────────────────────────────────────

    /** How far a ship has risen from the floor. */
    public static double risen(int ticks)
    {
        // Eased in: 0.15 at six ticks, the full 0.6 at twelve.
        double x = Math.max(0.0, Math.min(1.0, ticks / (double) RISE_TICKS));
        return RISE * x * x;
    }

    /** A ship grows from its standing size to full size as it rises. */
    public static double grown(double ticks)
    {
        double x = Math.max(0.0, Math.min(1.0, ticks / (double) RISE_TICKS));
        return STANDING + (1.0 - STANDING) * x;
    }

    /**
     * The rise run backwards: 0.6 at tick 0, down to 0 at twelve ticks.
     */
    public static double sunk(double ticks)
    {
        double left = 1.0 - clamp(ticks / (double) SINK_TICKS);
        return RISE * left * left;
    }

    /** A ship shrinks back to its standing size as it sinks. */
    public static double shrunk(double ticks)
    {
        return 1.0 - (1.0 - STANDING) * clamp(ticks / (double) SINK_TICKS);
    }

    // ─── Choosing ────────────────────────────────────────────────────────────

    /** Steps through {@code count} entries with the mouse wheel, wrapping at both ends. */
    public static int step(int index, int count, double wheel)
    {
        if (count <= 0) return 0;

        int at = Math.floorMod(index, count);

        // Wheel up steps back and wheel down steps forward. Any index, including a negative one,
        // is first wrapped into range.
        return wheel > 0.0 ? Math.floorMod(at - 1, count)
            : wheel < 0.0 ? Math.floorMod(at + 1, count)
            : at;
    }

    /** How many drones sit on this quarter's pad. */
    public static int share(int drones, int quarter)
    {
        // Quarters fill in order. Six drones give 4, 2, 0, 0.
        return Math.max(0, Math.min(PER_QUARTER, drones - quarter * PER_QUARTER));
    }

    /** How far the bay is open, linearly: rising after it opens, falling after it closes. */
    public static double level(double time, long openedAt, long closesAt)
    {
        double up = clamp((time - openedAt) / (double) OPENING);
        double down = clamp((time - closesAt) / (double) CLOSING);

        // Opened at 0 and closing at 70, the level is 0.5 at tick 5, 1 from 10 to 70, and 0 from
        // 85.
        return Math.min(up, 1.0 - down);
    }

    /** The bay's openness, eased at both ends. */
    public static double openness(double time, long openedAt, long closesAt)
    {
        double x = level(time, openedAt, closesAt);
        // Smoothstep: 0 and 1 stay put, and 0.5 stays 0.5.
        return x * x * (3.0 - 2.0 * x);
    }

    /** The opening time that would put a freshly opened bay at the same level as this one is now. */
    public static long opening(long now, long openedAt, long closesAt)
    {
        // A bay half open gives now − 5, so reopening carries on from the same level, rounded to a
        // whole tick.
        return now - Math.round(level(now, openedAt, closesAt) * OPENING);
    }

    /** The animation frame for an openness, from closed at zero to open at the last frame. */
    public static int frame(double openness)
    {
        // Openness 0 gives frame 0, and 1 gives frame 11.
        return (int) Math.round(clamp(openness) * (FRAMES - 1));
    }

    private static double clamp(double x)
    {
        return Math.max(0.0, Math.min(1.0, x));
    }
}

package io.github.branelia.lantea.core.dart;

/**
 * A dart's battery and its charger, in stored energy per tick. Pure; the
 * callers do the spending and read the level.
 */
public final class DartBattery {

    /** Energy a fully charged dart carries. */
    public static final double CAPACITY = 6_144_000d;
    /** Draw when nobody drives the dart. */
    public static final double SYSTEMS = 32d;
    /** Draw on the wings below the stall speed. */
    public static final double WINGS_SLOW = 128d;
    /** Draw on the wings at top speed. */
    public static final double WINGS_TOP = 512d;
    /** Draw while running the vertical thrusters. */
    public static final double VERTICAL = 256d;
    /** Draw of the beam. */
    public static final double BEAM = 1024d;
    /** Share of capacity counted as low. */
    public static final double LOW = 0.05;

    /** Energy a charger stores. */
    public static final double CHARGER_CAPACITY = 12_288_000d;
    /** Charger intake per tick. */
    public static final double CHARGER_INTAKE = 1024d;
    /** Most a charger gives a dart per tick. */
    public static final double CHARGER_RATE = 512d;
    /** Rows in a charger's fill display. */
    public static final int CHARGER_ROWS = 7;

    private DartBattery() {}

    /**
     * The draw of one tick: vertical thrust costs a flat rate, an undriven
     * dart only its systems, and driven wings scale from slow to top between
     * the stall speed and top speed.
     */
    public static double draw(double speed, boolean vertical, boolean driven) {
        // Vertical thrust is tested first, so it costs VERTICAL whether or not the dart is driven.
        if (vertical) {
            return VERTICAL;
        }
        if (!driven) {
            return SYSTEMS;
        }
        if (speed < DartFlight.STALL_SPEED) {
            return WINGS_SLOW;
        }
        // Example: speed 2.05 gives a share of (2.05 - 0.6) / 2.9 = 0.5, so the draw is 128 + 0.5
        // × 384 = 320. Speeds above top speed are held at WINGS_TOP.
        double share = Math.min(1, (speed - DartFlight.STALL_SPEED)
                / (DartFlight.TOP_SPEED - DartFlight.STALL_SPEED));
        return WINGS_SLOW + share * (WINGS_TOP - WINGS_SLOW);
    }

    /** The level after spending {@code eu}, never below zero. */
    public static double drain(double level, double eu) {
        // A negative spend is ignored rather than adding energy.
        return Math.max(0, level - Math.max(0, eu));
    }

    /**
     * The level after adding eu, capped at CAPACITY. A negative amount is ignored.
     */
    public static double fill(double level, double eu) {
        return Math.min(CAPACITY, level + Math.max(0, eu));
    }

    /** The level as a share of capacity, for the bar. */
    public static double share(double level) {
        return Math.max(0, Math.min(1, level / CAPACITY));
    }

    public static boolean empty(double level) {
        return level <= 0;
    }

    /** Ticks of sustained draw the level still holds. */
    public static long ticksLeft(double level, double draw) {
        // A draw of zero or less counts as unlimited. A full battery at 512 per tick lasts 12,000
        // ticks.
        return draw <= 0 ? Long.MAX_VALUE : (long) Math.floor(Math.max(0, level) / draw);
    }

    /**
     * What a charger gives a parked dart over {@code ticks}: up to its rate,
     * but never more than it stores or the dart has room for.
     */
    public static double give(double stored, double dartLevel, int ticks) {
        // The outer max keeps the result at zero or above even if the dart is already over
        // capacity or the charger is negative. Over 20 ticks the rate alone allows 10,240.
        return Math.max(0, Math.min(CHARGER_RATE * ticks,
                Math.min(stored, CAPACITY - dartLevel)));
    }

    /**
     * The charger's shown fill in rows, never zero while it holds anything.
     * A tiny slack keeps an exact row boundary from rounding up.
     */
    public static int chargerRows(double stored) {
        if (stored <= 0) {
            return 0;
        }
        // Half of capacity, 6,144,000, gives 3.5 rows and shows 4. Exactly one seventh shows 1
        // row, not 2.
        return Math.max(1, Math.min(CHARGER_ROWS, (int) Math.ceil(
                stored / CHARGER_CAPACITY * CHARGER_ROWS - 1e-9)));
    }
}

package io.github.branelia.lantea.core.jumper;

/**
 * The jumper's battery as pure laws: the capacity and its growth from the earlier one, the
 * draw that scales with how fast you fly, what the charging pads feed, the charge found at
 * the start, and when there's enough for a drone launch.
 */
public final class JumperBattery {

    private JumperBattery() {}

    /** Full capacity: half again the earlier capacity. */
    public static final double CAPACITY = 2.4576E7;
    /** The earlier capacity, kept so the growth law below stays one place. */
    public static final double CAPACITY_BEFORE = 1.6384E7;

    /** Drain in units/tick at the draw curve's anchor speeds. */
    public static final double IDLE = 1 * 26.0;
    public static final double FOLDED = 1 * 32.0;
    public static final double OUT = 1 * 52.0;
    public static final double AT_FORTY = 1 * 208.0;
    /** Exponent that takes the draw from OUT at 0.75 blocks/tick to AT_FORTY at 2.0 blocks/tick. */
    private static final double STEEP = Math.log(4.0) / Math.log(40.0 / 15.0);
    /** Extra draw per tick while cloaked. */
    public static final double CLOAK = 80.0;

    /** The fraction under which the dash reads LOW. */
    public static final double LOW = 0.05;

    /** Charge one drone launch takes. */
    public static final double DRONE = 500.0 * 1024.0;
    /** Charge that must remain after a drone launch. */
    public static final double DRONE_RESERVE = 3.072E6;

    /** Bounds of the starting charge, as fractions of the capacity. */
    public static final double FOUND_LEAST = 0.40;
    public static final double FOUND_MOST = 0.45;

    /** Per-tick draw for a flight speed (blocks/tick): IDLE at rest, FOLDED at 0.25, OUT at 0.75, AT_FORTY at 2.0, capped at 2.5. */
    public static double draw(double speed, boolean cloaked) {
        // Speed is taken by magnitude and capped, so reversing draws like going forward, and
        // anything past 2.5 draws as 2.5.
        double s = Math.min(Math.abs(speed), 2.5);
        double base;
        if (s <= 0.25) {
            // The linear pieces meet at their joints: 0.25 gives exactly FOLDED and 0.75 gives
            // exactly OUT, so the draw has no jumps.
            base = IDLE + (FOLDED - IDLE) * s / 0.25;
        } else if (s <= 0.75) {
            base = FOLDED + (OUT - FOLDED) * (s - 0.25) / 0.5;
        } else {
            // At 2.0 the ratio is 40/15, and raising it to STEEP gives 4, so 52 * 4 = 208. At the
            // 2.5 cap the draw is about 285.
            base = OUT * Math.pow(s / 0.75, STEEP);
        }
        return cloaked ? base + CLOAK : base;
    }

    /** Takes a draw off the charge: no negative charge, no negative draw. */
    public static double drain(double charge, double cost) {
        // A negative cost is treated as zero, so draining never adds charge.
        return Math.max(0.0, charge - Math.max(0.0, cost));
    }

    /** One tick on a pad: the pad's rate, clamped to the battery's capacity. */
    public static double charge(double charge, Pad pad) {
        return Math.min(CAPACITY, charge + pad.rate());
    }

    /** A starting charge between FOUND_LEAST and FOUND_MOST of the capacity, picked by a roll in [0, 1]. */
    public static double found(double unit) {
        // The roll is clamped, so out-of-range input picks an end. For example, 0.5 gives 0.425 *
        // 2.4576E7 = 10,444,800.
        double u = Math.max(0.0, Math.min(1.0, unit));
        return CAPACITY * (FOUND_LEAST + (FOUND_MOST - FOUND_LEAST) * u);
    }

    /** Rescales a charge held under the earlier capacity to the current one. */
    public static double grown(double charge) {
        // The factor is 1.5, so a full earlier battery (1.6384E7) becomes exactly CAPACITY. The
        // result is clamped to [0, CAPACITY].
        return Math.max(0.0, Math.min(CAPACITY, charge * CAPACITY / CAPACITY_BEFORE));
    }

    /** Whether a drone launch still leaves DRONE_RESERVE behind. */
    public static boolean mayLaunch(double shipCharge) {
        // The ship needs at least DRONE + DRONE_RESERVE = 512,000 + 3,072,000 = 3,584,000.
        return shipCharge - DRONE >= DRONE_RESERVE;
    }

    /** Fraction in [0, 1]. */
    public static double share(double charge) {
        return Math.max(0.0, Math.min(1.0, charge / CAPACITY));
    }

    public static boolean low(double charge) {
        return share(charge) < LOW;
    }

    public static boolean empty(double charge) {
        return charge <= 0.0;
    }

    /** Ticks of flight left at a draw rate. */
    public static long ticksLeft(double charge, double drawPerTick) {
        // A zero or negative draw never runs out, so it gives Long.MAX_VALUE. Partial ticks are
        // floored.
        return drawPerTick <= 0.0 ? Long.MAX_VALUE : (long) Math.floor(Math.max(0.0, charge) / drawPerTick);
    }

    /** Ticks on a pad until the battery is full. */
    public static long ticksToFull(double charge, Pad pad) {
        // A charge at or above capacity gives 0. Partial ticks round up, so the count covers the
        // last partial tick.
        return (long) Math.ceil(Math.max(0.0, CAPACITY - charge) / pad.rate());
    }

    /** The charging pads: stored capacity, intake, per-tick charge rate; cable pads show a segmented gauge. */
    public enum Pad {
        EARTH(2.048E7, 1280.0, 640.0, true, false),
        LANTEAN(4.096E7, 3840.0, 1920.0, false, false),
        LANTEAN_SLIM(1.6384E7, 1536.0, 768.0, false, true),
        EARTH_MK1(1.024E7, 640.0, 320.0, true, false),
        EARTH_SLIM(6.144E6, 384.0, 192.0, true, true),
        EARTH_MK1_SLIM(3.072E6, 192.0, 96.0, true, true);

        private final double capacity;
        private final double intake;
        private final double rate;
        private final boolean cable;
        private final boolean slim;

        Pad(double capacity, double intake, double rate, boolean cable, boolean slim) {
            this.capacity = capacity;
            this.intake = intake;
            this.rate = rate;
            this.cable = cable;
            this.slim = slim;
        }

        public double capacity() { return capacity; }

        public double intake() { return intake; }

        public double rate() { return rate; }

        public boolean cable() { return cable; }

        public boolean slim() { return slim; }

        public int segments() {
            if (!cable) return 0;
            // The MK1 cable pads show 5 segments and the other cable pads show 6.
            return (this == EARTH_MK1 || this == EARTH_MK1_SLIM) ? 5 : 6;
        }

        public int lit(double stock) {
            if (stock <= 0.0 || segments() == 0) return 0;
            // Any positive stock lights at least one segment. The 1e-9 keeps exact boundaries from
            // rounding up: half of EARTH's stock lights 3 of 6, not 4.
            return Math.max(1, Math.min(segments(),
                    (int) Math.ceil(stock / capacity * segments() - 1e-9)));
        }
    }
}

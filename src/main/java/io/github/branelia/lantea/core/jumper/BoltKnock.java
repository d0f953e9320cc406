package io.github.branelia.lantea.core.jumper;

public final class BoltKnock {

    public static final double SHAKE = 0.7D;

    /** Share of the blast's way added to the ship's motion. */
    public static final double PUSH_SHARE = 0.05D;
    /** Share of its push a ship keeps from one tick to the next. */
    public static final double PUSH_KEEP = 0.80D;

    /** Share of its spin a ship keeps from one tick to the next. */
    public static final double SPIN_KEEP = 0.75D;
    /** Spin per unit of off-centre blast. */
    public static final double SPIN_PER = 0.06D;
    /** Spin caps at this, degrees per tick. */
    public static final double SPIN_MOST = 1.5D;

    /** Degrees of a full roll lean. */
    public static final double LEAN_ROLL = 4.0D;
    /** Degrees of a full nose lean. */
    public static final double LEAN_NOSE = 3.0D;
    /** Ticks after a strike at which the lean peaks. */
    public static final double LEAN_PEAK = 3.0D;

    /** Ticks after a strike beyond which there is no lean. */
    public static final double LEAN_OVER = 30.0D;

    private BoltKnock() {}

    /**
     * What one struck ship feels of a blast.
     *
     * @param pushX,pushY,pushZ motion to add, per tick
     * @param spin               yaw to add, degrees/tick
     * @param roll,nose          lean this strike gives the ship, degrees
     */
    public record Kick(double pushX, double pushY, double pushZ, double spin, double roll, double nose) {
        public static final Kick NONE = new Kick(0, 0, 0, 0, 0, 0);
    }

    /**
     * The blast as the ship meets it: its way, and where it strikes relative to the ship.
     * A blast with no way gives no kick.
     */
    public static Kick of(
            double wayX, double wayY, double wayZ, double atX, double atY, double atZ, float yaw, double pivotY, double length) {
        double speed = Math.sqrt(wayX * wayX + wayY * wayY + wayZ * wayZ);
        // Written as !(speed > tiny) so that a NaN way also gives no kick.
        if (!(speed > 1.0E-9D)) return Kick.NONE;

        // Turn the way and the strike point into the ship's own frame.
        double turn = Math.toRadians(180.0D - yaw);
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        double fx = wayX * cos - wayZ * sin;
        double fz = wayX * sin + wayZ * cos;
        double rx = atX * cos - atZ * sin;
        double rz = atX * sin + atZ * cos;

        // The vertical part of the strike offset crossed with the way, capped at SPIN_MOST. A
        // strike 2 off centre with a way of 1 across it gives 0.12 degrees per tick.
        double spin = clamp(-SPIN_PER * (rz * fx - rx * fz), SPIN_MOST);

        // Lean from how far above the pivot and how far along the hull the blast strikes.
        double half = Math.max(1.0E-6D, length / 2.0D);
        // Height above the pivot counts up to one metre either way.
        double above = clamp(atY - pivotY, 1.0D);
        double roll = LEAN_ROLL * clamp(fx / speed * above, 1.0D);
        double nose =
                LEAN_NOSE * clamp(wayY / speed * rz / half - (fz / speed) * above * 0.5D, 1.0D);

        // The push is 5% of the way itself, not normalised: a way of (2,0,0) adds 0.1 per tick
        // along x.
        return new Kick(wayX * PUSH_SHARE, wayY * PUSH_SHARE, wayZ * PUSH_SHARE, spin, roll, nose);
    }

    /** The lean a strike has at {@code ticks} after it: peaking at {@link #LEAN_PEAK}, gone after {@link #LEAN_OVER}. */
    public static double lean(double ticks) {
        if (ticks < 0 || ticks > LEAN_OVER) return 0.0D;
        double t = ticks / LEAN_PEAK;
        // t*e^(1-t) is 0 at the strike, 1 at LEAN_PEAK (3 ticks) and about 0.0012 at 30 ticks,
        // where it is cut to 0.
        return t * Math.exp(1.0D - t);
    }

    private static double clamp(double value, double most) {
        return Math.max(-most, Math.min(most, value));
    }

    /** What a struck ship makes of the knocks it takes, and its lean. */
    public static final class Felt {

        private double pushX;
        private double pushY;
        private double pushZ;
        private double spin;
        private double roll;
        private double nose;
        /**
         * Long.MIN_VALUE means never struck; the lean stays 0 until the first take.
         */
        private long struckAt = Long.MIN_VALUE;

        /** Take a kick: push and spin only if the ship may fly, the lean always. */
        public void take(Kick kick, long now, boolean flies) {
            if (flies) {
                pushX += kick.pushX();
                pushY += kick.pushY();
                pushZ += kick.pushZ();
                // Push adds up across strikes without a cap; spin adds up but stays within
                // SPIN_MOST.
                spin = clamp(spin + kick.spin(), SPIN_MOST);
            }
            // The lean is replaced, not summed: the latest strike sets it and restarts the curve.
            roll = kick.roll();
            nose = kick.nose();
            struckAt = now;
        }

        /** Let push and spin fade by one tick. */
        public void tick() {
            pushX = fade(pushX, PUSH_KEEP);
            pushY = fade(pushY, PUSH_KEEP);
            pushZ = fade(pushZ, PUSH_KEEP);
            spin = fade(spin, SPIN_KEEP);
        }

        /** Add to the push. */
        public void push(double x, double y, double z) {
            pushX += x;
            pushY += y;
            pushZ += z;
        }

        /** Stop all push and spin. */
        public void hold() {
            pushX = 0;
            pushY = 0;
            pushZ = 0;
            spin = 0;
        }

        /** Stop the horizontal push. */
        public void stopAcross() {
            pushX = 0;
            pushZ = 0;
        }

        /** Stop the vertical push. */
        public void stopClimb() {
            pushY = 0;
        }

        public double pushX() {
            return pushX;
        }

        public double pushY() {
            return pushY;
        }

        public double pushZ() {
            return pushZ;
        }

        /** Degrees per tick to add to the ship's yaw. */
        public double spin() {
            return spin;
        }

        public boolean moving() {
            return pushX != 0 || pushY != 0 || pushZ != 0 || spin != 0;
        }

        /** How far its roll is tilted, in degrees. */
        public double leanRoll(double ticks) {
            // A fractional tick gives a smooth lean between ticks.
            return struckAt == Long.MIN_VALUE ? 0 : roll * lean(ticks - (double) struckAt);
        }

        /** How far its nose is tilted, in degrees. */
        public double leanNose(double ticks) {
            return struckAt == Long.MIN_VALUE ? 0 : nose * lean(ticks - (double) struckAt);
        }

        private static double fade(double value, double keep) {
            double next = value * keep;
            // Values below 1e-3 snap to zero so that moving() turns false; a push of 0.05 fading
            // by 0.8 per tick is gone after 18 ticks.
            return Math.abs(next) < 1.0E-3 ? 0.0D : next;
        }
    }
}

package io.github.branelia.lantea.core.shield;

/**
 * The shield is driven by a crystal: it wears down a little with every blow, and the shield
 * no longer holds once it is empty.
 */
public final class ShieldCrystal {

    /** What a full crystal holds. */
    public static final int STRENGTH = 10240;

    /** What a blow costs the shield. */
    public enum Hit {
        /** A projectile, or a creature too small to matter. */
        SMALL(1),
        /** A creature. */
        CREATURE(8),
        /** Something heavy enough to rock the gate. */
        JUMPER(64);

        private final int cost;

        Hit(int cost) {
            this.cost = cost;
        }

        /** The points this blow takes off the crystal. */
        public int cost() {
            return cost;
        }
    }

    private ShieldCrystal() {}

    /** Keeps a strength inside what the crystal holds. */
    public static int clamp(int strength) {
        // Values below zero read as 0 and values above STRENGTH read as STRENGTH, so the result
        // always lies in [0, STRENGTH].
        return Math.max(0, Math.min(STRENGTH, strength));
    }

    /** Whatever the crystal holds once the blow has been taken. */
    public static int afterHit(int strength, Hit hit) {
        // Clamped, so a blow never drives strength negative: 5 minus a JUMPER's 64 gives 0, not
        // -59.
        return clamp(strength - hit.cost());
    }

    /**
     * How full the crystal still is, as a percentage with one decimal. Anything above zero reads
     * as a trace, never as nothing, and anything short of full never reads as full.
     */
    public static double percent(int strength) {
        // Rounds to tenths: 10240 gives 100.0, 10235 gives 999.51 tenths and rounds to 100.0, and
        // 5 gives 0.0. The two checks below turn the last two into 99.9 and 0.1.
        double shown = Math.round(1000.0 * clamp(strength) / STRENGTH) / 10.0;
        if (strength > 0 && shown <= 0.0) {
            return 0.1;
        }
        if (strength < STRENGTH && shown >= 100.0) {
            return 99.9;
        }
        return shown;
    }

    /** Whether the crystal is still holding a shield. */
    public static boolean holds(int strength) {
        // Tested on the raw value, so it agrees with percent(): anything above zero holds and
        // reads at least 0.1.
        return strength > 0;
    }
}

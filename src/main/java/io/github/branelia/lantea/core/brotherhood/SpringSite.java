package io.github.branelia.lantea.core.brotherhood;

import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.core.sudaria.SudariaIsland;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/**
 * Where the spring may break the ground: a ring around the gate, clear of
 * the crypt, the chest, the shore and the settlement.
 */
public final class SpringSite {

    /** Nearest the spring may be to the gate. */
    public static final int MIN_FROM_GATE = 250;

    /** Farthest the spring may be from the gate. */
    public static final int MAX_FROM_GATE = 600;

    /** Clearance from the crypt and the chest. */
    public static final int MIN_FROM_HIDDEN = 200;

    /** Clearance from the shore. */
    public static final int INLAND = 60;

    /** Half-width of the square kept clear of the settlement meadow. */
    public static final int REACH = 8;

    private static final long SALT = 0x5B21_6C0F_D8E3_44A1L;

    private SpringSite() {}

    /**
     * Up to {@code count} allowed columns scattered about the gate.
     */
    public static List<CryptSite.Column> candidates(long seed, int gateX, int gateZ,
            CryptSite.Column crypt, CryptSite.Column chest, int count) {
        SplittableRandom random = new SplittableRandom(seed ^ SALT);
        List<CryptSite.Column> out = new ArrayList<>();
        /** Random points in the ring, with a bounded number of tries. */
        for (int tries = 0; out.size() < count && tries < count * 40; tries++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distances run from 255 to 595, 5 inside the ring at each end, so rounding to whole
            // columns (under a block) cannot push a point out of it.
            double distance = MIN_FROM_GATE + 5 + random.nextDouble() * (MAX_FROM_GATE - MIN_FROM_GATE - 10);
            CryptSite.Column column = new CryptSite.Column(
                    (int) Math.round(gateX + Math.cos(angle) * distance),
                    (int) Math.round(gateZ + Math.sin(angle) * distance));
            if (allowed(column, gateX, gateZ, crypt, chest)) {
                out.add(column);
            }
        }
        return out;
    }

    public static boolean allowed(CryptSite.Column column, int gateX, int gateZ,
            CryptSite.Column crypt, CryptSite.Column chest) {
        int x = column.x();
        int z = column.z();
        /** From the gate. */
        double fromGate = Math.hypot(x - gateX, z - gateZ);
        // The bounds are inclusive: exactly 250 or 600 blocks away is allowed.
        if (fromGate < MIN_FROM_GATE || fromGate > MAX_FROM_GATE) {
            return false;
        }
        /** From what is already hidden out here. */
        if (Math.hypot(x - crypt.x(), z - crypt.z()) < MIN_FROM_HIDDEN
                || Math.hypot(x - chest.x(), z - chest.z()) < MIN_FROM_HIDDEN) {
            return false;
        }
        /** From the shore, with room for the cleared square. */
        if (Math.hypot(x, z) > SudariaIsland.shoreAt(Math.atan2(z, x)) - INLAND - REACH) {
            return false;
        }
        /** From the settlement meadow. */
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                if (SettlementPlan.meadow(x + dx, z + dz)) {
                    return false;
                }
            }
        }
        return true;
    }
}

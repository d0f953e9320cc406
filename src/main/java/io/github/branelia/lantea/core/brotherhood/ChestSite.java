package io.github.branelia.lantea.core.brotherhood;

import io.github.branelia.lantea.core.sudaria.CastleHill;
import io.github.branelia.lantea.core.sudaria.SudariaIsland;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the chests may stand: far enough from the gate, the hill and the crypt, and a
 * way inland of the shore.
 */
public final class ChestSite {

    private ChestSite() {}

    /** Minimum distances from the village, the gate, the crypt and the hill. */
    public static final int MIN_FROM_VILLAGE = 300;
    public static final int MIN_FROM_GATE = 400;
    public static final int MIN_FROM_CRYPT = 300;
    public static final int MIN_FROM_HILL = 170;

    /** How far inland of the shore a chest stands. */
    public static final int INLAND = 60;

    public static final int BURIED = 2;

    /**
     * XORed with the seed so the chests get a stream apart from the crypt's, whose salt differs.
     */
    private static final long SALT = 0x5ea1ed0fc4e57a1eL;

    /** Up to {@code count} chest spots drawn from the seed. */
    public static List<CryptSite.Column> candidates(long seed, int gateX, int gateZ,
            CryptSite.Column crypt, int count) {
        java.util.SplittableRandom random = new java.util.SplittableRandom(seed ^ SALT);
        List<CryptSite.Column> out = new ArrayList<>();
        // At most count * 40 draws, so fewer than count spots may come back; a count of 0 or less
        // gives an empty list.
        for (int tries = 0; out.size() < count && tries < count * 40; tries++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // somewhere past the gate's reach and short of the shore
            double far = SudariaIsland.shoreAt(angle) - INLAND - 20;
            double near = MIN_FROM_GATE + 10D;
            if (far <= near) continue;
            double distance = near + random.nextDouble() * (far - near);
            CryptSite.Column column = new CryptSite.Column(
                    (int) Math.round(gateX + Math.cos(angle) * distance),
                    (int) Math.round(gateZ + Math.sin(angle) * distance));
            if (allowed(column, gateX, gateZ, crypt)) out.add(column);
        }
        return out;
    }

    /** Whether a chest may stand on this column. */
    public static boolean allowed(CryptSite.Column column, int gateX, int gateZ,
            CryptSite.Column crypt) {
        int x = column.x(), z = column.z();
        // The hill is the point (150, -130).
        return Math.hypot(x - gateX, z - gateZ) >= MIN_FROM_GATE
                && Math.hypot(x - CastleHill.X,
                        z - CastleHill.Z) >= MIN_FROM_HILL
                && Math.hypot(x - crypt.x(), z - crypt.z()) >= MIN_FROM_CRYPT
                && Math.hypot(x, z) <= SudariaIsland.shoreAt(Math.atan2(z, x)) - INLAND;
    }
}

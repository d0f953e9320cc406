package io.github.branelia.lantea.core.brotherhood;

import io.github.branelia.lantea.core.sudaria.CastleHill;
import io.github.branelia.lantea.core.sudaria.SudariaIsland;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the crypt may be dug: every corner of its footprint far enough from the gate and
 * the hill, and a way inland of the shore.
 */
public final class CryptSite {

    private CryptSite() {}

    public record Column(int x, int z) {}

    public static final int MIN_FROM_VILLAGE = 500;
    public static final int VILLAGE_REACH = 100;
    public static final int MIN_FROM_GATE = 600;
    /** How far inland of the shore the footprint has to stay. */
    public static final int INLAND = 110;

    // The footprint's edges, as offsets from its column.
    public static final int WEST = -7;
    public static final int EAST = 8;
    public static final int NORTH = -33;
    public static final int SOUTH = 2;

    private static final long SALT = 0xb5ec7a115d0c0deL;

    /** Whether the crypt may be dug at this column. */
    public static boolean allowed(Column column, int gateX, int gateZ) {
        // Only the four corners are checked; the footprint spans x -7..+8 and z -33..+2 from the
        // column, so a column at (100, 200) is checked at (93, 167), (93, 202), (108, 167) and
        // (108, 202).
        for (int dx : new int[] {WEST, EAST}) {
            for (int dz : new int[] {NORTH, SOUTH}) {
                int x = column.x() + dx, z = column.z() + dz;
                if (Math.hypot(x - gateX, z - gateZ) < MIN_FROM_GATE) return false;
                // The same hill point and radius that ChestSite.MIN_FROM_HILL uses.
                if (Math.hypot(x - CastleHill.X,
                        z - CastleHill.Z) < ChestSite.MIN_FROM_HILL) return false;
                if (Math.hypot(x, z) > SudariaIsland.shoreAt(Math.atan2(z, x)) - INLAND)
                    return false;
            }
        }
        return true;
    }

    /** Up to {@code count} crypt spots drawn from the seed. */
    public static List<Column> candidates(long seed, int gateX, int gateZ, int count) {
        java.util.SplittableRandom random = new java.util.SplittableRandom(seed ^ SALT);
        List<Column> out = new ArrayList<>();
        // At most count * 20 draws; the result may hold fewer than count columns.
        for (int tries = 0; out.size() < count && tries < count * 20; tries++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // somewhere past the gate's reach and short of the shore
            double far = SudariaIsland.shoreAt(angle) - INLAND - 40;
            // The farthest corner lies about 34 blocks from the column (8 across, 33 along), so a
            // column at 640 or more keeps every corner past 600 from the gate.
            double near = MIN_FROM_GATE + 40D;
            if (far <= near) continue;
            double distance = near + random.nextDouble() * (far - near);
            Column column = new Column(
                    (int) Math.round(gateX + Math.cos(angle) * distance),
                    (int) Math.round(gateZ + Math.sin(angle) * distance));
            if (allowed(column, gateX, gateZ)) out.add(column);
        }
        return out;
    }

    /** The columns sampled across the footprint. */
    public static List<Column> samples(Column column) {
        List<Column> out = new ArrayList<>();
        for (int dx : new int[] {WEST, 0, EAST}) {
            // Fifteen columns: three across times five along, listed west to east, each running
            // north to south.
            for (int dz : new int[] {NORTH, -24, -16, -8, SOUTH}) {
                out.add(new Column(column.x() + dx, column.z() + dz));
            }
        }
        return out;
    }
}

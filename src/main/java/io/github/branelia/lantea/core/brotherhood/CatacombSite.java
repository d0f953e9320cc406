package io.github.branelia.lantea.core.brotherhood;

import io.github.branelia.lantea.core.sudaria.SettlementPlan;
import io.github.branelia.lantea.core.sudaria.SudariaIsland;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/**
 * Where the catacomb goes on Sudaria: within a ring around the spring, away
 * from the gate and the hidden sites, inland and clear of settlements.
 */
public final class CatacombSite {

    /** Ring around the spring, and distances kept from the other sites. */
    public static final int MIN_FROM_SPRING = 120;
    public static final int MAX_FROM_SPRING = 330;
    public static final int MIN_FROM_HIDDEN = 150;
    public static final int MIN_FROM_GATE = 180;

    /** How far inside the shore the whole footprint must stay. */
    public static final int INLAND = 60;
    /** Span of the footprint. */
    public static final int REACH = 64;

    /** Map cell size, and the margin kept inside a cell. */
    private static final int MAP = 512, MAP_EDGE = 20;
    private static final long SALT = 0x7a6f4d2b91c305e8L;

    private CatacombSite() {}

    /**
     * One placement: its origin, quarter turns and mirroring. {@link #at}
     * maps footprint coordinates to the world, {@link #own} the other way.
     */
    public record Place(int x, int z, int turn, boolean mirrored) {

        /**
         * Mirroring flips pz before turning, and floorMod lets negative turns wrap; e.g. turn 1
         * sends (1, 0) to (x, z + 1).
         */
        public CryptSite.Column at(int px, int pz) {
            int across = mirrored ? -pz : pz;
            return switch (Math.floorMod(turn, 4)) {
                case 0 -> new CryptSite.Column(x + px, z + across);
                case 1 -> new CryptSite.Column(x - across, z + px);
                case 2 -> new CryptSite.Column(x - px, z - across);
                default -> new CryptSite.Column(x + across, z - px);
            };
        }

        /** World to footprint coordinates. */
        public int[] own(int wx, int wz) {
            // Undoes at: turns back first, then unflips, so own(at(px, pz)) returns (px, pz).
            int dx = wx - x, dz = wz - z;
            int[] p = switch (Math.floorMod(turn, 4)) {
                case 0 -> new int[] { dx, dz };
                case 1 -> new int[] { dz, -dx };
                case 2 -> new int[] { -dx, -dz };
                default -> new int[] { -dz, dx };
            };
            p[1] = mirrored ? -p[1] : p[1];
            return p;
        }
    }

    /**
     * Up to {@code count} random placements around the spring that pass
     * {@link #allowed}, trying at most eighty times per wanted placement.
     */
    public static List<Place> candidates(long seed, int gateX, int gateZ,
                                         CryptSite.Column crypt, CryptSite.Column chest,
                                         CryptSite.Column spring, int count) {
        SplittableRandom r = new SplittableRandom(seed ^ SALT);
        List<Place> out = new ArrayList<>();
        // Stops at count placements or count * 80 tries, so the list may be shorter than count or
        // empty; count of 0 or less gives none.
        for (int tries = 0; out.size() < count && tries < count * 80; tries++) {
            double ang = r.nextDouble() * Math.PI * 2.0;
            // Draws stay 2 blocks inside each ring edge to leave room for rounding; allowed still
            // checks the ring.
            double d = MIN_FROM_SPRING + 2.0 + r.nextDouble()
                    * (MAX_FROM_SPRING - MIN_FROM_SPRING - 4.0);
            int x = (int) Math.round(spring.x() + Math.cos(ang) * d);
            int z = (int) Math.round(spring.z() + Math.sin(ang) * d);
            // Turn and mirroring are drawn after the position; reordering the draws changes every
            // seed's placements.
            Place place = new Place(x, z, r.nextInt(4), r.nextBoolean());
            if (allowed(place, gateX, gateZ, crypt, chest, spring)) out.add(place);
        }
        return out;
    }

    /**
     * Whether a placement keeps its distances, stays in the spring's map
     * cell, and has its whole footprint off meadows, away from buildings
     * and inland.
     */
    public static boolean allowed(Place place, int gateX, int gateZ,
                                  CryptSite.Column crypt, CryptSite.Column chest,
                                  CryptSite.Column spring) {
        int x = place.x(), z = place.z();
        double away = Math.hypot(x - spring.x(), z - spring.z());
        if (away < MIN_FROM_SPRING || away > MAX_FROM_SPRING
                || Math.hypot(x - gateX, z - gateZ) < MIN_FROM_GATE
                || Math.hypot(x - crypt.x(), z - crypt.z()) < MIN_FROM_HIDDEN
                || Math.hypot(x - chest.x(), z - chest.z()) < MIN_FROM_HIDDEN
                || !sameMap(x, spring.x()) || !sameMap(z, spring.z())) return false;
        // Samples every 4 blocks, px -8 to 60 and pz -31 to 29: 288 columns.
        for (int px = -8; px <= REACH - 2; px += 4)
            for (int pz = -REACH / 2 + 1; pz <= REACH / 2 - 3; pz += 4) {
                CryptSite.Column c = place.at(px, pz);
                if (SettlementPlan.meadow(c.x(), c.z())
                        || SettlementPlan.nearBuilt(c.x(), c.z(), 8)
                        || Math.hypot(c.x(), c.z()) > SudariaIsland.shoreAt(Math.atan2(c.z(), c.x())) - INLAND) return false;
            }
        return true;
    }

    /** Whether {@code at} lies in the same map cell as the spring, clear of the cell's edges. */
    private static boolean sameMap(int at, int spring) {
        // Cell of the spring shifted by REACH; e.g. spring 100 gives cell 0, and at must then lie
        // within -44 to 428.
        int cell = Math.floorDiv(spring + REACH, MAP);
        int inside = at + REACH - cell * MAP;
        return inside >= MAP_EDGE && inside <= MAP - MAP_EDGE;
    }
}

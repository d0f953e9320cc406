package io.github.branelia.lantea.core.site;

import java.util.Optional;
import java.util.Random;

/** Where in the world a site might be placed. A pure function of the seed
 *  and the probes. */
public final class SiteSearch {

    /** How many candidates one search may try before settling. */
    public static final int MAX_CANDIDATES = 2048;

    /** How far the surroundings are probed around a candidate. */
    public static final int SURROUNDINGS_RADIUS = 48;

    /** Number of compass points probed around a candidate. */
    private static final int SURROUNDING_PROBES = 6;

    private SiteSearch() {
    }

    /** What the world answers about one spot. */
    @FunctionalInterface
    public interface GroundProbe {
        boolean suits(int blockX, int blockZ);
    }

    /** A search's answer, and whether it suited. */
    public record Site(int blockX, int blockZ, boolean suited) {
        public int chunkX() {
            return Math.floorDiv(blockX, 16);
        }

        public int chunkZ() {
            return Math.floorDiv(blockZ, 16);
        }

        public double distanceFromOrigin() {
            return Math.hypot(blockX, blockZ);
        }
    }

    /** Find a site in the ring between `innerRange` and `outerRange` from the
     *  origin. A candidate must suit itself and its surroundings. After
     *  MAX_CANDIDATES tries, the first candidate is returned, marked unsuited. */
    public static Site find(long seed, int innerRange, int outerRange, GroundProbe probe) {
        // innerRange may be 0; the ring must be non-empty.
        if (innerRange < 0 || outerRange <= innerRange) {
            throw new IllegalArgumentException("bad ring " + innerRange + ".." + outerRange);
        }
        // Every step of mix is invertible, so distinct seeds give distinct generator seeds.
        Random random = new Random(mix(seed));
        Site fallback = null;
        double insideSq = (double) innerRange * innerRange;
        double outsideSq = (double) outerRange * outerRange;
        for (int i = 0; i < MAX_CANDIDATES; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Picking r² uniformly between the squares spreads candidates evenly over the ring's
            // area. Inner 100 and outer 200 give r² uniform in [10000, 40000].
            double distance = Math.sqrt(insideSq + random.nextDouble() * (outsideSq - insideSq));
            // Snapping to a chunk centre can move a site slightly outside the ring; 100 becomes
            // 104.
            int blockX = chunkCentre((int) Math.floor(Math.cos(angle) * distance));
            int blockZ = chunkCentre((int) Math.floor(Math.sin(angle) * distance));
            // The fallback is the first candidate, whether or not it suits.
            if (fallback == null) {
                fallback = new Site(blockX, blockZ, false);
            }
            // The surroundings are probed only when the centre suits.
            if (probe.suits(blockX, blockZ) && surroundingsSuit(blockX, blockZ, probe)) {
                return new Site(blockX, blockZ, true);
            }
        }
        // Never null, since MAX_CANDIDATES is positive.
        return fallback;
    }

    /** Like {@link #find}, but widen the ring — doubling up to `outermost`
     *  — when no candidate suits. Falls back to the first ring's answer. */
    public static Site widening(long seed, int innerRange, int outerRange, int outermost, GroundProbe probe) {
        Site first = find(seed, innerRange, outerRange, probe);
        Site best = first;
        int inner = innerRange;
        int outer = outerRange;
        // An outerRange at or beyond outermost gives no widening.
        while (!best.suited() && outer < outermost) {
            inner = outer;
            // For 500..1000 with outermost 4000, the next rings are 1000..2000, then 2000..4000.
            outer = Math.min(outer * 2, outermost);
            // seed + inner gives each ring its own sequence. outer always exceeds inner here, so
            // find does not throw.
            best = find(seed + inner, inner, outer, probe);
        }
        return best.suited() ? best : first;
    }

    /** The nearest suitable site to a point: outward ring by ring until one
     *  suits, or the range runs out. */
    public static Site nearest(int originX, int originZ, int maxRange, GroundProbe probe) {
        int startX = chunkCentre(originX);
        int startZ = chunkCentre(originZ);
        // Ring 0 is one point, the start. Steps of 16 give about one point per chunk of
        // circumference: ring 32 gives ceil(4π) = 13 points.
        for (int ring = 0; ring <= maxRange; ring += 16) {
            int perimeter = (int) Math.ceil(Math.PI * 2.0 * ring / 16.0);
            int points = Math.max(1, perimeter);
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2.0 * i / points;
                // Neighbouring points may snap to the same chunk and be probed again.
                int blockX = chunkCentre(startX + (int) Math.round(Math.cos(angle) * ring));
                int blockZ = chunkCentre(startZ + (int) Math.round(Math.sin(angle) * ring));
                if (probe.suits(blockX, blockZ) && surroundingsSuit(blockX, blockZ, probe)) {
                    return new Site(blockX, blockZ, true);
                }
            }
        }
        // When nothing suits, the snapped start is returned, marked unsuited.
        return new Site(startX, startZ, false);
    }

    /** Ring radius below which rings step by 16 blocks; beyond it by COARSE_SPACING. */
    static final int FINE_RADIUS = 2048;
    static final int COARSE_SPACING = 64;

    /** The nearest site to a point that is at least `minRange` from the world
     *  origin, suits the surface probe with its surroundings, and is unclaimed. */
    public static Optional<Site> nearestFree(int homeX, int homeZ, int minRange, int outerRange,
            GroundProbe surface, GroundProbe unclaimed) {
        int startX = chunkCentre(homeX);
        int startZ = chunkCentre(homeZ);
        long minRangeSq = (long) minRange * minRange;
        // The step is 16 below FINE_RADIUS and COARSE_SPACING beyond it. The point spacing on a
        // ring follows the same rule.
        for (int ring = 0; ring <= outerRange; ring += ring < FINE_RADIUS ? 16 : COARSE_SPACING) {
            int spacing = ring < FINE_RADIUS ? 16 : COARSE_SPACING;
            int perimeter = (int) Math.ceil(Math.PI * 2.0 * ring / spacing);
            int points = Math.max(1, perimeter);
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2.0 * i / points;
                int blockX = chunkCentre(startX + (int) Math.round(Math.cos(angle) * ring));
                int blockZ = chunkCentre(startZ + (int) Math.round(Math.sin(angle) * ring));
                // minRange is measured from the world origin, not from home. Squares are taken in
                // long so large coordinates do not overflow int.
                if ((long) blockX * blockX + (long) blockZ * blockZ < minRangeSq) {
                    continue;
                }
                // unclaimed is asked last, only for a site whose surface and surroundings suit.
                if (surface.suits(blockX, blockZ)
                        && surroundingsSuit(blockX, blockZ, surface)
                        && unclaimed.suits(blockX, blockZ)) {
                    return Optional.of(new Site(blockX, blockZ, true));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Six points 60° apart at 48 blocks, not snapped to chunks. i = 1 gives (+24, +42).
     */
    private static boolean surroundingsSuit(int originX, int originZ, GroundProbe probe) {
        for (int i = 0; i < SURROUNDING_PROBES; i++) {
            double angle = Math.PI * 2.0 * i / SURROUNDING_PROBES;
            int px = originX + (int) Math.round(Math.cos(angle) * SURROUNDINGS_RADIUS);
            int pz = originZ + (int) Math.round(Math.sin(angle) * SURROUNDINGS_RADIUS);
            if (!probe.suits(px, pz)) {
                return false;
            }
        }
        return true;
    }

    /** SplitMix64 finalizer. */
    private static long mix(long seed) {
        long z = seed + 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // The centre block of the chunk holding `block`.
    private static int chunkCentre(int block) {
        // floorDiv keeps negatives in their own chunk: -1 gives -8, and 17 gives 24.
        return Math.floorDiv(block, 16) * 16 + 8;
    }
}

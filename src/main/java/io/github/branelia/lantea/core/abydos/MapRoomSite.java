package io.github.branelia.lantea.core.abydos;

import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Where a map room may stand: a point on a {@link #STEP}-block
 * grid around the temple, within the temple's distance band,
 * clear of the mine and the town, over chunks not yet generated
 * and on ground that is level enough. Candidates are tried ring
 * by ring outward, in a seeded order within each ring.
 */
public final class MapRoomSite {

    /** Half the side of the square a room needs. */
    public static final int HALF_FOOTPRINT = 40;

    /** The nearest a room may be to the temple. */
    static final int NEAREST_TO_TEMPLE = 128;
    /** The farthest a room may be from the temple. */
    static final int FARTHEST_FROM_TEMPLE = 1500;
    /** How far a room must keep from the mine. */
    static final int CLEAR_OF_MINE = 104;
    /** How far a room must keep from the town. */
    static final int CLEAR_OF_TOWN = 136;

    /** The spacing between candidate centres. */
    static final int STEP = 16;

    /** The most the ground may rise and fall across the footprint. */
    static final int MOST_UNEVEN = 12;

    public static final int SEARCH = 1;

    private MapRoomSite() {
    }

    /**
     * The column to build a room around, or {@link Optional#empty()}
     * when no candidate passes.
     *
     * @param mine the mine's position, if there is one
     * @param town the town's position, if there is one
     */
    public static Optional<Planet.Column> find(
            Planet.Column temple,
            Optional<Planet.Column> mine,
            Optional<Planet.Column> town,
            long seed,
            NagadaSite.Ground ground,
            NagadaSite.Generated generated) {
        List<Candidate> sites = new ArrayList<>();
        // This gives 93 grid steps each way at STEP 16, reaching 1488 along an axis. Corners
        // farther than 1500 drop out in the band test.
        int steps = FARTHEST_FROM_TEMPLE / STEP;
        for (int i = -steps; i <= steps; i++) {
            for (int j = -steps; j <= steps; j++) {
                Planet.Column site = new Planet.Column(temple.x() + i * STEP, temple.z() + j * STEP);
                double fromTemple = distance(site, temple);
                if (fromTemple < NEAREST_TO_TEMPLE || fromTemple > FARTHEST_FROM_TEMPLE) {
                    continue;
                }
                // An absent mine or town rules nothing out.
                if (mine.filter(m -> distance(site, m) < CLEAR_OF_MINE).isPresent()) {
                    continue;
                }
                if (town.filter(t -> distance(site, t) < CLEAR_OF_TOWN).isPresent()) {
                    continue;
                }
                // The ring is the distance in whole steps: a site 130 blocks away is in ring 8.
                sites.add(new Candidate(site, (int) (fromTemple / STEP), mix(seed, i, j)));
            }
        }
        // Nearer rings always come first, and within a ring the seeded draw decides. List.sort is
        // stable, so equal draws keep grid order.
        sites.sort(Comparator.comparingInt(Candidate::ring).thenComparingLong(Candidate::draw));
        // This is shared by all candidates. Sites 16 apart sample columns 16 apart, so
        // neighbouring footprints reuse most of their readings.
        Map<Long, Integer> read = new HashMap<>();
        for (Candidate candidate : sites) {
            // The chunk test comes first, so the ground is read only for candidates that pass it.
            if (!untouched(candidate.site(), generated)) {
                continue;
            }
            // A spread of exactly MOST_UNEVEN passes.
            if (unevenness(candidate.site(), ground, read) <= MOST_UNEVEN) {
                return Optional.of(candidate.site());
            }
        }
        return Optional.empty();
    }

    /**
     * The spread between the lowest and highest ground height
     * sampled on a {@link #STEP}-block grid over the footprint,
     * returned early once it exceeds {@link #MOST_UNEVEN}.
     *
     * @param heights ground heights already read, keyed on
     *                {@code (x << 32) ^ z}
     */
    static int unevenness(Planet.Column site, NagadaSite.Ground ground, Map<Long, Integer> heights) {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // The offsets are -40, -24, -8, 8, 24 and 40, giving 36 samples, none on the centre
        // itself.
        for (int dx = -HALF_FOOTPRINT; dx <= HALF_FOOTPRINT; dx += STEP) {
            for (int dz = -HALF_FOOTPRINT; dz <= HALF_FOOTPRINT; dz += STEP) {
                int x = site.x() + dx;
                int z = site.z() + dz;
                // Masking z keeps a negative z from setting the high half, so each column gets its
                // own key.
                int y = heights.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> ground.height(x, z));
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
                // From here the value returned is the spread so far, not the full spread; find
                // only compares it with MOST_UNEVEN.
                if (highest - lowest > MOST_UNEVEN) {
                    // Early exit: already disqualified.
                    return highest - lowest;
                }
            }
        }
        return highest - lowest;
    }

    /** Whether no chunk under the footprint has been generated yet. */
    static boolean untouched(Planet.Column site, NagadaSite.Generated generated) {
        // floorDiv rounds toward minus infinity, so block -40 falls in chunk -3. A site at x 0
        // covers chunks -3 to 2.
        int fromX = Math.floorDiv(site.x() - HALF_FOOTPRINT, 16);
        int toX = Math.floorDiv(site.x() + HALF_FOOTPRINT, 16);
        int fromZ = Math.floorDiv(site.z() - HALF_FOOTPRINT, 16);
        int toZ = Math.floorDiv(site.z() + HALF_FOOTPRINT, 16);
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                if (generated.chunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double distance(Planet.Column a, Planet.Column b) {
        return Math.hypot(a.x() - b.x(), a.z() - b.z());
    }

    /**
     * A deterministic hash of the seed and a grid position, used
     * to order the candidates within a ring.
     */
    private static long mix(long seed, int i, int j) {
        // The shifts and multiplies spread every input bit over the result, so neighbouring grid
        // points draw unrelated values. The same seed always gives the same order.
        long h = seed ^ (i * 0x9E3779B97F4A7C15L) ^ (j * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        return h ^ (h >>> 33);
    }

    private record Candidate(Planet.Column site, int ring, long draw) {
    }
}

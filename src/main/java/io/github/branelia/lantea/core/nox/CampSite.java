package io.github.branelia.lantea.core.nox;

import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Where a camp is built, judged from the ground around a gate. Each column's
 * height is read at most once per search, so every candidate shares the same
 * reads. Pure - the reads are callbacks.
 */
public final class CampSite {

    /** The ring it is built in, in blocks from the gate. */
    static final int NEAREST = 200;

    static final int FARTHEST = 300;

    /** The distance it favours within the ring. */
    static final int FAVOURED = 250;

    /** Candidates are laid on a grid this many blocks apart. */
    static final int STEP = 16;

    /** Ground around a candidate is read on this finer grid. */
    static final int READ_STEP = 8;

    static final int READ_REACH = 16;

    /** One height of ground bought with this many blocks of walking. */
    private static final double BLOCKS_PER_STEP_OF_HEIGHT = 12.0;

    public static final int SEARCH = 1;

    private CampSite() {}

    /** The height of a column's ground. */
    @FunctionalInterface
    public interface Ground {
        int height(int x, int z);
    }

    /** Whether a chunk has already been generated. */
    @FunctionalInterface
    public interface Generated {
        boolean chunk(int chunkX, int chunkZ);
    }

    /**
     * The flattest untouched ground in the ring around the gate, favouring the
     * middle distance. Empty when every candidate touches a generated chunk.
     */
    public static Optional<Planet.Column> find(Planet.Column gate, Ground ground, Generated generated) {
        Map<Long, Integer> read = new HashMap<>();
        // Keys put x in the high 32 bits and z's low 32 bits in the low half. The mask stops a
        // negative z from sign-extending over x, so x 1, z -1 gives 0x00000001FFFFFFFF.
        Ground once = (x, z) -> read.computeIfAbsent((long) x << 32 ^ z & 0xFFFFFFFFL, key -> ground.height(x, z))
                .intValue();
        Planet.Column best = null;
        double bestScore = Double.MAX_VALUE;
        // Integer division gives 18, so the grid runs from -18 to 18 each way. An axis candidate
        // reaches at most 288 blocks, and only diagonals come near 300.
        int flats = FARTHEST / STEP;
        for (int flatX = -flats; flatX <= flats; flatX++) {
            for (int flatZ = -flats; flatZ <= flats; flatZ++) {
                double reach = Math.hypot(flatX * STEP, flatZ * STEP);
                if (reach < NEAREST || reach > FARTHEST) {
                    continue;
                }
                Planet.Column site = new Planet.Column(
                        gate.x() + flatX * STEP,
                        gate.z() + flatZ * STEP);
                if (untouched(site, generated)) {
                    // Walking trades against flatness. A spread of 3 at 250 blocks scores 3, while
                    // flat ground at 274 scores 24 / 12 = 2 and wins.
                    double score = unevenness(site, once)
                            + Math.abs(reach - FAVOURED) / BLOCKS_PER_STEP_OF_HEIGHT;
                    // Strict, so on a tie the first candidate in grid order is kept.
                    if (score < bestScore) {
                        bestScore = score;
                        best = site;
                    }
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** The spread between the highest and lowest ground read around a site. */
    static int unevenness(Planet.Column site, Ground ground) {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // A reach of 16 at a step of 8 reads a 5 by 5 grid of 25 columns. Neighbouring candidates
        // overlap, which is what the cache in find saves on.
        for (int flatX = -READ_REACH; flatX <= READ_REACH; flatX += READ_STEP) {
            for (int flatZ = -READ_REACH; flatZ <= READ_REACH; flatZ += READ_STEP) {
                int read = ground.height(site.x() + flatX, site.z() + flatZ);
                lowest = Math.min(lowest, read);
                highest = Math.max(highest, read);
            }
        }
        // At least one read always happens, so the sentinels never survive.
        return highest - lowest;
    }

    /**
     * The ground to cut to - the median of the heights read around the site,
     * so a knoll is cut down and a dip is filled rather than the yard being dug
     * to its lowest point.
     */
    public static int floor(Planet.Column site, Ground ground) {
        List<Integer> reads = new ArrayList<>();
        for (int flatX = -READ_REACH; flatX <= READ_REACH; flatX += READ_STEP) {
            for (int flatZ = -READ_REACH; flatZ <= READ_REACH; flatZ += READ_STEP) {
                reads.add(ground.height(site.x() + flatX, site.z() + flatZ));
            }
        }
        // Natural order. With 25 reads, index 12 is the true median.
        reads.sort(null);
        return reads.get(reads.size() / 2);
    }

    /** Whether no chunk within 24 blocks of the site has been generated yet. */
    private static boolean untouched(Planet.Column site, Generated generated) {
        int reach = 24;
        // The shift floors toward negative infinity, so -1 maps to chunk -1, not 0 as division by
        // 16 would give.
        for (int chunkX = (site.x() - reach) >> 4; chunkX <= (site.x() + reach) >> 4; chunkX++) {
            for (int chunkZ = (site.z() - reach) >> 4; chunkZ <= (site.z() + reach) >> 4; chunkZ++) {
                if (generated.chunk(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }
}

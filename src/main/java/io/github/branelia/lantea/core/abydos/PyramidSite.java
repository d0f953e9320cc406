package io.github.branelia.lantea.core.abydos;

import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.HashMap;
import java.util.Map;

/**
 * Picks where the pyramid's gate goes near the waypoint that named it: the
 * flattest ground within the search, with a small cost for distance.
 */
public final class PyramidSite {

    /** How far from the waypoint the gate may stand. */
    public static final int SEARCH_RADIUS = 160;

    /** How finely the ground is read. */
    static final int STEP = 16;

    private static final int MARGIN = 8;

    private static final int BEFORE_THE_DOOR = 24;

    /** Blocks of distance from the waypoint that cost as much as one block of unevenness. */
    private static final double BLOCKS_PER_STEP_OF_HEIGHT = 32.0;

    private PyramidSite() {}

    /** The surface height at a column. */
    @FunctionalInterface
    public interface Ground {
        int height(int x, int z);
    }

    /**
     * Where the gate goes: the place, within the search, where the building fits best
     * and costs least to walk to.
     */
    public static Planet.Column find(Planet.Column named, Ground ground) {
        // Candidates overlap, and reads snap to one grid, so each column's height is fetched once
        // per search.
        Map<Long, Integer> read = new HashMap<>();
        Planet.Column best = named;
        double bestScore = Double.MAX_VALUE;

        // span 10 gives a 21 by 21 grid, trimmed to the 160-block circle.
        int span = SEARCH_RADIUS / STEP;
        for (int dx = -span; dx <= span; dx++) {
            for (int dz = -span; dz <= span; dz++) {
                double distance = Math.hypot(dx * STEP, dz * STEP);
                if (distance > SEARCH_RADIUS) {
                    continue;
                }
                Planet.Column gate = new Planet.Column(
                        named.x() + dx * STEP,
                        named.z() + dz * STEP);
                // 160 blocks of distance costs as much as 5 blocks of height. On ties the first
                // candidate scanned is kept.
                double score = unevenness(named, gate, ground, read) + distance / BLOCKS_PER_STEP_OF_HEIGHT;
                if (score < bestScore) {
                    bestScore = score;
                    best = gate;
                }
            }
        }
        return best;
    }

    /**
     * The step between the highest and the lowest ground where the building would
     * stand, read on the waypoint's grid and cached per column.
     */
    static int unevenness(Planet.Column named, Planet.Column gate,
                         Ground ground, Map<Long, Integer> read) {
        // u reads -30, -14, 2, 18, 34 and v reads -30 up to 66. That makes 35 samples per
        // candidate.
        int reach = 30;

        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (int u = -reach; u <= reach + STEP - 1; u += STEP) {
            for (int v = -reach; v <= 69; v += STEP) {
                // Snapping to the waypoint's grid. With named.x 5, an offset of 32 gives 37 and an
                // offset of 31 gives 21.
                int x = named.x() + Math.floorDiv(gate.x() - PyramidLayout.GATE.x() + u - named.x(), STEP) * STEP;
                int z = named.z() + Math.floorDiv(gate.z() - PyramidLayout.GATE.z() + v - named.z(), STEP) * STEP;
                // Masking z keeps a negative z from sign-extending over x in the high bits.
                long spot = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
                int y = read.computeIfAbsent(spot, column -> ground.height(x, z));
                low = Math.min(low, y);
                high = Math.max(high, y);
            }
        }
        return high - low;
    }
}

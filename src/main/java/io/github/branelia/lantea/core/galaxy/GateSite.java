package io.github.branelia.lantea.core.galaxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Where a gate house stands near a named column: the flattest, nearest and most open ground
 * within {@link #SEARCH_RADIUS}. Some dimensions have their site pinned.
 */
public final class GateSite {

    /** How far from the named column a site may lie, in blocks. */
    public static final int SEARCH_RADIUS = 160;

    /** Spacing of the candidate columns, in blocks. */
    static final int STEP = 16;

    /** Extra ground read around the house's base, in blocks. */
    private static final int MARGIN = 8;

    /** Blocks of distance from the named column that weigh as much as one block of unevenness. */
    private static final double BLOCKS_PER_STEP_OF_HEIGHT = 32.0;

    /** Dimensions whose gate site is pinned. */
    private static final Set<String> PINNED = Set.of("lantea:athos", "lantea:sudaria");

    /** What a single unit of {@link #openShare} is worth, in blocks of climb. */
    static final double AMONG_TREES = 6.0;

    /** Radius around a candidate column checked for open ground, in blocks. */
    private static final int COUNTRY = 48;

    private GateSite() {}

    /** Ground height at a column. */
    @FunctionalInterface
    public interface Ground {
        int height(int x, int z);
    }

    public static boolean pinned(String dimension) {
        return PINNED.contains(dimension);
    }

    /** {@link #find(Planet.Column, GateHouse, Ground, Open)} with every column counted as open. */
    public static Planet.Column find(Planet.Column named, GateHouse house, Ground ground) {
        // Every column open makes openShare 1, so the open-ground penalty is always 0.
        return find(named, house, ground, (x, z) -> true);
    }

    /**
     * The candidate column with the lowest score: unevenness under the house, plus distance from
     * the named column, plus a penalty for ground that is not open.
     */
    public static Planet.Column find(Planet.Column named, GateHouse house, Ground ground, Open open) {
        // Ground heights already read, keyed by packed x and z. Shared across all candidates
        // because neighbouring houses read the same snapped columns.
        Map<Long, Integer> read = new HashMap<>();
        Planet.Column best = named;
        double bestScore = Double.MAX_VALUE;
        // 160 / 16 gives 10 steps, a 21 by 21 grid. Corners beyond 160 blocks are skipped, while
        // an edge point at exactly 160 is kept.
        int steps = SEARCH_RADIUS / STEP;
        for (int i = -steps; i <= steps; i++) {
            for (int j = -steps; j <= steps; j++) {
                // In blocks. For example, i = 3 and j = 4 give 80 blocks, which adds 2.5 to the
                // score.
                double distance = Math.hypot(i * STEP, j * STEP);
                if (distance > SEARCH_RADIUS) continue;
                Planet.Column gate = new Planet.Column(named.x() + i * STEP, named.z() + j * STEP);
                // lower is better: flat, near and open ground
                double score = unevenness(named, gate, house, ground, read)
                        + distance / BLOCKS_PER_STEP_OF_HEIGHT
                        + AMONG_TREES * (1.0 - openShare(gate, open));
                // Strict comparison means ties keep the earlier candidate in scan order.
                if (score < bestScore) {
                    bestScore = score;
                    best = gate;
                }
            }
        }
        return best;
    }

    /** The share of sample points within {@link #COUNTRY} of a column that are open. */
    static double openShare(Planet.Column gate, Open open) {
        // The 16-block grid within radius 48 always holds 29 sample points, so seen is never zero.
        int seen = 0;
        int opened = 0;
        for (int dx = -COUNTRY; dx <= COUNTRY; dx += 16) {
            for (int dz = -COUNTRY; dz <= COUNTRY; dz += 16) {
                if (dx * dx + dz * dz > COUNTRY * COUNTRY) continue;
                seen++;
                if (open.at(gate.x() + dx, gate.z() + dz)) opened++;
            }
        }
        return opened / (double) seen;
    }

    /** The spread between the lowest and the highest ground under the house a column stands in. */
    static int unevenness(Planet.Column named, Planet.Column gate, GateHouse house, Ground ground,
                          Map<Long, Integer> read) {
        int originX = house.originX(gate);
        int originZ = house.originZ(gate);
        int reach = house.halfBase() + MARGIN;
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // One read per 16-block cell across the base plus margin. The z range reaches further on
        // the positive side by beforeTheDoor.
        for (int dx = -reach; dx <= reach + 16 - 1; dx += 16) {
            for (int dz = -reach; dz <= house.halfBase() + house.beforeTheDoor() + MARGIN + 16 - 1; dz += 16) {
                // Snaps to a 16-block grid anchored at the named column. Candidates are also 16
                // apart from it, so their reads hit the same points and reuse the cache. floorDiv
                // snaps negative offsets downward: named x 5 with offset 30 gives 21.
                int x = named.x() + Math.floorDiv(originX + dx - named.x(), 16) * 16;
                int z = named.z() + Math.floorDiv(originZ + dz - named.z(), 16) * 16;
                // x fills the high 32 bits and z the low 32. z is masked so a negative z cannot
                // spill sign bits into x, which keeps every column's key distinct.
                int y = read.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), key -> ground.height(x, z));
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        return highest - lowest;
    }

    /** Whether a column counts as open ground. */
    @FunctionalInterface
    public interface Open {
        boolean at(int x, int z);
    }
}

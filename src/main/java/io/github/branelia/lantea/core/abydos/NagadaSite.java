package io.github.branelia.lantea.core.abydos;

import io.github.branelia.lantea.core.galaxy.Planet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Where a Nagada is placed: a column at a set distance from the temple and the mine, on ground as
 * even as can be found, over chunks that have not been generated yet.
 */
public final class NagadaSite {

    /** Half the width of the block area around the site that must still be ungenerated. */
    public static final int HALF_FOOTPRINT = 80;

    /*
     * The distances the town keeps from the temple and the mine.
     */
    static final int NEAREST_TO_TEMPLE = 350;
    static final int FARTHEST_FROM_TEMPLE = 650;
    static final int NEAREST_TO_MINE = 250;
    /** The farthest the town may be from the mine in the near search. */
    static final int FARTHEST_FROM_MINE = 550;
    /** The favoured distance from the temple. */
    static final int FAVOURED_FROM_TEMPLE = 450;
    /** The grid step of the search and of the height probes in {@link #unevenness}. */
    static final int STEP = 32;
    /** Half the town's width, for the height probes. */
    static final int HALF_TOWN = 56;
    /** Blocks off the favoured distance that weigh as much as one block of unevenness. */
    private static final double BLOCKS_PER_STEP_OF_HEIGHT = 40.0;
    public static final int SEARCH = 2;
    /** The farthest the fallback search looks from the temple. */
    static final int FARTHEST_FALLBACK = 1000;
    /** The widest the temple, the mine and the town may spread along either axis. */
    static final int ONE_MAP = 1900;
    /** How many fallback sites get their unevenness weighed. */
    private static final int FALLBACK_WEIGHED = 200;

    private NagadaSite() {
    }

    /** The near site if an untouched one exists, else the farther fallback; empty when neither finds one. */
    public static Optional<Planet.Column> find(Planet.Column temple, Planet.Column mine, Ground ground,
                                               Generated generated) {
        // The fallback runs only when the near search finds no untouched site.
        Optional<Planet.Column> near = near(temple, mine, ground, generated);
        return near.isPresent() ? near : farther(temple, mine, ground, generated);
    }

    /** The most even untouched site farther out, among those nearest the favoured distance. */
    static Optional<Planet.Column> farther(Planet.Column temple, Planet.Column mine, Ground ground,
                                                   Generated generated) {
        List<Planet.Column> untouched = new ArrayList<>();
        // 1000 / 32 = 31 steps, so the grid reaches 992 blocks from the temple along each axis.
        int steps = FARTHEST_FALLBACK / STEP;
        for (int i = -steps; i <= steps; i++) {
            for (int j = -steps; j <= steps; j++) {
                Planet.Column site = new Planet.Column(temple.x() + i * STEP, temple.z() + j * STEP);
                double fromTemple = distance(site, temple);
                // There is no upper bound on distance from the mine here. Instead the span limit
                // keeps the temple, the mine and the town inside a 1900-block box.
                if (fromTemple < NEAREST_TO_TEMPLE || fromTemple > FARTHEST_FALLBACK
                        || distance(site, mine) < NEAREST_TO_MINE
                        || span(temple, mine, site) > ONE_MAP
                        || !untouched(site, generated)) {
                    continue;
                }
                untouched.add(site);
            }
        }
        untouched.sort(Comparator
                .comparingDouble((Planet.Column site) ->
                        Math.abs(distance(site, temple) - FAVOURED_FROM_TEMPLE))
                .thenComparingInt(Planet.Column::x).thenComparingInt(Planet.Column::z));
        // Only the 200 sites nearest the favoured distance get their ground read, which bounds the
        // height lookups.
        Map<Long, Integer> read = new HashMap<>();
        return untouched.stream()
                .limit(FALLBACK_WEIGHED)
                .min(Comparator.<Planet.Column>comparingDouble(
                                site -> unevenness(temple, site, ground, read)
                                        + Math.abs(distance(site, temple) - FAVOURED_FROM_TEMPLE)
                                        / BLOCKS_PER_STEP_OF_HEIGHT)
                        .thenComparingInt(Planet.Column::x)
                        .thenComparingInt(Planet.Column::z));
    }

    /** The larger side of the box holding the temple, the mine and the town. */
    static int span(Planet.Column temple, Planet.Column mine, Planet.Column town) {
        int wide = Math.max(temple.x(), Math.max(mine.x(), town.x()))
                - Math.min(temple.x(), Math.min(mine.x(), town.x()));
        int deep = Math.max(temple.z(), Math.max(mine.z(), town.z()))
                - Math.min(temple.z(), Math.min(mine.z(), town.z()));
        return Math.max(wide, deep);
    }

    private static Optional<Planet.Column> near(Planet.Column temple, Planet.Column mine, Ground ground,
                                                       Generated generated) {
        Map<Long, Integer> read = new HashMap<>();
        List<Scored> sites = new ArrayList<>();
        // 650 / 32 = 20 steps, which gives a 41 by 41 grid centred on the temple.
        int steps = FARTHEST_FROM_TEMPLE / STEP;
        for (int i = -steps; i <= steps; i++) {
            for (int j = -steps; j <= steps; j++) {
                Planet.Column site = new Planet.Column(temple.x() + i * STEP, temple.z() + j * STEP);
                double fromTemple = distance(site, temple);
                double fromMine = distance(site, mine);
                if (fromTemple < NEAREST_TO_TEMPLE || fromTemple > FARTHEST_FROM_TEMPLE
                        || fromMine < NEAREST_TO_MINE || fromMine > FARTHEST_FROM_MINE) {
                    continue;
                }
                // A block off the favoured 450 weighs 1/40 of a block of height spread. A site 80
                // blocks off with a spread of 3 scores 5.
                double score = unevenness(temple, site, ground, read)
                        + Math.abs(fromTemple - FAVOURED_FROM_TEMPLE) / BLOCKS_PER_STEP_OF_HEIGHT;
                sites.add(new Scored(site, score, fromTemple));
            }
        }
        // Every candidate is scored before the generated check, and the first untouched one in
        // score order wins.
        sites.sort(Comparator.comparingDouble(Scored::score)
                .thenComparingDouble(Scored::fromTemple)
                .thenComparingInt(scored -> scored.site().x())
                .thenComparingInt(scored -> scored.site().z()));
        for (Scored scored : sites) {
            if (!untouched(scored.site(), generated)) {
                continue; // never build over already generated chunks
            }
            return Optional.of(scored.site());
        }
        return Optional.empty();
    }

    /** Whether no chunk under the site's footprint has been generated yet. */
    static boolean untouched(Planet.Column site, Generated generated) {
        // floorDiv keeps negative coordinates in the right chunk. A site at x -10 covers chunks -6
        // to 4, because -90 / 16 floors to -6.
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

    /** The spread between the highest and lowest ground probed on the grid across the town. */
    static int unevenness(Planet.Column temple, Planet.Column site, Ground ground,
                                  Map<Long, Integer> read) {
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // The offsets are -56, -24, 8, 40 and 72, and the bound HALF_TOWN + STEP - 1 takes in the
        // probe covering +56. Snapped to the grid, they land at -64, -32, 0, 32 and 64 from a grid
        // site, for 25 probes in all.
        for (int dx = -HALF_TOWN; dx <= HALF_TOWN + STEP - 1; dx += STEP) {
            for (int dz = -HALF_TOWN; dz <= HALF_TOWN + STEP - 1; dz += STEP) {
                // Snapping to the grid anchored at the temple lets neighbouring sites share
                // probes, so the cache saves repeated height reads.
                int x = temple.x() + Math.floorDiv(site.x() + dx - temple.x(), STEP) * STEP;
                int z = temple.z() + Math.floorDiv(site.z() + dz - temple.z(), STEP) * STEP;
                // & binds tighter than ^, so the key puts x in the high half and z's low 32 bits
                // in the low half, giving one key per column.
                int y = read.computeIfAbsent((long) x << 32 ^ z & 0xffff_ffffL, key -> ground.height(x, z));
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        return highest - lowest;
    }

    private static double distance(Planet.Column a, Planet.Column b) {
        return Math.hypot(a.x() - b.x(), a.z() - b.z());
    }

    /** The terrain height at a column. */
    @FunctionalInterface
    public interface Ground {
        int height(int x, int z);
    }

    /** Whether the chunk has already been generated. */
    @FunctionalInterface
    public interface Generated {
        boolean chunk(int chunkX, int chunkZ);
    }

    private record Scored(Planet.Column site, double score, double fromTemple) {
    }
}

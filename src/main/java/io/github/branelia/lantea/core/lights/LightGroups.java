package io.github.branelia.lantea.core.lights;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which nearby lights belong together: lights close enough and in line of sight share a group.
 */
public final class LightGroups {

    /** Two block lights this close and in line of sight share a group. */
    public static final double LINK = 8.0;

    private LightGroups() {
    }

    public record Cell(int x, int y, int z) {
        public double distanceTo(Cell other) {
            double dx = x - other.x;
            double dy = y - other.y;
            double dz = z - other.z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    /** Anything that blocks the eye. */
    public interface Solid {
        boolean at(Cell cell);
    }

    /**
     * Every light mapped to a small group id.
     *
     * @param alone lights that keep a group of their own
     */
    public static Map<Cell, Integer> of(Collection<Cell> lights, Set<Cell> alone, Solid solid) {
        return of(lights, alone, Map.of(), solid);
    }

    /**
     * @param link lights already pulled together outside — same positive id means same group
     */
    public static Map<Cell, Integer> of(Collection<Cell> lights, Set<Cell> alone,
                                        Map<Cell, Integer> link, Solid solid) {
        // Duplicates are dropped and first order is kept, so group ids follow input order.
        List<Cell> all = new ArrayList<>(new LinkedHashSet<>(lights));
        int[] group = new int[all.size()];
        for (int i = 0; i < group.length; i++) {
            group[i] = i;
        }

        Map<Integer, Integer> firstByLink = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            Cell cell = all.get(i);
            // Alone lights never join anything and keep a group of their own.
            if (alone.contains(cell)) {
                continue;
            }
            int linkId = link.getOrDefault(cell, 0);
            // Lights with a positive link id join only others with the same id. A missing id or
            // one of 0 or less counts as unlinked.
            if (linkId > 0) {
                Integer first = firstByLink.putIfAbsent(linkId, i);
                if (first != null) {
                    group[root(group, i)] = root(group, first);
                }
                continue;
            }
            for (int j = i + 1; j < all.size(); j++) {
                Cell other = all.get(j);
                // Distance linking skips alone and externally linked lights, so a linked group
                // never absorbs nearby lights.
                if (alone.contains(other) || link.getOrDefault(other, 0) > 0) {
                    continue;
                }
                // LINK is inclusive. Measuring cell to cell equals measuring centre to centre.
                if (cell.distanceTo(other) <= LINK && clear(cell, other, solid)) {
                    group[root(group, i)] = root(group, j);
                }
            }
        }

        Map<Integer, Integer> ids = new HashMap<>();
        Map<Cell, Integer> result = new HashMap<>();
        for (int i = 0; i < all.size(); i++) {
            // Ids are dense from 0 in order of first appearance. The size is read before the new
            // entry is added.
            int id = ids.computeIfAbsent(root(group, i), r -> ids.size());
            result.put(all.get(i), id);
        }
        return result;
    }

    /** Whether a straight line between two lights passes through no solid cell. */
    public static boolean clear(Cell from, Cell to, Solid solid) {
        for (Cell cell : between(from, to)) {
            if (solid.at(cell)) {
                return false;
            }
        }
        return true;
    }

    /** The cells a line passes through, ends excluded. */
    public static Set<Cell> between(Cell from, Cell to) {
        Set<Cell> cells = new LinkedHashSet<>();
        double length = from.distanceTo(to);
        // Eight samples per block of length, so a line cannot skip a cell. At least one step is
        // taken even for equal cells.
        int steps = Math.max(1, (int) Math.ceil(length * 8));
        for (int s = 1; s < steps; s++) {
            double t = s / (double) steps;
            Cell cell = new Cell(
                    (int) Math.floor(from.x + 0.5 + (to.x - from.x) * t),
                    (int) Math.floor(from.y + 0.5 + (to.y - from.y) * t),
                    (int) Math.floor(from.z + 0.5 + (to.z - from.z) * t));
            // The lights' own blocks are excluded so they never block their own line.
            if (!cell.equals(from) && !cell.equals(to)) {
                cells.add(cell);
            }
        }
        return cells;
    }

    private static int root(int[] group, int index) {
        while (group[index] != index) {
            // Path halving keeps the trees shallow.
            group[index] = group[group[index]];
            index = group[index];
        }
        return index;
    }
}

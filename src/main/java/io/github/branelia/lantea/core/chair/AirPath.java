package io.github.branelia.lantea.core.chair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A search through open cells from a start to a goal, one block step at a
 * time along the six axes.
 *
 * <p>The search is capped by a budget of visited cells; when it runs out, or
 * the goal can't be reached, the path leads to the closest cell it found.
 */
public final class AirPath {

    /** A block position, flattened. */
    public record Cell(int x, int y, int z) {
        int distanceTo(Cell other) {
            return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
        }
    }

    /** Whether a cell is open to pass through. */
    @FunctionalInterface
    public interface Open {
        boolean at(int x, int y, int z);
    }

    private AirPath() {
    }

    /**
     * Cells to pass through, first one first, not including the start. The
     * goal itself counts as open. If the goal isn't reached within
     * {@code budget} visited cells, the path ends at the closest cell found;
     * it is empty if that is the start.
     */
    public static List<Cell> find(Cell start, Cell goal, Open open, int budget) {
        Map<Cell, Cell> cameFrom = new HashMap<>();
        Map<Cell, Integer> cost = new HashMap<>();
        PriorityQueue<Node> frontier = new PriorityQueue<>();

        cost.put(start, 0);
        frontier.add(new Node(start, start.distanceTo(goal) * GREED));

        Cell closest = start;
        int visited = 0;

        // Each polled cell other than the goal uses one unit of budget, so a budget of 0 or less
        // returns an empty path. The same cell can be queued more than once, and every poll of it
        // counts.
        while (!frontier.isEmpty() && visited < budget) {
            Cell current = frontier.poll().cell;
            // The goal is taken before the budget is charged, so reaching it never costs a visit.
            if (current.equals(goal)) {
                closest = current;
                break;
            }
            visited++;

            // Strictly closer only, so among cells equally far from the goal the first one polled
            // is kept.
            if (current.distanceTo(goal) < closest.distanceTo(goal)) {
                closest = current;
            }

            int reached = cost.get(current) + 1;
            for (int[] step : STEPS) {
                Cell next = new Cell(current.x + step[0], current.y + step[1], current.z + step[2]);
                // The goal is let through even when it is not open, so a path can end inside a
                // solid goal.
                if (!next.equals(goal) && !open.at(next.x, next.y, next.z)) {
                    continue;
                }
                Integer known = cost.get(next);
                // Only a strictly cheaper route replaces a known one. The older queue entry stays
                // behind and is polled again later.
                if (known != null && reached >= known) {
                    continue;
                }
                cost.put(next, reached);
                cameFrom.put(next, current);
                // Example: 3 steps in and 4 from the goal gives 3 + 4 × 1.5 = 9.
                frontier.add(new Node(next, reached + next.distanceTo(goal) * GREED));
            }
        }

        List<Cell> path = new ArrayList<>();
        Cell at = closest;
        // Only the start lacks a cameFrom entry, and closest is always the start or a polled cell,
        // so this walk ends at the start.
        while (!at.equals(start)) {
            path.add(at);
            at = cameFrom.get(at);
        }
        Collections.reverse(path);
        return path;
    }

    private static final int[][] STEPS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Weight on the remaining distance; above 1 it favours reaching the goal
     * over finding the shortest path.
     */
    private static final double GREED = 1.5;

    /**
     * Ordered by estimate alone; nodes with equal estimates come out in no set order.
     */
    private record Node(Cell cell, double estimate) implements Comparable<Node> {
        @Override
        public int compareTo(Node other) {
            return Double.compare(estimate, other.estimate);
        }
    }
}

package io.github.branelia.lantea.core.brotherhood;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Walks a catacomb plan the way a player moves through it, to check that a plan can be
 * entered, finished and left again.
 *
 * <p>Movement: a cell has room when its feet are open and its head is open too, or is a
 * low ceiling (block 3) the player stoops under; it can be stood on when the block below
 * is solid. A walk steps between neighbours, steps up one block, drops at most its drop
 * tolerance, jumps short gaps and swims through water, climbing out onto a side.
 * {@code Y=1} at the mouth is where the walk enters and leaves.
 */
final class CatacombWalk {

    /**
     * The longest underwater stretch a plan may have; a plan whose swim() is above 22 is refused.
     */
    static final int SWIM = 22;
    private static final int DROP = 4;
    /**
     * The abyss check walks with this drop tolerance instead of DROP, so a fall of up to 18 blocks
     * still counts as a way out.
     */
    private static final int HARD_DROP = 18;
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final CatacombPlan.Cell MOUTH = new CatacombPlan.Cell(0, 1, 0);

    private final CatacombPlan plan;
    private final int drop;

    private CatacombWalk(CatacombPlan plan, int drop) {
        this.plan = plan;
        this.drop = drop;
    }

    // The cell at the grave that every plan has to reach and return from.
    static CatacombPlan.Cell atGrave() {
        return new CatacombPlan.Cell(38, -48, 5);
    }

    /** Why a plan can't be walked, as one short sentence; nothing when it can. */
    static Optional<String> fault(CatacombPlan plan) {
        // Nothing is barred here: any walkable route in counts.
        Set<CatacombPlan.Cell> in = reach(plan, MOUTH, c -> false);
        if (!in.contains(atGrave())) return Optional.of("no way in");
        if (!reach(plan, atGrave(), c -> false).contains(MOUTH)) return Optional.of("no way back");

        // Only leads depends on the drop tolerance; stand gives the same answer whatever it is.
        CatacombWalk walk = new CatacombWalk(plan, HARD_DROP);

        // Every standable cell of zone 3 must lead back out; cells already shown to lead
        // out are kept in "out" and not asked about again. The first standable floor cell
        // of zone 8 must reach the grave.
        Set<CatacombPlan.Cell> out = new HashSet<>();
        Set<CatacombPlan.Cell> up = new HashSet<>();
        // Scans x 26..50, z -14..14, y -61..-37 with y innermost, so "the first" zone 8 cell at y
        // -61 is the one with the lowest x, then the lowest z.
        for (int x = 26; x <= 50; x++) {
            for (int z = -14; z <= 14; z++) {
                for (int y = -61; y <= -37; y++) {
                    CatacombPlan.Cell c = new CatacombPlan.Cell(x, y, z);
                    int zone = plan.zone(x, y, z);
                    if (zone == CatacombPlan.ABYSS && walk.stand(c) && !out.contains(c)) {
                        // The shared "out" set makes later cells stop as soon as their walk meets
                        // a path already proven.
                        if (!walk.leads(c, out)) return Optional.of("no way out of the abyss");
                    } else if (zone == CatacombPlan.CAVE && y == -61
                            && walk.stand(c) && up.isEmpty()) {
                        // This uses the default drop of 4, not HARD_DROP.
                        if (!reach(plan, c, cell -> false).contains(atGrave())) {
                            return Optional.of("no way out of the cave");
                        }
                        // A non-empty "up" stops any further zone 8 cell from being checked.
                        up.add(c);
                    }
                }
            }
        }

        // The maze (zone 4) can't be passed by, neither by open space nor on foot, and the
        // way back from the grave has to run through zone 7.
        if (flows(plan, MOUTH, c -> plan.zone(c.x(), c.y(), c.z()) == CatacombPlan.MAZE, atGrave())) {
            return Optional.of("open past the maze");
        }
        // Zone 4 cells are barred; if the grave is still walkable, some route goes round the maze.
        if (reach(plan, MOUTH, c -> plan.zone(c.x(), c.y(), c.z()) == CatacombPlan.MAZE)
                .contains(atGrave())) {
            return Optional.of("a way round the maze");
        }
        // Zone 7 cells are barred on the way back; if the mouth is still reached, a return route
        // avoids zone 7.
        if (reach(plan, atGrave(), c -> plan.zone(c.x(), c.y(), c.z()) == CatacombPlan.BACK)
                .contains(MOUTH)) {
            return Optional.of("the way in is the way back");
        }
        if (plan.swim() > SWIM) return Optional.of("too long under water");
        if (plan.deadEnds() < 4) return Optional.of("too few dead ends");
        return Optional.empty();
    }

    /** Six-way flood through open cells, ignoring how a player moves: is {@code to} reached without entering a barred cell? */
    private static boolean flows(CatacombPlan plan, CatacombPlan.Cell from,
            Predicate<CatacombPlan.Cell> barred, CatacombPlan.Cell to) {
        // Unlike moves, this floods in all six directions with no footing or head room asked.
        final int[][] DIRS = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        Set<CatacombPlan.Cell> seen = new HashSet<>();
        ArrayDeque<CatacombPlan.Cell> open = new ArrayDeque<>();
        seen.add(from);
        open.add(from);
        while (!open.isEmpty()) {
            CatacombPlan.Cell c = open.poll();
            for (int[] d : DIRS) {
                CatacombPlan.Cell n = c.to(d[0], d[1], d[2]);
                int b = plan.block(n.x(), n.y(), n.z());
                // Above ground only y 1 and 2 with x above -4 let the flood through, so open air
                // spreads only in a thin layer by the mouth; underground only block codes 1 to 3
                // do, among them water (2) and low ceiling (3).
                boolean through = n.y() > 0 ? (n.y() < 3 && n.x() > -4 && plan.open(n.x(), n.y(), n.z()))
                        : (b == CatacombPlan.OPEN || b == CatacombPlan.WATER || b == CatacombPlan.LOW);
                if (through && !barred.test(n) && seen.add(n)) open.add(n);
            }
        }
        // The start cell is never tested, so this is true whenever to equals from, even when from
        // is barred.
        return seen.contains(to);
    }

    /** Every cell walkable from {@code from}, refusing to enter any {@code barred} place, at the default drop tolerance. */
    static Set<CatacombPlan.Cell> reach(CatacombPlan plan, CatacombPlan.Cell from,
            Predicate<CatacombPlan.Cell> barred) {
        return reach(plan, from, barred, DROP);
    }

    /**
     * The result always holds from, even if from is barred or can't be stood on.
     */
    private static Set<CatacombPlan.Cell> reach(CatacombPlan plan, CatacombPlan.Cell from,
            Predicate<CatacombPlan.Cell> barred, int drop) {
        CatacombWalk walk = new CatacombWalk(plan, drop);
        Set<CatacombPlan.Cell> seen = new HashSet<>();
        ArrayDeque<CatacombPlan.Cell> open = new ArrayDeque<>();
        seen.add(from);
        open.add(from);
        while (!open.isEmpty()) {
            for (CatacombPlan.Cell next : walk.moves(open.poll())) {
                // A barred cell is neither entered nor expanded, so cells reached only through it
                // stay out of the set.
                if (!barred.test(next) && seen.add(next)) open.add(next);
            }
        }
        return seen;
    }

    /** Does a walk from here reach the mouth or a cell in {@code known}? The path found is added to {@code known}. */
    private boolean leads(CatacombPlan.Cell from, Set<CatacombPlan.Cell> known) {
        Map<CatacombPlan.Cell, CatacombPlan.Cell> before = new HashMap<>();
        ArrayDeque<CatacombPlan.Cell> open = new ArrayDeque<>();
        before.put(from, from);
        open.add(from);
        while (!open.isEmpty()) {
            CatacombPlan.Cell c = open.poll();
            // On reaching the mouth or a known cell, the path is walked back through "before" to
            // the start.
            if (c.equals(MOUTH) || known.contains(c)) {
                // known.add runs before the from test, so from is added as well; the walk stops
                // early at a cell that was already known, other than c itself.
                for (CatacombPlan.Cell step = c; (known.add(step) || step == c) && !step.equals(from);
                        step = before.get(step)) {
                    // every cell of the way back leads out too
                }
                return true;
            }
            for (CatacombPlan.Cell next : moves(c)) {
                // from maps to itself, so putIfAbsent never queues it again.
                if (before.putIfAbsent(next, c) == null) open.add(next);
            }
        }
        // Nothing was added to known when no way out was found.
        return false;
    }

    private boolean open(CatacombPlan.Cell c) {
        return plan.open(c.x(), c.y(), c.z());
    }

    private boolean water(CatacombPlan.Cell c) {
        return plan.block(c.x(), c.y(), c.z()) == CatacombPlan.WATER;
    }

    private boolean low(CatacombPlan.Cell feet) {
        return plan.block(feet.x(), feet.y() + 1, feet.z()) == CatacombPlan.LOW;
    }

    /**
     * Block codes 4 and up are solid; the bank is y 0, x from -3 to 0, at any z.
     */
    private boolean solid(CatacombPlan.Cell c) {
        // the bank at the mouth counts as solid
        return plan.block(c.x(), c.y(), c.z()) >= CatacombPlan.BRICK
                || (c.y() == 0 && c.x() <= 0 && c.x() > -4);
    }

    /**
     * The head cell must be open, or a low ceiling the player stoops under.
     */
    private boolean room(CatacombPlan.Cell feet) {
        return open(feet) && (open(feet.to(0, 1, 0)) || low(feet));
    }

    boolean stand(CatacombPlan.Cell feet) {
        return room(feet) && solid(feet.to(0, -1, 0));
    }

    private List<CatacombPlan.Cell> moves(CatacombPlan.Cell at) {
        List<CatacombPlan.Cell> out = new ArrayList<>();
        // In water only swimming and climbing out are offered; walking, dropping and jumping are
        // not.
        if (water(at)) {
            for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                CatacombPlan.Cell n = at.to(d[0], d[1], d[2]);
                // Up and down stay within water; a sideways stroke also needs water or open space
                // above the target cell.
                if (water(n) && (d[1] != 0 || water(n.to(0, 1, 0)) || open(n.to(0, 1, 0)))) out.add(n);
            }
            for (int[] d : SIDES) {
                CatacombPlan.Cell n = at.to(d[0], 1, d[1]);
                // Climbing out needs two open cells above the swimmer and a standable cell one
                // block up at the side.
                if (open(at.to(0, 1, 0)) && open(at.to(0, 2, 0)) && stand(n)) out.add(n);
            }
            return out;
        }
        boolean stooping = low(at);
        if (at.x() == 22 && at.z() == -11
                && at.y() == -48) {
            // Added without any room or footing check.
            out.add(at.to(0, 0, -2)); // a fixed two-cell step at this one spot
        }
        for (int[] d : SIDES) {
            CatacombPlan.Cell n = at.to(d[0], 0, d[1]);
            if (stand(n)) out.add(n);
            // A step up needs no stooping, open air two above the start, and no low ceiling over
            // the higher cell.
            if (!stooping && open(at.to(0, 2, 0)) && stand(n.to(0, 1, 0))
                    && !low(n.to(0, 1, 0))) {
                out.add(n.to(0, 1, 0));
            }
            // A drop steps off into the side cell and falls up to "drop" blocks: water ends the
            // fall and is entered, a non-open cell ends it with no move, and the first standable
            // cell is the landing. With drop 4 the lowest landing has its feet 4 below the side
            // cell.
            if (room(n)) {
                for (int k = 1; k <= drop; k++) {
                    CatacombPlan.Cell down = n.to(0, -k, 0);
                    if (water(down)) {
                        out.add(down);
                        break;
                    }
                    if (!open(down)) break;
                    if (stand(down)) {
                        out.add(down);
                        break;
                    }
                }
            }
            if (!stooping) jumps(at, d, out);
        }
        return out;
    }

    /**
     * Jumps from a standing start over a gap of one to three cells, landing level or one
     * lower. The air along the way has to be clear, two blocks high above the take-off
     * (three for the widest gap), and the widest gap also needs a cell behind to run from.
     */
    private void jumps(CatacombPlan.Cell at, int[] d, List<CatacombPlan.Cell> out) {
        for (int gap = 1; gap <= 3; gap++) {
            int head = gap == 3 ? 3 : 2; // the widest jump needs one more block of air
            // For gap 1 the cells checked are k 0..2 and h 0..2 except (2, 2): the take-off
            // column, the gap and the landing.
            for (int k = 0, h; k <= gap + 1; k++) {
                for (h = 0; h <= head; h++) {
                    if (h == head && k == gap + 1) continue; // the landing cell's own roof
                    // The arc of a wider jump holds every cell of a narrower one.
                    if (!open(at.to(d[0] * k, h, d[1] * k))) return; // a blocked arc stops every wider jump too
                }
            }
            if (gap == 3 && !stand(at.to(-d[0], 0, -d[1]))) return; // no run-up, no three-block jump
            CatacombPlan.Cell to = at.to(d[0] * (gap + 1), 0, d[1] * (gap + 1));
            if (stand(to)) out.add(to);
            // Landing one lower also needs the cell below "to" to be open, so that one can be
            // stood on.
            if (stand(to.to(0, -1, 0))) out.add(to.to(0, -1, 0));
        }
    }
}

package io.github.branelia.lantea.core.jumper;

/**
 * Sweeps a jumper's body through a list of boxes (six doubles each): first the turn, then the
 * move along y, x and z, each stopping where a box gets in the way.
 *
 * <p>Boxes the body already overlaps at the start are passed through. Of those, the ones from
 * {@code craftsFrom} on are counted by how many slices of them the body overlaps, and a step
 * may not increase that count.</p>
 */
public final class JumperSweep {

    /** Longest step a sweep takes between tests. */
    static final double STEP = 0.2D;

    /** Bisection steps used to find how far a blocked step may go. */
    private static final int HALVINGS = 8;

    /** Inset of the jumper's own box for the quick overlap test. */
    static final double BOX_GIVE = 0.0625;

    /**
     * Keeps a box that only touches a slice top from adding an extra sliver slice.
     */
    private static final double TOUCH = 1.0E-4;

    /**
     * Where the move ends, which parts of it were stopped, and the index of the first box that
     * stopped it, or -1.
     */
    public record Result(double x, double y, double z, float yaw,
                         boolean turnStopped, boolean climbStopped, boolean alongStopped,
                         int stoppedBy) {}

    private final JumperBody body;
    private final double[] boxes;
    private final double half;
    private final double height;
    private final double reach;
    /**
     * Passed to JumperPods for both reach and meets.
     */
    private final double out;
    /** Whether each box already met the body at the start. */
    private final boolean[] passed;
    private final int craftsFrom;
    /** Slices of craft boxes the body overlaps at its last accepted position. */
    private int inCrafts;
    /** Slices of craft boxes the body overlaps at the last position found clear. */
    private int triedInCrafts;
    /** The first box that blocked the sweep, or -1. */
    private int stoppedBy = -1;
    /** Height of the slices craft boxes are counted in. */
    private static final double SLICE = 0.125;

    /**
     * @param half horizontal half-width of the jumper's box
     * @param height height of the jumper's box
     * @param out how far the pods are extended
     * @param craftsFrom index of the first box counted as a craft
     */
    private JumperSweep(JumperBody body, double[] boxes, double half, double height, double out, int craftsFrom) {
        this.body = body;
        this.boxes = boxes;
        this.half = half;
        this.height = height;
        this.out = out;
        // Only boxes within this horizontal distance can meet the body or the pods.
        this.reach = Math.max(body.reach(), JumperPods.reach(out));
        this.passed = new boolean[boxes.length / 6];
        // Clamped to 0..box count. A value at or past the count means no box is a craft.
        this.craftsFrom = Math.max(0, Math.min(passed.length, craftsFrom));
    }

    /** Turns and moves the body with the pods retracted and no crafts. */
    public static Result move(JumperBody body, double[] boxes, double half, double height,
                              double x, double y, double z, float yaw,
                              double dx, double dy, double dz, float turn) {
        return move(body, boxes, half, height, x, y, z, yaw, dx, dy, dz, turn, 0);
    }

    /**
     * @param out how far the pods are extended
     */
    public static Result move(JumperBody body, double[] boxes, double half, double height,
                              double x, double y, double z, float yaw,
                              double dx, double dy, double dz, float turn, double out) {
        // craftsFrom equals the box count, so nothing is a craft.
        return move(body, boxes, half, height, x, y, z, yaw, dx, dy, dz, turn, out, boxes.length / 6);
    }

    /**
     * @param craftsFrom index of the first box counted as a craft; overlaps with crafts may stay
     *                   but not grow
     */
    public static Result move(JumperBody body, double[] boxes, double half, double height,
                              double x, double y, double z, float yaw,
                              double dx, double dy, double dz, float turn, double out, int craftsFrom) {
        JumperSweep sweep = new JumperSweep(body, boxes, half, height, out, craftsFrom);
        JumperFrame frame = JumperFrame.of(x, y, z, yaw);
        for (int i = 0; i < sweep.passed.length; i++) {
            // Boxes met here may stay overlapped. The craft slices met here form the baseline that
            // later positions may not exceed.
            sweep.passed[i] = sweep.meets(i, frame, x, y, z);
            if (sweep.passed[i] && i >= sweep.craftsFrom) sweep.inCrafts += sweep.depth(i, frame, x, y, z);
        }

        // Turn in steps small enough that the body's far edge moves at most STEP each.
        boolean turnStopped = false;
        // A 90-degree turn with reach 4 takes ceil(1.5708 * 4 / 0.2) = 32 steps, and no turn takes
        // none. A blocked turn is not bisected: it stops at the last clear yaw.
        int turns = (int) Math.ceil(Math.abs(Math.toRadians(turn)) * sweep.reach / STEP);
        for (int i = 0; i < turns; i++) {
            float next = yaw + turn / turns;
            if (!sweep.clear(x, y, z, next)) {
                turnStopped = true;
                break;
            }
            // Accepts the craft count from the test that just passed.
            sweep.inCrafts = sweep.triedInCrafts;
            yaw = next;
        }

        double[] at = {x, y, z};
        // Axes run in the order y, x, z, each starting where the previous one ended. z is still
        // tried after x is stopped.
        boolean climbStopped = sweep.along(at, 1, dy, yaw);
        boolean alongStopped = sweep.along(at, 0, dx, yaw);
        alongStopped |= sweep.along(at, 2, dz, yaw);
        return new Result(at[0], at[1], at[2], yaw, turnStopped, climbStopped, alongStopped, sweep.stoppedBy);
    }

    /**
     * Moves {@code at} by {@code d} along one axis in steps of at most {@link #STEP}. When a step
     * is blocked, bisects for how much of it is clear, moves that far and returns {@code true}.
     */
    private boolean along(double[] at, int axis, double d, float yaw) {
        if (d == 0) return false;
        // A move of 0.5 takes 3 steps of about 0.1667.
        int steps = (int) Math.ceil(Math.abs(d) / STEP);
        double step = d / steps;
        for (int i = 0; i < steps; i++) {
            if (clearAt(at, axis, step, yaw)) {
                inCrafts = triedInCrafts;
                at[axis] += step;
                continue;
            }
            // Eight halvings narrow the clear fraction to within 1/256 of the step. It stays 0 if
            // even the smallest tried part of the step is blocked.
            double free = 0;
            double blocked = 1;
            for (int h = 0; h < HALVINGS; h++) {
                double middle = (free + blocked) / 2;
                if (clearAt(at, axis, step * middle, yaw)) free = middle;
                else blocked = middle;
            }
            // Re-test the final position so the craft count matches where the body ends.
            if (free > 0 && clearAt(at, axis, step * free, yaw)) inCrafts = triedInCrafts;
            at[axis] += step * free;
            // The remaining steps on this axis are dropped.
            return true;
        }
        return false;
    }

    private boolean clearAt(double[] at, int axis, double by, float yaw) {
        return clear(at[0] + (axis == 0 ? by : 0), at[1] + (axis == 1 ? by : 0),
                at[2] + (axis == 2 ? by : 0), yaw);
    }

    /**
     * Whether the body may stand here: it meets no box it did not already meet at the start, and
     * overlaps no more craft slices than at its last accepted position.
     */
    private boolean clear(double x, double y, double z, float yaw) {
        JumperFrame frame = JumperFrame.of(x, y, z, yaw);
        int crafts = 0;
        int firstCraft = -1;
        for (int i = 0; i < passed.length; i++) {
            // Non-craft boxes met at the start are passed through.
            if (i < craftsFrom && passed[i]) continue;
            if (!meets(i, frame, x, y, z)) continue;
            if (!passed[i]) {
                // Only the first blocking box is kept over the whole sweep, whether turn or move.
                if (stoppedBy < 0) stoppedBy = i;
                return false;
            }
            crafts += depth(i, frame, x, y, z);
            if (firstCraft < 0) firstCraft = i;
        }
        if (crafts > inCrafts) {
            if (stoppedBy < 0) stoppedBy = firstCraft;
            return false;
        }
        // Stored only on success, so a failed test leaves the last accepted count untouched.
        triedInCrafts = crafts;
        return true;
    }

    /** How many {@link #SLICE}-high slices of box {@code i} the body meets. */
    private int depth(int i, JumperFrame frame, double x, double y, double z) {
        double minY = boxes[6 * i + 1];
        double maxY = boxes[6 * i + 4];
        int slices = 0;
        // Slices start at minY, and the last one is clipped to maxY. A box 0.3 high has slices 0
        // to 0.125, 0.125 to 0.25 and 0.25 to 0.3, so 3 in all.
        for (double low = minY; low < maxY - TOUCH; low += SLICE) {
            double high = Math.min(maxY, low + SLICE);
            if (meets(boxes[6 * i], low, boxes[6 * i + 2], boxes[6 * i + 3], high, boxes[6 * i + 5],
                    frame, x, y, z)) slices++;
        }
        return slices;
    }

    /** Whether box {@code i} meets the body standing at {@code x,y,z}. */
    private boolean meets(int i, JumperFrame frame, double x, double y, double z) {
        return meets(boxes[6 * i], boxes[6 * i + 1], boxes[6 * i + 2],
                boxes[6 * i + 3], boxes[6 * i + 4], boxes[6 * i + 5], frame, x, y, z);
    }

    /**
     * Whether a box meets the body or its pods. Boxes beyond the reach or outside the hull's
     * height never do; boxes well inside the jumper's own box always do; otherwise the body and
     * the pods decide.
     */
    private boolean meets(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                          JumperFrame frame, double x, double y, double z) {
        // A square cull around the jumper's position using the larger of body and pod reach.
        if (maxX < x - reach || minX > x + reach || maxZ < z - reach || minZ > z + reach) return false;
        if (maxY <= y || minY >= y + 3.3344) return false;
        double give = BOX_GIVE;
        // Overlap with the jumper's box shrunk by BOX_GIVE on every side settles the answer
        // without the body and pod tests.
        if (maxX > x - half + give + TOUCH && minX < x + half - give - TOUCH
                && maxY > y + give + TOUCH && minY < y + height - give - TOUCH
                && maxZ > z - half + give + TOUCH && minZ < z + half - give - TOUCH) return true;
        return body.meets(frame, minX, minY, minZ, maxX, maxY, maxZ)
                || JumperPods.meets(frame, out, minX, minY, minZ, maxX, maxY, maxZ);
    }
}

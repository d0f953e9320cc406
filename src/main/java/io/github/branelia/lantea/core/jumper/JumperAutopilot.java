package io.github.branelia.lantea.core.jumper;

public final class JumperAutopilot implements JumperCourse {

    /** Height of the jumper hull's middle above its position. */
    public static final double HULL_MIDDLE = 1.335D;
    /** Radius of the jumper hull. */
    public static final double HULL_RADIUS = 2.25D;

    /**
     * Metres per tick, the cap on any forward or backward step.
     */
    static final double SPEED = 0.25D;
    /** Per-tick cap on sideways and vertical correction. */
    static final double ALIGN_SPEED = 0.12D;
    /**
     * Degrees per tick the ship may turn.
     */
    static final double TURN = 3.0D;
    /**
     * Metres across, and of height, within which a ship counts as snug.
     */
    static final double SNUG = 0.08D;
    /** Degrees of yaw within which a ship counts as lined up. */
    static final double SNUG_TURN = 1.0D;
    /** Depth at which a ship not yet snug on its line holds. */
    static final double HOLD_OFF = 7.0D;
    /** Depth a ship not yet on its line heads out to while getting onto it. */
    static final double LINE_UP = 16.0D;
    /** Depth past which the default hull has room to swing its yaw. */
    static final double SWING_CLEAR = Math.hypot(5.0D, 2.17085D) + 2.0D;
    /** Depth a ship not yet on its line first backs out to, for the default hull. */
    static final double BACK_OUT = 6.0D;
    /** Off its line by more than this, a ship must set about finding it again. */
    static final double ASTRAY = 0.6D;
    /**
     * Degrees of yaw off the line past which a lined-up ship is no longer lined up.
     */
    static final double ASTRAY_TURN = 8.0D;

    private final Hull hull;
    private final double ox;
    private final double oy;
    private final double oz;
    private final int nx;
    private final int nz;
    private final double ringMiddle;
    /**
     * Counted down once per call to next, including the calls spent on the lead-in.
     */
    private int settling;
    private final double surgeReach;
    /**
     * Set on the first approach step; from then on the ship may pass the gate centre.
     */
    private boolean started;
    private boolean lined;

    private JumperWay leadIn;

    public record Step(double dx, double dy, double dz, double turn, boolean done) {
        /** Finished. */
        static final Step DONE = new Step(0, 0, 0, 0, true);
    }

    /** The hull's half length, half width and middle height, in metres. */
    public record Hull(double halfLength, double halfWidth, double middle) {

        public static final Hull JUMPER = new Hull(5.0D, 2.17085D, HULL_MIDDLE);

        /** Past this depth the hull has room to swing its yaw. */
        double swingClear() {
            // Half the hull's diagonal plus two metres, about 7.45 for JUMPER.
            return Math.hypot(halfLength, halfWidth) + 2.0D;
        }

        /** Depth a ship not yet on its line backs out to. */
        double backOut() {
            // 6 for JUMPER.
            return halfLength + 1.0D;
        }
    }

    public JumperAutopilot(double ox, double oy, double oz, int nx, int nz, double ringMiddle) {
        this(ox, oy, oz, nx, nz, ringMiddle, 0, 0.0D);
    }

    /**
     * @param ox,oy,oz          gate centre
     * @param nx,nz             one component is -1 or +1, the other is 0
     * @param ringMiddle        height of the ring's middle above the gate centre
     * @param settling          ticks the ship first keeps clear of the surge
     * @param surgeReach        how far the surge reaches past the gate centre
     */
    public JumperAutopilot(double ox, double oy, double oz, int nx, int nz, double ringMiddle, int settling, double surgeReach) {
        this(ox, oy, oz, nx, nz, ringMiddle, settling, surgeReach, Hull.JUMPER);
    }

    public JumperAutopilot(
            double ox,
            double oy,
            double oz,
            int nx,
            int nz,
            double ringMiddle,
            int settling,
            double surgeReach,
            Hull hull) {
        // Exactly one of nx, nz must be nonzero, with magnitude 1; (1,1) and (0,0) are refused.
        if (Math.abs(nx) + Math.abs(nz) != 1) throw new IllegalArgumentException("a gate faces one way of the four");
        this.hull = hull;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.nx = nx;
        this.nz = nz;
        this.ringMiddle = ringMiddle;
        // Negative settling and reach count as none.
        this.settling = Math.max(0, settling);
        this.surgeReach = Math.max(0.0D, surgeReach);
    }

    /** With a lead-in of waypoints, followed through {@link JumperWay} before the approach proper. */
    public JumperAutopilot(
            double ox,
            double oy,
            double oz,
            int nx,
            int nz,
            double ringMiddle,
            int settling,
            double surgeReach,
            double[] leadIn,
            int turnAt) {
        this(ox, oy, oz, nx, nz, ringMiddle, settling, surgeReach, leadIn, turnAt, Hull.JUMPER);
    }

    public JumperAutopilot(
            double ox,
            double oy,
            double oz,
            int nx,
            int nz,
            double ringMiddle,
            int settling,
            double surgeReach,
            double[] leadIn,
            int turnAt,
            Hull hull) {
        this(ox, oy, oz, nx, nz, ringMiddle, settling, surgeReach, hull);
        // A null or empty lead-in means none, so leading() is false from the start.
        this.leadIn = leadIn == null || leadIn.length == 0 ? null : new JumperWay(leadIn, turnAt);
    }

    public Hull hull() {
        return hull;
    }

    public boolean leading() {
        return leadIn != null;
    }

    public double[] leadIn() {
        // An empty array and -1 stand for no lead-in.
        return leadIn == null ? new double[0] : leadIn.points();
    }

    public int leadInTurnAt() {
        return leadIn == null ? -1 : leadIn.turnAt();
    }

    @Override
    public void rejoin(double x, double y, double z) {
        if (leadIn != null) leadIn.rejoin(x, y, z);
    }

    /** Depth a surging ship keeps to, clear of the surge's reach by the hull's half length and a metre. */
    public double clearOfSurge() {
        // A reach of 4 gives 4 + 5 + 1 = 10 for JUMPER.
        return surgeReach + hull.halfLength() + 1.0D;
    }

    boolean linedUp() {
        return lined;
    }

    /** Whether settling ticks remain. */
    public boolean waiting() {
        return settling > 0;
    }

    /** Yaw pointing down the gate's line. */
    public double heading() {
        // Facing (0,-1) gives 0, (1,0) gives 90, (0,1) gives 180 and (-1,0) gives -90.
        return Math.toDegrees(Math.atan2(nx, -nz));
    }

    /** Metres from the gate centre along the way it faces. */
    public double depth(double x, double z) {
        // Positive in front of the gate, negative behind it.
        return (x - ox) * nx + (z - oz) * nz;
    }

    /** Metres off the line, sideways. */
    public double across(double x, double z) {
        // At right angles to depth; toWorld moves across() by exactly its side step.
        return (x - ox) * -nz + (z - oz) * nx;
    }

    /** The height at which the hull's middle sits on the gate's middle. */
    public double height() {
        return oy + ringMiddle - hull.middle();
    }

    /** Whether a run may begin here: in front of the gate. */
    public boolean mayStart(double x, double z) {
        return depth(x, z) > 0;
    }

    @Override
    public Step next(double x, double y, double z, double yaw) {
        // Follow the lead-in first, counting settling ticks down meanwhile.
        if (leadIn != null) {
            Step step = leadIn.next(x, y, z, yaw, heading());
            if (step != null) {
                // Settling runs down during the lead-in, so a long lead-in may use all of it.
                if (settling > 0) settling--;
                return step;
            }
            // Once finished, the lead-in is dropped for good, and later calls go straight to the
            // approach.
            leadIn = null;
        }
        double depth = depth(x, z);
        // Only the first approach step needs the ship in front of the gate.
        if (!started && !mayStart(x, z)) return Step.DONE;
        started = true;
        // Well through the gate: the run is over.
        if (depth < -2 * hull.halfLength()) return Step.DONE;

        double across = across(x, z);
        double deltaY = height() - y;
        double turn = wrap(heading() - yaw);

        // Height is corrected by at most ALIGN_SPEED per tick, in every branch.
        double climb = clamp(deltaY, ALIGN_SPEED);

        boolean surging = settling > 0;
        if (surging) settling--;

        // Lined up once snug on the line; only lost again when well astray.
        if (Math.abs(across) < SNUG && Math.abs(turn) < SNUG_TURN) {
            // Two thresholds, snug (0.08 m, 1 degree) to become lined and astray (0.6 m, 8
            // degrees) to stop being lined, so small drift does not flip it every tick.
            lined = true;
        } else if (lined && (Math.abs(across) > ASTRAY || Math.abs(turn) > ASTRAY_TURN)) {
            lined = false;
        }

        // Not lined up and too close to the gate: back straight out first.
        if (!lined && depth < hull.backOut()) return toWorld(0, -Math.min(SPEED, hull.backOut() - depth), 0, 0);

        // Not yet on the line: head out to it, turning only once there is room to swing.
        if (!lined) {
            double toRight = -across;
            // The target depth is LINE_UP, or further while surging if the surge reaches past it.
            double far = Math.max(LINE_UP, surging ? clearOfSurge() : 0) - depth;
            double reach = Math.hypot(toRight, far);
            // Scales the step to SPEED in length; within SPEED of the target it takes the whole
            // remaining way.
            double step = reach > SPEED ? SPEED / reach : 1;
            double side = toRight * step;
            // A negative forward moves the ship away from the gate, out towards the target depth.
            double horizon = -far * step;
            // Yaw changes only beyond swingClear, about 7.45 m for JUMPER.
            double swing = depth >= hull.swingClear() ? clamp(turn, TURN) : 0;
            return toWorld(side, horizon, climb, swing);
        }

        double swing = clamp(turn, TURN);
        double side = -clamp(across, ALIGN_SPEED);

        boolean snug = Math.abs(across) < SNUG && Math.abs(deltaY) < SNUG && Math.abs(turn) < SNUG_TURN;
        double forward;
        // While surging, forward may be negative, so a ship inside clearOfSurge backs out.
        if (surging) {
            // Keep clear of the surge until settled.
            forward = clamp(depth - clearOfSurge(), SPEED);
        } else {
            // Go in once snug; otherwise only come as far as the hold-off.
            if (snug || depth > HOLD_OFF + SPEED) {
                // Aims at depth -(2*halfLength + 1), a metre past where the run counts as done, so
                // the last steps still cross it.
                forward = Math.min(SPEED, depth + 2 * hull.halfLength() + 1.0);
            } else forward = 0;
            // A ship that is not snug stops exactly at HOLD_OFF instead of stepping past it.
            if (depth > HOLD_OFF && depth - forward < HOLD_OFF && !snug) {
                forward = Math.max(0.0D, depth - HOLD_OFF);
            }
        }

        return toWorld(side, forward, climb, swing);
    }

    /** Turns a step across the line and in towards the gate into world axes. */
    private Step toWorld(double side, double forward, double climb, double swing) {
        // Moving forward reduces depth.
        double dDepth = -forward;
        double dx = side * -nz + dDepth * nx;
        double dz = side * nx + dDepth * nz;
        return new Step(dx, climb, dz, swing, false);
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    private static double wrap(double degrees) {
        // Java's % keeps the sign of the dividend, so -190 becomes 170; the result lies in [-180,
        // 180).
        double d = degrees % 360.0D;
        if (d >= 180.0D) d -= 360.0D;
        else if (d < -180.0D) d += 360.0D;
        return d;
    }
}

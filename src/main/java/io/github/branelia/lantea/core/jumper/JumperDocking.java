package io.github.branelia.lantea.core.jumper;

/**
 * A course onto a pad: straight to a hover over it, or up to a cruise height, across and down to
 * that hover, then settling onto the pad at its heading.
 */
public final class JumperDocking implements JumperCourse {

    public static final double REACH = 48.0;

    // Height of the hover over the pad the way ends at.
    public static final double HOVER = 1.0;

    // The cruise of a straight way.
    public static final double STRAIGHT = 0.0 / 0.0;

    // The turn index of a way that turns along its whole length.
    public static final int ALONG = -1;

    public static final int MOST_POINTS = 32;

    static final double SPEED = 0.25;

    // Most sideways move per tick while settling.
    static final double ALIGN = 0.12;

    // Most sink per tick while settling.
    static final double SINK = 0.05;

    static final double NEAR = 3.0;

    static final double CORNER = 1.0;

    static final double BEND = 30.0;

    // Height over the pad at which settling is done.
    static final double REACHED = 0.02;

    // Most turn per tick while settling.
    static final double TURN = 3.0;

    static final double SNUG = 0.08;

    static final double SNUG_TURN = 1.0;

    static final int SETTLE_MOST = 80;

    // How far the simulated flight goes between asking the room.
    static final double ASK_EVERY = 1.5;

    // How far from the start before the room is asked at all.
    static final double START_GRACE = 0.5;

    // Cruise heights are tried this far apart.
    static final double CRUISE_STEP = 2.0;

    static final int THOUGHT_MOST = 4000;

    /**
     * Whether the ship fits at a pose.
     *
     * <p>Ship-local, the frame the autopilot acts in.</p>
     */
    @FunctionalInterface
    public interface Room {
        boolean at(double x, double y, double z, double yaw);
    }

    private final double px;
    private final double top;
    private final double pz;
    private final double heading;
    private final double cruise;

    // The way, built on the first step from where the ship stood, unless given.
    private JumperWay way;
    private boolean settling;
    private int settled;

    /** The part of the way being flown. */
    enum Leg { STRAIGHT, RISE, ACROSS, DOWN }

    public JumperDocking(double px, double top, double pz, double heading) {
        this(px, top, pz, heading, Double.NaN);
    }

    public JumperDocking(double px, double top, double pz, double heading, double cruise) {
        this(px, top, pz, heading, cruise, null);
    }

    /** A way along given points. */
    public JumperDocking(double px, double top, double pz, double heading, double[] points, int turnAt) {
        this(px, top, pz, heading, Double.NaN, new JumperWay(points, turnAt));
    }

    private JumperDocking(double px, double top, double pz, double heading, double cruise, JumperWay way) {
        this.px = px;
        this.top = top;
        this.pz = pz;
        this.heading = heading;
        this.cruise = cruise;
        this.way = way;
    }

    /**
     * A way from here: the straight one when it is clear, else the lowest cruise that clears,
     * else nothing.
     *
     * @param ceiling the highest cruise to try
     * @return the way, or null when none clears
     */
    public static JumperDocking way(double px, double top, double pz, double heading,
                                    double x, double y, double z, double yaw,
                                    double ceiling, Room room) {
        var straight = new JumperDocking(px, top, pz, heading);
        // blocked() flies the course it is called on, spending its way and settling state, so a
        // fresh course is returned instead of the tried one.
        if (straight.blocked(x, y, z, yaw, room) == null) {
            return new JumperDocking(px, top, pz, heading);
        }
        // A cruise never starts below the ship or the hover; if that start is over the ceiling,
        // nothing is tried and null comes back.
        for (double cruise = Math.max(y, top + HOVER); cruise <= ceiling; cruise += CRUISE_STEP) {
            var withLift = new JumperDocking(px, top, pz, heading, cruise);
            var blocked = withLift.blocked(x, y, z, yaw, room);
            if (blocked == null) {
                return new JumperDocking(px, top, pz, heading, cruise);
            }
            // Only a blocked crossing can be cleared by a higher cruise.
            if (blocked != Leg.ACROSS) {
                return null;
            }
        }
        return null;
    }

    /**
     * The nearest multiple of ninety degrees, with -180 given as 180.
     */
    public static double square(double yaw) {
        // Math.round takes halves upward, so -135 gives -90, and -180 gives -180, shown as 180.
        double sides = Math.round(wrap(yaw) / 90.0) * 90.0;
        return sides == -180 ? 180 : sides;
    }

    public double heading() {
        return heading;
    }

    /** The height this way cruises across at, or NaN when it goes straight. */
    public double cruise() {
        return cruise;
    }

    /** The way's points, or null before the way is built. */
    public double[] points() {
        return way == null ? null : way.points();
    }

    public int turnAt() {
        return way == null ? ALONG : way.turnAt();
    }

    public boolean settling() {
        return settling;
    }

    @Override
    public JumperAutopilot.Step next(double x, double y, double z, double yaw) {
        if (way == null) {
            // Built from the pose at the first step: a cruise way first rises straight up from
            // where the ship stands.
            way = new JumperWay(Double.isNaN(cruise)
                    ? new double[]{px, top + HOVER, pz}
                    : new double[]{x, cruise, z,
                            px, cruise, pz,
                            px, top + HOVER, pz},
                    ALONG);
        }
        if (settling) {
            // Settling ends 0.02 over the pad, or after SETTLE_MOST settling ticks however high
            // the ship still is.
            if (++settled > SETTLE_MOST || y - top <= REACHED) {
                return JumperAutopilot.Step.DONE;
            }
            return new JumperAutopilot.Step(
                    clamp(px - x, ALIGN),
                    -Math.min(SINK, y - top),
                    clamp(pz - z, ALIGN),
                    clamp(wrap(heading - yaw), TURN),
                    false);
        }
        var step = way.next(x, y, z, yaw, heading);
        if (step == null) {
            settling = true;
            // The tick the way runs out gives a still step; settling moves begin on the next tick.
            return new JumperAutopilot.Step(0, 0, 0, 0, false);
        }
        return step;
    }

    @Override
    public void rejoin(double x, double y, double z) {
        // Once settling, moving the ship leaves the way as it is.
        if (way != null && !settling) {
            way.rejoin(x, y, z);
        }
    }

    /**
     * The leg the way fails to clear, or null.
     *
     * <p>Flies this course in simulation from the given pose, asking the room every
     * {@link #ASK_EVERY} once past {@link #START_GRACE} from the start, and at the pad once
     * settling begins.</p>
     *
     * @param x    ship-local now
     * @param y    ship-local now
     * @param z    ship-local now
     * @param yaw  now
     * @param room what fits where
     */
    Leg blocked(double x, double y, double z, double yaw, Room room) {
        // Runs this instance's own way, so afterwards the course is spent.
        double startX = x;
        double startY = y;
        double startZ = z;
        double askedX = x;
        double askedY = y;
        double askedZ = z;
        for (int tick = 0; tick < THOUGHT_MOST; tick++) {
            // Taken before next(), which may move on a leg, so a block is laid to the leg being
            // flown.
            var now = leg();
            var step = next(x, y, z, yaw);
            // Once settling begins, only the pose where the way ended is asked, and the answer
            // ends the flight.
            if (settling) {
                return room.at(x, y, z, yaw) ? null : now;
            }
            x += step.dx();
            y += step.dy();
            z += step.dz();
            yaw += step.turn();
            // The start pose is never asked, and nothing until the ship is past START_GRACE from
            // it and ASK_EVERY from the last ask.
            if (distance(x, y, z, askedX, askedY, askedZ) >= ASK_EVERY
                    && distance(x, y, z, startX, startY, startZ) > START_GRACE) {
                if (!room.at(x, y, z, yaw)) {
                    return leg();
                }
                askedX = x;
                askedY = y;
                askedZ = z;
            }
        }
        // Running out of THOUGHT_MOST ticks counts as blocked on the current leg.
        return leg();
    }

    // The leg at this progress: a cruise way rises, crosses and descends; a straight one is one leg.
    private Leg leg() {
        var at = way == null ? 0 : way.at();
        return Double.isNaN(cruise) ? Leg.STRAIGHT : switch (at) {
            case 0 -> Leg.RISE;
            case 1 -> Leg.ACROSS;
            default -> Leg.DOWN;
        };
    }

    private static double distance(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double clamp(double value, double most) {
        return Math.max(-most, Math.min(most, value));
    }

    /** An angle in degrees brought into [-180, 180). */
    static double wrap(double degrees) {
        // Java's % keeps the dividend's sign, so d lies in (-360, 360) before shifting: -190 gives
        // 170, 540 gives -180.
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        } else if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }
}

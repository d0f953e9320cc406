package io.github.branelia.lantea.core.chair;

import io.github.branelia.lantea.core.transit.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/**
 * Flies one drone toward a goal. It plans a route of way points, straight when the goal is in
 * sight and through the air path search when it is not, then steers along it tick by tick: the
 * speed changes under acceleration, braking and jerk limits, and the nose turns at a bounded rate
 * about a turning axis rather than snapping, slowing for corners, obstacles ahead and arrival.
 */
public final class DronePilot {

    /** Most speed gained per tick. */
    public static final double ACCEL = 0.05;
    /** Most speed shed per tick, doubled while blocked. */
    public static final double BRAKE = 0.07;
    /** Most change in acceleration per tick, tripled while blocked. */
    public static final double JERK = 0.012;

    /** How strongly the speed error drives the acceleration. */
    private static final double GAIN = 0.3;

    /** Turning budget: the turn rate cap is this over the speed. */
    public static final double PULL = 0.15;

    /** Most the nose turns in a tick, in radians. */
    public static final double NOSE_TURN = 0.3;

    /** Most change in turn rate per tick, tripled on hard turns. */
    public static final double NOSE_EASE = PULL / 5;

    /** Cruise speed for a route up to {@link #NEAR} long. */
    public static final double CRUISE_NEAR = 0.8;

    /** Cruise speed for a route {@link #FAR} long or longer. */
    public static final double CRUISE_FAR = 1.6;

    public static final double NEAR = 8;
    public static final double FAR = 72;

    /** Extra speed allowed on the last leg. */
    public static final double STRIKE = 0.3;
    /** Lowest wanted speed. */
    public static final double CRAWL = PULL / 3;
    /** Speed cap while blocked. */
    public static final double LEAST = 0.2;

    /** Speed cap while climbing to the take-off point. */
    public static final double CLIMB = 0.35;
    /** Bounds on the take-off climb height. */
    public static final double LEAST_CLIMB = 2;
    public static final double MOST_CLIMB = 5;

    /** Ticks a launched drone flies straight out before turning to its route. */
    public static final int LEAVE_TICKS = 4;
    /** Height short of a take-off point that still counts as reaching it. */
    private static final double CLEARANCE = 0.2;
    private static final double SOFT_CLEARANCE = 3;
    private static final int PATH_BUDGET = 6000;
    /** Ticks between re plans. */
    private static final int REPLAN_TICKS = 10;

    /** How far the goal must move before a blind drone re plans. */
    private static final double MOVED = 3;
    /** Room kept under the measured ceiling when climbing. */
    private static final double HEADROOM = 1.5;
    private static final double STRIKING = 8;

    private final SplittableRandom random;
    /** Extra cruise speed for a launched drone. */
    private final double carried;
    /** Whether the carried speed applies in full, whatever the distance. */
    private boolean keepCarried;
    /** A launched drone, flying out along {@link #out} first. */
    private final boolean launched;
    /** The direction it is launched along. */
    private final Vector3 out;

    /**
     * clear tells whether the straight segment between two points is open; it also serves the air
     * path search.
     */
    public interface World extends AirPath.Open {
        boolean clear(Vector3 from, Vector3 to);
    }

    /** Where the drone goes this tick and where its nose points. */
    public record Step(Vector3 velocity, Vector3 nose) {
    }

    private enum Kind {
        /** A bend in the route, braked for. */
        CORNER,
        /** The raised point of an arching first route, passed at a distance. */
        SOFT,
        /** The take-off climb point. */
        TOP
    }

    private record Corner(Vector3 at, Kind kind) {
    }

    private final List<Corner> route = new ArrayList<>();
    private Vector3 nose;
    /** The current turn, as the turning axis scaled by the rate per tick. */
    private Vector3 spin = Vector3.ZERO;
    /**
     * The speed change per tick, kept between ticks so the jerk limit can bound how fast it
     * changes.
     */
    private double gathering;
    /**
     * The goal as it was at the last plan.
     */
    private Vector3 plannedFor = Vector3.ZERO;
    private boolean blind;
    private boolean started;
    private int ticks;
    /**
     * The tick before which a new plan is held back.
     */
    private int replanAt;
    /**
     * The cruise speed. plan only ever raises it.
     */
    private double pace;

    public DronePilot(long seed, Vector3 nose) {
        this(seed, nose, 0, false);
    }

    /** A launched drone. */
    public DronePilot(long seed, Vector3 out, double carried) {
        this(seed, out, carried, true);
    }

    private DronePilot(long seed, Vector3 nose, double carried, boolean launched) {
        this.random = new SplittableRandom(seed);
        Vector3 aim = unit(nose);
        // A zero or near-zero nose falls back to straight up.
        this.nose = aim == null ? up() : aim;
        this.out = this.nose;
        this.carried = Math.max(0, carried);
        this.launched = launched;
    }

    /** Whether the goal was out of sight at the last plan. */
    public boolean blind() {
        return blind;
    }

    /** The way points of the remaining route. */
    public List<Vector3> way() {
        List<Vector3> way = new ArrayList<>(route.size());
        for (Corner corner : route) {
            way.add(corner.at());
        }
        return way;
    }

    /** The length of the remaining route from where the drone is. */
    public double remaining(Vector3 at) {
        double length = 0;
        Vector3 from = at;
        for (Corner corner : route) {
            length += distance(from, corner.at());
            from = corner.at();
        }
        return length;
    }

    /**
     * Steers one tick and reports the velocity to take and which way to face. The nose turns at a
     * bounded rate toward the next way point, turning harder when blocked or close to the goal.
     */
    public Step fly(Vector3 at, Vector3 velocity, Vector3 goal, World world) {
        ticks++;
        if (!started) {
            start(at, goal, world);
        } else {
            follow(at, goal, velocity, world);
        }

        // The route is never empty here: every plan ends with the goal, and follow always keeps
        // the last point.
        Corner ahead = route.get(0);
        Vector3 carrot = ahead.at();
        double speed = length(velocity);
        double toCarrot = distance(at, carrot);

        boolean blocked = blockedAhead(at, velocity, speed, toCarrot, world);
        // For its first LEAVE_TICKS ticks a launched drone keeps to its launch line, unless
        // blocked or blind.
        Vector3 there = unit(launched && ticks <= LEAVE_TICKS && !blocked && !blind
                ? out : carrot.subtract(at));
        if (there == null) {
            // With the way point on top of the drone, it keeps flying along its velocity, or along
            // its nose when at rest.
            there = unit(velocity) == null ? nose : unit(velocity);
        }

        double want = wantedSpeed(at, velocity, speed, carrot, toCarrot);
        if (blocked) {
            want = Math.min(want, LEAST);
            // Setting replanAt to now lets the next follow re plan at once.
            replanAt = ticks;
        }
        if (ahead.kind() == Kind.TOP) {
            want = Math.min(want, CLIMB);
        }

        // Hard turning applies when blocked, or on the last leg when under NEAR ticks of travel
        // from the goal at the current speed.
        boolean hard = blocked || route.size() == 1 && toCarrot < speed * NEAR;
        double sharp = hard ? 3 : 1;

        // The speed error times GAIN, capped at ACCEL going up and at BRAKE, or twice BRAKE when
        // blocked, going down. Wanting 1.6 at 0.8 gives 0.24, capped to 0.05.
        double gather = Math.max(blocked ? -2 * BRAKE : -BRAKE, Math.min(ACCEL, (want - speed) * GAIN));
        double lurch = blocked ? 3 * JERK : JERK;
        // The acceleration moves toward gather by at most lurch per tick.
        gathering = Math.max(gathering - lurch, Math.min(gathering + lurch, gather));
        double next = Math.max(0, speed + gathering);

        double off = angle(nose, there);
        // A faster drone turns more slowly: at 1.6 the cap is 0.15 / 1.6 ≈ 0.094 rad. The CRAWL
        // floor keeps the cap finite at rest, where NOSE_TURN caps it.
        double most = Math.min(NOSE_TURN, PULL * (hard ? 2 : 1) / Math.max(next, CRAWL));
        Vector3 axis = unit(cross(nose, there));
        // A zero cross product means the nose and the target are parallel. The angle tells facing
        // away apart from already facing the target.
        if (axis == null && off > 1.0E-6) {
            // facing exactly away, so any axis across the nose will do
            axis = unit(cross(nose, Math.abs(nose.y()) < 0.9 ? up() : new Vector3(1, 0, 0)));
        }
        Vector3 wanted = axis == null ? Vector3.ZERO
                : axis.scale(Math.min(most, Math.sqrt(NOSE_EASE * sharp * off)));
        Vector3 change = wanted.subtract(spin);
        double jolt = length(change);
        // The spin changes by at most NOSE_EASE times sharp per tick.
        if (jolt > NOSE_EASE * sharp) {
            change = change.scale(NOSE_EASE * sharp / jolt);
        }
        spin = spin.add(change);
        spin = spin.subtract(nose.scale(dot(spin, nose))); // turns the nose, never rolls about it
        double rate = length(spin);
        if (rate > most) { // caps the turn rate
            spin = spin.scale(most / rate);
            rate = most;
        }
        if (rate > 1.0E-9) {
            // spin divided by rate is the unit axis. Re-normalising stops the nose from drifting
            // off unit length.
            nose = unit(rotated(nose, spin.scale(1 / rate), rate));
        }
        // The velocity always lies along the nose, so the drone flies where it faces.
        return new Step(nose.scale(next), nose);
    }

    private void start(Vector3 at, Vector3 goal, World world) {
        this.started = true;
        if (launched) {
            plan(at, goal, world, false);
            return;
        }
        double far = distance(at, goal);
        // 2 plus 5% of the distance, kept within 2 to 5, then jittered by ±15%. 40 blocks gives 4,
        // so 3.4 to 4.6. The jitter can take the climb just outside the bounds.
        double wanted = Math.max(LEAST_CLIMB, Math.min(MOST_CLIMB, LEAST_CLIMB + far * 0.05))
                * (0.85 + 0.3 * random.nextDouble());
        // the climb is bounded by the headroom above
        double climb = Math.max(0.3, Math.min(wanted, headroom(at, wanted + HEADROOM, world) - HEADROOM));
        Vector3 top = at.add(up().scale(climb));
        // Plans from the top with first set, so dive may add an arc. The climb point then goes in
        // front.
        plan(top, goal, world, true);
        route.add(0, new Corner(top, Kind.TOP));
    }

    /** Drops reached way points and re plans when the next one is out of sight or a blind route's goal moved. */
    private void follow(Vector3 at, Vector3 goal, Vector3 velocity, World world) {
        // The last point follows the goal each tick.
        route.set(route.size() - 1, new Corner(goal, Kind.CORNER));
        double speed = length(velocity);
        // Never drops the last point.
        while (route.size() > 1) {
            Corner corner = route.get(0);
            double off = distance(at, corner.at());
            boolean passed = switch (corner.kind()) {
                // A corner counts as passed once the drone is close, or as soon as the point after
                // it is in sight.
                case CORNER -> off < Math.max(0.8, speed)
                        || world.clear(at, route.get(1).at());
                // A raised point is passed only by distance, never by sight, so the arc is flown.
                case SOFT -> off < Math.max(1.5, speed * 1.5);
                // The climb point counts as reached when near, or at its height less CLEARANCE.
                case TOP -> off < Math.max(0.8, speed * 3)
                        || at.y() >= corner.at().y() - CLEARANCE;
            };
            if (!passed) {
                break;
            }
            route.remove(0);
        }

        // re plans are throttled
        if (ticks < replanAt) {
            return;
        }
        boolean lost = !world.clear(at, route.get(0).at());
        // A blind route re plans only when the goal has moved more than MOVED since the plan and
        // is still out of sight.
        boolean moved = blind && distance(goal, plannedFor) > MOVED
                && !world.clear(at, goal);
        if (lost || moved) {
            plan(at, goal, world, false);
        }
    }

    private void plan(Vector3 at, Vector3 goal, World world, boolean first) {
        replanAt = ticks + REPLAN_TICKS;
        plannedFor = goal;
        route.clear();
        lay(at, goal, world, first);
        // Because pace only rises, a shorter route after a re plan never lowers the cruise speed.
        pace = Math.max(pace, cruise(remaining(at)));
    }

    private void lay(Vector3 at, Vector3 goal, World world, boolean first) {
        if (world.clear(at, goal)) {
            blind = false;
            if (first) {
                dive(at, goal, world);
            }
            route.add(new Corner(goal, Kind.CORNER));
            return;
        }
        blind = true;
        AirPath.Cell start = cell(at);
        AirPath.Cell end = cell(goal);
        List<AirPath.Cell> cells = AirPath.find(start, end, world, PATH_BUDGET);
        // cell centres as way points, the goal itself last
        List<Vector3> points = new ArrayList<>(cells.size() + 1);
        for (AirPath.Cell cell : cells) {
            // The goal's own cell centre is left out, so the route ends exactly at the goal.
            if (!cell.equals(end)) {
                points.add(new Vector3(cell.x() + 0.5, cell.y() + 0.5, cell.z() + 0.5));
            }
        }
        points.add(goal);

        // skip every way point the drone can see past
        Vector3 from = at;
        // Greedy: from each point it jumps to the furthest later point in sight. j starts at i, so
        // each pass moves on at least one point, and the goal is always the last point added.
        for (int i = 0; i < points.size(); ) {
            int j = i;
            while (j + 1 < points.size() && world.clear(from, points.get(j + 1))) {
                j++;
            }
            route.add(new Corner(points.get(j), Kind.CORNER));
            from = points.get(j);
            i = j + 1;
        }
    }

    /**
     * On a long first route, adds a raised way point on the near side of the goal, so the drone
     * arcs down onto it. Tries lower and closer points when the first is not in sight.
     */
    private void dive(Vector3 at, Vector3 goal, World world) {
        Vector3 flat = new Vector3(at.x() - goal.x(), 0, at.z() - goal.z());
        double across = length(flat);
        // Horizontal distances under 16 get no arc.
        if (across < 16) {
            return;
        }
        // Points from the goal back toward the drone, turned by up to ±0.5 rad.
        Vector3 back = yawed(flat.scale(1 / across), (random.nextDouble() * 2 - 1) * 0.5);
        // 35% of the distance, kept within 6 to 16, then jittered by ±15%. 30 blocks gives 10.5
        // before the jitter.
        double reach = Math.max(6, Math.min(16, across * 0.35)) * (0.85 + 0.3 * random.nextDouble());
        // At least the drone's height above the goal, otherwise half the reach.
        double height = Math.max(at.y() - goal.y(), reach * 0.5);
        for (int attempt = 0; attempt < 3; attempt++) {
            Vector3 over = goal.add(back.scale(reach)).add(new Vector3(0, height, 0));
            if (world.clear(at, over) && world.clear(over, goal)) {
                route.add(new Corner(over, Kind.SOFT));
                return;
            }
            // Each failed try halves the height and cuts the reach by 30%, down to no less than 3.
            height /= 2;
            reach = Math.max(3, reach * 0.7);
        }
    }

    private double wantedSpeed(Vector3 at, Vector3 velocity, double speed, Vector3 carrot, double toCarrot) {
        double left = remaining(at);
        // The carried speed is added in full, or scaled down by carriedShare of the distance left.
        double cruise = pace + carried * (keepCarried ? 1 : carriedShare(left));
        // the last leg may run a little faster
        double want = route.size() == 1 ? cruise + STRIKE : cruise;

        // slow for the next few corners, allowing for the distance left to brake in
        double along = toCarrot;
        Vector3 from = at;
        // Looks at no more than three corners ahead.
        for (int i = 0; i + 1 < route.size() && i < 3; i++) {
            Corner corner = route.get(i);
            Vector3 after = route.get(i + 1).at();
            Vector3 in = unit(corner.at().subtract(from));
            Vector3 onward = unit(after.subtract(corner.at()));
            if (in != null && onward != null) {
                // Bends use bendSpeed; raised and climb points use cornerSpeed with clearance 3.
                double round = corner.kind() == Kind.CORNER
                        ? bendSpeed(angle(in, onward)) : cornerSpeed(angle(in, onward), SOFT_CLEARANCE);
                // From v² = u² + 2ad with a deceleration of 0.014 a tick. A round of 0.5 with 20
                // to go gives √0.81 = 0.9.
                want = Math.min(want, Math.sqrt(round * round + 0.028000000000000004 * along));
            }
            along += distance(corner.at(), after);
            from = corner.at();
        }

        // slow while heading well off the way point
        Vector3 heading = unit(velocity);
        Vector3 there = unit(carrot.subtract(at));
        if (speed > 1.0E-6 && heading != null && there != null) {
            double off = angle(heading, there);
            if (off > 0.2) {
                double swing = Math.sin(Math.min(off, Math.PI / 2));
                // Keeps the turn within the distance left: 10 away and 90° off gives √0.75 ≈ 0.87.
                want = Math.min(want, Math.sqrt(PULL * toCarrot / (2 * swing)));
            }
        }
        return Math.max(CRAWL, want);
    }

    /** Whether the line ahead along the velocity is blocked, looking a little short of the way point. */
    private boolean blockedAhead(Vector3 at, Vector3 velocity, double speed, double toCarrot, World world) {
        Vector3 heading = unit(velocity);
        // Looks 4 ticks ahead, at least 1.5, but stops short of the way point so the goal itself
        // does not count as blocking. Looks of 0.1 or less are skipped.
        double look = Math.min(Math.max(speed * 4, 1.5), toCarrot - (route.size() == 1 ? 1.5 : 0.3));
        return heading != null && look > 0.1 && !world.clear(at, at.add(heading.scale(look)));
    }

    /** The free height above, probed in quarter steps up to {@code most}. */
    private static double headroom(Vector3 at, double most, World world) {
        double free = 0;
        // Returns the last clear height, or most when every probe is clear.
        for (double h = 0.25; h <= most; h += 0.25) {
            if (!world.clear(at, at.add(up().scale(h)))) {
                return free;
            }
            free = h;
        }
        return most;
    }

    /** Whether the carried speed applies in full, whatever the distance. */
    public void keepCarried(boolean keep) {
        this.keepCarried = keep;
    }

    /** The cruise speed for a route that long, rising from {@link #CRUISE_NEAR} to {@link #CRUISE_FAR}. */
    public static double cruise(double length) {
        // A route of 40 gives x = 0.5, so a cruise of 1.2.
        double x = Math.max(0, Math.min(1, (length - NEAR) / (FAR - NEAR)));
        return CRUISE_NEAR + (CRUISE_FAR - CRUISE_NEAR) * x;
    }

    /** The share of the carried speed at that distance from the goal, none close in. */
    public static double carriedShare(double toGoal) {
        // Zero within 8 of the goal, full from 32 on. 20 gives 0.5.
        return Math.max(0, Math.min(1, (toGoal - NEAR) / (3 * NEAR)));
    }

    /** The speed for turning through that angle with that clearance. */
    public static double cornerSpeed(double angle, double clearance) {
        // The angle cap keeps the cosine away from zero. A straight line gives no limit.
        double wide = 1 / Math.cos(Math.min(angle, 2.9845130209103035) / 2) - 1;
        return wide < 1.0E-6 ? Double.MAX_VALUE : Math.sqrt(PULL * clearance / wide);
    }

    /** The speed for a bend of that angle at a way point. */
    public static double bendSpeed(double angle) {
        double past = Math.sin(Math.min(angle, Math.PI / 2));
        if (past < 1.0E-6) {
            return Double.MAX_VALUE;
        }
        // Below 0.5 the linear rule applies; gentler bends switch to the root rule. At 90° that
        // gives 0.06, and at sine 0.1 about 0.548. Angles past 90° count as 90°.
        double slow = 0.06 / past;
        return slow < 0.5 ? slow : Math.sqrt(NOSE_EASE / past);
    }

    private static AirPath.Cell cell(Vector3 at) {
        // floor, not a cast alone, so −0.5 maps to cell −1.
        return new AirPath.Cell((int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()));
    }

    private static Vector3 up() {
        return new Vector3(0, 1, 0);
    }

    /** Turns a direction about the vertical axis. */
    private static Vector3 yawed(Vector3 v, double by) {
        double cos = Math.cos(by);
        double sin = Math.sin(by);
        return new Vector3(v.x() * cos - v.z() * sin, v.y(), v.x() * sin + v.z() * cos);
    }

    /** Rodrigues rotation of v by an angle around a unit axis. */
    private static Vector3 rotated(Vector3 v, Vector3 axis, double by) {
        double cos = Math.cos(by);
        double sin = Math.sin(by);
        return v.scale(cos).add(cross(axis, v).scale(sin))
                .add(axis.scale(dot(axis, v) * (1 - cos)));
    }

    private static Vector3 cross(Vector3 a, Vector3 b) {
        return new Vector3(a.y() * b.z() - a.z() * b.y(),
                a.z() * b.x() - a.x() * b.z(),
                a.x() * b.y() - a.y() * b.x());
    }

    private static double dot(Vector3 a, Vector3 b) {
        return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }

    static double angle(Vector3 a, Vector3 b) {
        Vector3 ua = unit(a);
        Vector3 ub = unit(b);
        if (ua == null || ub == null) {
            return 0;
        }
        double cos = ua.x() * ub.x() + ua.y() * ub.y() + ua.z() * ub.z();
        // The clamp keeps rounding past ±1 from turning acos into NaN.
        return Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
    }

    static double length(Vector3 v) {
        return DroneFlight.length(v);
    }

    static double distance(Vector3 a, Vector3 b) {
        return length(a.subtract(b));
    }

    static Vector3 unit(Vector3 v) {
        double length = length(v);
        // Returns null for a near-zero vector, and callers check for it.
        return length < 1.0E-9 ? null : v.scale(1 / length);
    }
}

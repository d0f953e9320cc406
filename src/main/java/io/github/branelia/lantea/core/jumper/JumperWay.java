/*
 * Steers along a fixed list of waypoints, giving one move step per call to next until it returns
 * null at the last point. The index at is the only progress marker: next moves it past points
 * already reached, and rejoin sets it to the end of the nearest leg. At turnAt, movement can be
 * held once until the heading gap falls to 1.0 or less.
 */
package io.github.branelia.lantea.core.jumper;

/**
 * Flies a recorded course. It can join the way at the nearest point (see {@link #rejoin}) and
 * carries on to the end.
 */
final class JumperWay {

    /**
     * Distance under which a waypoint counts as passed, so next moves on to the following one.
     */
    private static final double ARRIVED = 0.02;
    private static final double CLOSING_SPEED = 0.25;
    private static final double STEERING_SPEED = 3.0;
    private static final double NO_KINK = 30.0;

    /** x, y, z per waypoint, flat. */
    private final double[] points;
    /** Waypoint index at which the heading is turned first, or -1 for none. */
    private final int turnAt;
    private int at;
    private boolean turned;

    /**
     * Flat x, y, z triples, so 3 to 96 values allowed; the array is cloned so later changes by the
     * caller do not move the course.
     */
    JumperWay(double[] flat, int turnIndex) {
        if (flat.length < 3 || flat.length % 3 != 0 || flat.length > 96) {
            throw new IllegalArgumentException("a course flies through 1 to 32 points");
        }
        this.points = flat.clone();
        this.turnAt = turnIndex;
    }

    double[] points() {
        return points.clone();
    }

    int turnAt() {
        return turnAt;
    }

    int at() {
        return at;
    }

    /** The next step, or null once the far end is reached. */
    JumperAutopilot.Step next(double x, double y, double z, double yaw, double target) {
        double turn = JumperDocking.wrap(target - yaw);
        int last = points.length / 3 - 1;

        while (at < last && distance(x, y, z, at) < ARRIVED) at++;

        // Turn gate: while the heading gap exceeds 1.0, the step only rotates, at most 3.0 per
        // step, and does not move; once it is at or under 1.0 the gate opens and stays open.
        if (turnAt != -1 && !turned && at >= turnAt) {
            if (Math.abs(turn) > 1.0) {
                return new JumperAutopilot.Step(0, 0, 0, clamp(turn, STEERING_SPEED), false);
            }
            turned = true;
        }

        // Before the gate opens the heading is held still, so position moves without turning until
        // the gate is reached.
        double turnRate = turnAt == -1 || turned ? clamp(turn, STEERING_SPEED) : 0;

        double dx = points[3 * at] - x;
        double dy = points[3 * at + 1] - y;
        double dz = points[3 * at + 2] - z;
        double range = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Finishing needs the last point within 0.08 horizontally and vertically and the heading
        // settled, not just the position.
        if (at == last && Math.hypot(dx, dz) < 0.08 && Math.abs(dy) < 0.08 && Math.abs(turn) < 1.0) {
            return null;
        }

        // Slows to 0.12 inside 3 blocks of the end, or inside 1 block of a waypoint whose next leg
        // bends away by more than 30 degrees.
        double speed = at == last
                ? (range < 3.0 ? 0.12 : CLOSING_SPEED)
                : (range < 1.0 && bent(dx, dy, dz, range)) ? 0.12 : CLOSING_SPEED;
        // Caps the step length at speed: range 2 with speed 0.25 gives scale 0.125, so the step is
        // 0.25 long; when range is at most speed the step lands on the point.
        double scale = range > speed ? speed / range : 1.0;
        return new JumperAutopilot.Step(dx * scale, dy * scale, dz * scale, turnRate, false);
    }

    void rejoin(double x, double y, double z) {
        int bestIndex = 0;
        double bestDistance = distance(x, y, z, 0);
        // Ties use <=, so a later leg wins; landing nearest to leg i resumes at its end point i +
        // 1, and a one-point course stays at 0.
        for (int i = 0; i + 1 < points.length / 3; i++) {
            double d = fromStretch(x, y, z, i);
            if (d <= bestDistance) {
                bestDistance = d;
                bestIndex = i + 1;
            }
        }
        at = bestIndex;
    }

    private double fromStretch(double x, double y, double z, int index) {
        double ax = points[3 * index], ay = points[3 * index + 1], az = points[3 * index + 2];
        double bx = points[3 * index + 3] - ax;
        double by = points[3 * index + 4] - ay;
        double bz = points[3 * index + 5] - az;
        double lengthSquared = bx * bx + by * by + bz * bz;
        // Clamped projection onto the leg; a zero-length leg measures to its start point.
        double t = lengthSquared == 0
                ? 0
                : Math.max(0, Math.min(1, ((x - ax) * bx + (y - ay) * by + (z - az) * bz) / lengthSquared));
        return distance(x, y, z, ax + t * bx, ay + t * by, az + t * bz);
    }

    /** Whether the way turns sharply at the current waypoint. */
    private boolean bent(double toX, double toY, double toZ, double distance) {
        double aheadX = points[3 * at + 3] - points[3 * at];
        double aheadY = points[3 * at + 4] - points[3 * at + 1];
        double aheadZ = points[3 * at + 5] - points[3 * at + 2];
        double aheadLength = Math.sqrt(aheadX * aheadX + aheadY * aheadY + aheadZ * aheadZ);
        // Only called when at is before the last point, so at + 1 exists.
        if (distance < 1e-9 || aheadLength < 1e-9) return false;
        double cosine = (toX * aheadX + toY * aheadY + toZ * aheadZ) / (distance * aheadLength);
        return cosine < Math.cos(Math.toRadians(NO_KINK));
    }

    private double distance(double x, double y, double z, int index) {
        return distance(x, y, z, points[3 * index], points[3 * index + 1], points[3 * index + 2]);
    }

    private static double distance(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx, dy = ay - by, dz = az - bz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}

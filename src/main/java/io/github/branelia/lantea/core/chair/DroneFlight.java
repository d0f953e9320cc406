package io.github.branelia.lantea.core.chair;

import io.github.branelia.lantea.core.transit.Vector3;

/**
 * How a drone flies: its speed, lifetime, fall, range and how it enters a
 * face it strikes.
 */
public final class DroneFlight {

    private DroneFlight() {
    }

    public static final double LAUNCH_SPEED = 0.45;

    /** Ticks a drone flies for. */
    public static final int LIFETIME_TICKS = 400;
    /** Ticks a spent drone is kept. */
    public static final int SPENT_TICKS = 3_600;

    /** Pull of the fall each tick, the limit on its speed, and how much is kept each tick. */
    public static final double FALL_PULL = 0.05;
    public static final double FALL_LIMIT = 1.2;
    public static final double FALL_DRAG = 0.88;

    /** How far a drone can fly. */
    public static final double RANGE = 128.0;
    /** How far a drone looks for a target. */
    public static final double SEEK_RADIUS = RANGE / 4.0;
    /**
     * 32 blocks, and 8 blocks on the next line.
     */
    public static final double CARRIED_WHOLE = RANGE / 4.0;
    public static final double CARRIED_GONE = RANGE / 16.0;

    /** Size of the nose, from the centre. */
    public static final double NOSE = 0.3;
    /** How deep it sinks into what it hits. */
    public static final double BURIED = 0.12;

    /** Sine of the shallowest angle a drone may enter a face at. */
    public static final double ENTRY_SINE = 0.4226;

    /**
     * The direction a drone flying along {@code way} enters a face whose
     * outward normal is {@code face}. A path that goes in steeply enough is
     * kept; a shallower one is turned into the face at the shallowest
     * allowed angle, keeping its direction along the face.
     */
    public static Vector3 entry(Vector3 way, Vector3 face) {
        Vector3 out = normalised(face);
        Vector3 along = normalised(way);
        // With no usable face the path is kept as it is, or becomes zero if it has no direction
        // either.
        if (out == null) {
            return along == null ? Vector3.ZERO : along;
        }
        if (along == null) {
            // A path with no direction goes straight into the face.
            return out.scale(-1);
        }
        // Sine of the angle the path makes with the face, going in.
        double offAxis = -dot(along, out);
        if (offAxis >= ENTRY_SINE) {
            return along;
        }
        // Removing the normal part leaves the path's direction along the face. It is null only
        // when the path points straight out of the face.
        Vector3 circle = normalised(along.add(out.scale(offAxis)));
        if (circle == null) {
            return out.scale(-1);
        }
        // Unit tangent and unit normal are at right angles, so this is a unit vector entering at
        // exactly ENTRY_SINE.
        return circle.scale(Math.sqrt(1 - ENTRY_SINE * ENTRY_SINE))
                .subtract(out.scale(ENTRY_SINE));
    }

    /** The length of a vector. */
    public static double length(Vector3 v) {
        return Math.sqrt(dot(v, v));
    }

    private static Vector3 normalised(Vector3 v) {
        double length = length(v);
        // Lengths under 1e-9 count as no direction, and null is returned.
        return length < 1e-9 ? null : v.scale(1.0 / length);
    }

    private static double dot(Vector3 a, Vector3 b) {
        return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }
}

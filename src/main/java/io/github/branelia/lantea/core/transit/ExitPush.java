package io.github.branelia.lantea.core.transit;

import java.util.Objects;

/** Pure vector math: the velocity an entity leaves the destination gate with. */
public final class ExitPush {

    /** Floor on the outward component; an entity slower than this is pushed, not left at rest. */
    public static final double LEAST_OUT = 0.25;

    /** Factor applied to the outward component before the floor. */
    public static final double GAIN = 1.25;

    /** Cap on the length of the pushed velocity. */
    private static final double TOP_SPEED = 4.0;

    public enum Kind {
        PUSHED,
        THROWN
    }

    private ExitPush() {}

    /** Returns the carried velocity, in the same (world) frame it was passed in. */
    public static Vector3 out(GateFrame destination, Vector3 velocity, Kind kind) {
        Objects.requireNonNull(destination, "destination");
        Objects.requireNonNull(velocity, "velocity");
        // A thrown entity keeps its velocity exactly, with no floor and no cap.
        if (kind == Kind.THROWN) {
            return velocity;
        }
        Vector3 local = destination.directionToLocal(velocity);
        // The outward component is boosted, then floored: z 0.1 gives 0.125, raised to 0.25, and z
        // -1 also gives 0.25, so an entity moving back toward the gate still leaves it.
        double outward = Math.max(LEAST_OUT, local.z() * GAIN);
        Vector3 pushed = new Vector3(local.x(), local.y(), outward);
        double length = Math.sqrt(pushed.x() * pushed.x() + pushed.y() * pushed.y() + pushed.z() * pushed.z());
        // Only the length is capped; the direction is kept. For example, (0, 0, 5) becomes (0, 0,
        // 4).
        if (length > TOP_SPEED) {
            pushed = pushed.scale(TOP_SPEED / length);
        }
        return destination.directionToWorld(pushed);
    }
}

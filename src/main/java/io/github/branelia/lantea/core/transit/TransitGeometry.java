package io.github.branelia.lantea.core.transit;

/**
 * How a traveller re-emerges at the partner gate: position, velocity and a yaw.
 *
 * <p>The partner is not a mirror: position, velocity and facing are carried
 * through a half turn about the vertical axis between the two gate frames.
 * Horizontal components reverse in the gate's local frame while the vertical
 * one is preserved.</p>
 *
 * <p>Only a yaw is carried for the facing; the pitch is not changed here.</p>
 */
public final class TransitGeometry {

    /**
     * Blocks kept, beyond half the width, between an arriving traveller and
     * the face, so it appears just past the aperture instead of wedged in it.
     */
    public static final double CLEARANCE = 0.1;

    /** Cap on the speed {@link #observedVelocity} reports, in blocks per tick. */
    public static final double MAX_OBSERVED_SPEED = 4.0;

    private TransitGeometry() {
    }

    /**
     * Result of an exit transform.
     *
     * @param position where the traveller re-emerges
     * @param velocity its velocity on the far side
     * @param yaw      the yaw it re-emerges facing
     */
    public record ExitPose(Vector3 position, Vector3 velocity, float yaw) {
    }

    /** Yaw and pitch, in degrees, of a direction of travel. */
    public record Heading(float yaw, float pitch) {
    }

    /**
     * Carries a traveller from the source gate to the destination.
     *
     * <p>The lateral offset is mirrored, the height kept, and the distance
     * behind the source face becomes the distance in front of the destination
     * face, at least half the width plus the clearance.</p>
     *
     * <p>Velocity and facing go through the same half turn as the position.</p>
     *
     * @param fromFrame the source gate's frame
     * @param toFrame   the destination gate's frame
     * @param position  the traveller's position in the world
     * @param velocity  its velocity
     * @param yaw       its yaw
     * @param halfWidth half the traveller's width, for the landing depth
     * @return where and how it re-emerges
     */
    public static ExitPose exit(GateFrame fromFrame, GateFrame toFrame,
            Vector3 position, Vector3 velocity, float yaw, double halfWidth) {
        Vector3 local = fromFrame.toLocal(position);
        // Never land closer than half the width plus the clearance in front
        // of the destination face.
        double z = Math.max(-local.z(), halfWidth + CLEARANCE);
        // Negating x together with the flipped z makes a half turn, not a mirror. The height y is
        // kept.
        Vector3 localExit = new Vector3(-local.x(), local.y(), z);
        Vector3 exitPos = toFrame.toWorld(localExit);

        Vector3 exitVel = turn(fromFrame, toFrame, velocity);
        // Look vector for the yaw with +Z forward: yaw 0 gives (0, 0, 1), and yaw 90 gives (-1, 0,
        // 0).
        Vector3 look = new Vector3(
                -Math.sin(Math.toRadians(yaw)), 0.0, Math.cos(Math.toRadians(yaw)));
        Vector3 exitLook = turn(fromFrame, toFrame, look);
        // The yaw with +Z forward is atan2(-x, +z), taken from the turned
        // look vector.
        float exitYaw = wrapDegrees((float) Math.toDegrees(Math.atan2(-exitLook.x(), exitLook.z())));
        return new ExitPose(exitPos, exitVel, exitYaw);
    }

    /**
     * Movement between two positions one tick apart, capped at
     * {@link #MAX_OBSERVED_SPEED} blocks per tick.
     */
    public static Vector3 observedVelocity(Vector3 previous, Vector3 current) {
        Vector3 delta = current.subtract(previous);
        double length = Math.sqrt(delta.x() * delta.x() + delta.y() * delta.y()
                + delta.z() * delta.z());
        // Example: a delta of (6, 8, 0) has length 10 and is scaled by 0.4 to (2.4, 3.2, 0). A
        // zero delta is returned as it is, so nothing is divided by zero.
        return length > MAX_OBSERVED_SPEED
                ? delta.scale(MAX_OBSERVED_SPEED / length)
                : delta;
    }

    /**
     * Re-expresses a world-frame vector in the destination frame under the same
     * half turn {@link #exit} applies to positions: conjugating through the two
     * frames with the horizontal axes negated.
     */
    public static Vector3 turn(GateFrame fromFrame, GateFrame toFrame, Vector3 worldVector) {
        // Only direction transforms are used, so vectors are rotated without the frames'
        // translation.
        return toFrame.directionToWorld(halfTurn(fromFrame.directionToLocal(worldVector)));
    }

    /**
     * Heading for a projectile moving with this velocity: yaw follows its
     * horizontal motion, pitch its vertical motion.
     */
    public static Heading projectileHeading(Vector3 outgoingVelocity) {
        double horizontal = Math.sqrt(outgoingVelocity.x() * outgoingVelocity.x()
                + outgoingVelocity.z() * outgoingVelocity.z());
        // Yaw here is atan2(x, z), so motion along +X gives 90. Motion of (0, 1, 1) gives a pitch
        // of 45, and no motion gives 0 for both.
        return new Heading(
                (float) Math.toDegrees(Math.atan2(outgoingVelocity.x(), outgoingVelocity.z())),
                (float) Math.toDegrees(Math.atan2(outgoingVelocity.y(), horizontal)));
    }

    private static Vector3 halfTurn(Vector3 local) {
        return new Vector3(-local.x(), local.y(), -local.z());
    }

    /** Wraps a yaw into the signed range [-180, 180). */
    static float wrapDegrees(float degrees) {
        // Java's % keeps the sign of the dividend, so the result lies in (-360, 360) and both
        // corrections are needed. Example: 190 becomes -170, and 540 becomes -180.
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }
}

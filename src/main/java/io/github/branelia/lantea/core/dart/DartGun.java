/*
 * Holds tuning constants and pure static helpers for dart fire. The helpers cover cooldown gates
 * on a held tick count, a cone test for whether a shooter faces a point, one-step target leading,
 * building and checking a dart velocity, and energy and lifetime figures. Nothing is stored
 * between calls, so each method depends only on its arguments and these constants.
 */
package io.github.branelia.lantea.core.dart;

public final class DartGun {
    /**
     * Both ready and heard read this, so changing it moves both thresholds together.
     */
    public static final int EVERY_TICKS = 15;
    public static final int RAIDER_EVERY_TICKS = 20;
    public static final double SHOT_EU = 4096.0;

    public static final double SPEED = 6.0;
    public static final double RANGE = 128.0;
    public static final float DAMAGE = 12f;
    public static final int DAZED_TICKS = 80;
    public static final double JUMPER_LEAST = 0.05;
    public static final double JUMPER_MOST = 0.075;
    public static final double BLAST_RADIUS = 3.0;
    public static final float BLAST_DAMAGE = 8f;
    public static final double BLAST_PUSH = 1.1;
    public static final double BLAST_LIFT = 0.35;
    public static final double SOFT_RADIUS = 2.5;
    public static final double WOOD_RADIUS = 1.75;
    public static final double LEAF_FIRE = 0.22;
    public static final double STRIKE_FIRE = 0.4;

    public static final double FLAMMABLE_FIRE = 0.25;
    public static final int MOST_FIRES = 4;

    public static final double LENGTH = 6.0;
    public static final double WIDTH = 1.3;
    public static final int LOOKS = 8;

    /**
     * Linear falloff, clamped to 0..1: 0 m gives 1, 1.5 m gives 1 - 1.5/3 = 0.5, 3 m or more gives
     * 0, and a negative distance clamps to 1.
     */
    public static double blastShare(double meters) {
        return Math.max(0.0, Math.min(1.0, 1.0 - meters / BLAST_RADIUS));
    }

    public static final double[] GUN = {0.0, 0.5, 1.0};

    public static final double RAIDER_REACH = 64.0;

    public static final double RAIDER_CONE = 20.0;

    public static final int HEARD_EARLY = 4;

    public static final double FROM_TRUSTED = 6.0;

    public static final double NOSE_SLACK = 30.0;

    public static final double STEEP_SLACK = 10.0;

    private DartGun() {}

    /**
     * Neither vector needs to be unit length, since both are divided by their lengths. A zero
     * vector or an offset beyond RAIDER_REACH returns false. Otherwise the angle between the
     * vectors must be at most RAIDER_CONE. For example, look (0,0,1) and offset (0,10,30) give cos
     * 30/31.6 ≈ 0.949, which is at least cos 20° ≈ 0.940, so the result is true.
     */
    public static boolean inSights(double shooterLookX, double shooterLookY, double shooterLookZ,
                                   double fromShooterX, double fromShooterY, double fromShooterZ) {
        double lookLength = Math.sqrt(shooterLookX * shooterLookX + shooterLookY * shooterLookY + shooterLookZ * shooterLookZ);
        double toLength = Math.sqrt(fromShooterX * fromShooterX + fromShooterY * fromShooterY + fromShooterZ * fromShooterZ);
        if (lookLength < 1e-6 || toLength < 1e-6 || toLength > RAIDER_REACH) {
            return false;
        }
        double cos = (shooterLookX * fromShooterX + shooterLookY * fromShooterY + shooterLookZ * fromShooterZ)
            / (lookLength * toLength);
        return cos >= Math.cos(Math.toRadians(RAIDER_CONE));
    }

    /**
     * One pass with no iteration: flight time is the distance to the target's current position
     * divided by SPEED, and the target is moved by velocity times that time. For example, a gap of
     * 60 gives flight 10, and velocity (0.5,0,0) moves the aim point 5 along x. Each array must
     * hold at least three values.
     */
    public static double[] lead(double[] muzzle, double[] target, double[] targetVelocity) {
        double gap = Math.sqrt((target[0] - muzzle[0]) * (target[0] - muzzle[0])
            + (target[1] - muzzle[1]) * (target[1] - muzzle[1])
            + (target[2] - muzzle[2]) * (target[2] - muzzle[2]));
        double flight = gap / SPEED;
        return new double[] {
            target[0] + targetVelocity[0] * flight,
            target[1] + targetVelocity[1] * flight,
            target[2] + targetVelocity[2] * flight
        };
    }

    /**
     * The cooldown gate: firing becomes possible once 15 ticks have been held.
     */
    public static boolean ready(long heldTicks) {
        return heldTicks >= EVERY_TICKS;
    }

    public static boolean raiderReady(long heldTicks) {
        return heldTicks >= RAIDER_EVERY_TICKS;
    }

    /**
     * Turns true HEARD_EARLY ticks before ready does, at 11 held ticks instead of 15.
     */
    public static boolean heard(long heldTicks) {
        return heldTicks >= EVERY_TICKS - HEARD_EARLY;
    }

    /**
     * Normalizes the sight direction, then adds only the forward part of the buddy velocity along
     * it to SPEED, so moving backward never slows a dart. A zero or NaN length fails the negated
     * test and yields a zero vector. For example, sight (3,0,4) gives aim (0.6,0,0.8); with buddy
     * (1,0,0.5), onAim is 1.0, speed is 7, and the result is (4.2,0,5.6).
     */
    public static double[] way(double sightX, double sightY, double fromAircraftZ,
                               double buddyForward, double buddyRight, double buddyUp) {
        double length = Math.sqrt(sightX * sightX + sightY * sightY + fromAircraftZ * fromAircraftZ);
        if (!(length > 1e-9)) {
            return new double[] {0.0, 0.0, 0.0};
        }
        double aimX = sightX / length;
        double aimY = sightY / length;
        double aimZ = fromAircraftZ / length;
        double onAim = buddyForward * aimX + buddyRight * aimY + buddyUp * aimZ;
        double speed = SPEED + Math.max(0.0, onAim);
        return new double[] {aimX * speed, aimY * speed, aimZ * speed};
    }

    /**
     * The pitch check runs first, and NaN fails it. A straight vertical way then passes without a
     * yaw check, because its horizontal part has no direction. The horizontal forward for the yaw
     * is (-sin, cos) in x/z. With yaw 0 and way (1,0,1), cos is 0.707, which is below cos 30° ≈
     * 0.866, so the result is false.
     */
    public static boolean alongNose(double wayX, double wayY, double wayZ, float noseYaw, double maxPitch) {
        double across = Math.sqrt(wayX * wayX + wayZ * wayZ);
        double degreesOff = Math.toDegrees(Math.atan2(Math.abs(wayY), across));
        if (!(degreesOff <= maxPitch + STEEP_SLACK)) {
            return false;
        }
        if (across < 1e-6) {
            return true;
        }
        double yaw = Math.toRadians(noseYaw);
        double cos = (-Math.sin(yaw) * wayX + Math.cos(yaw) * wayZ) / across;
        return cos >= Math.cos(Math.toRadians(NOSE_SLACK));
    }

    /**
     * Matches what way can produce: its length is SPEED plus a non-negative onAim that cannot
     * exceed the buddy speed, because aim is a unit vector. The 1e-3 and 0.05 margins allow for
     * rounding, and non-finite input is rejected.
     */
    public static boolean wayBelieved(double x, double y, double z, double maxBuddySpeed) {
        double speed = Math.sqrt(x * x + y * y + z * z);
        return Double.isFinite(speed)
            && speed >= SPEED - 1e-3
            && speed <= SPEED + maxBuddySpeed + 0.05;
    }

    /**
     * The roll is clamped to 0..1 and maps linearly onto a 5% to 7.5% share. For example, roll 0.5
     * takes 6.25% of buddyMaxEU.
     */
    public static double jumperLoss(double buddyMaxEU, double roll) {
        double share = JUMPER_LEAST + (JUMPER_MOST - JUMPER_LEAST) * Math.max(0.0, Math.min(1.0, roll));
        return buddyMaxEU * share;
    }

    /**
     * 128 / 6 = 21.33, which rounds up to 22, so a dart lives long enough to cover the full RANGE.
     */
    public static int lifeTicks() {
        return (int) Math.ceil(RANGE / SPEED);
    }
}

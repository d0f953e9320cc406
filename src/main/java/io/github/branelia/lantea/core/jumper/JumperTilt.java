/*
 * Tilts a jumper's hull by two smoothed angles in degrees: bank turns about Z and nose turns about
 * X. One of update, updateFlown or show runs once per tick. Each first copies the angles into
 * bankO and noseO, so bank(partialTick) and nose(partialTick) blend between the last two ticks.
 * The static point, unpoint, lean and camera helpers take their angles as arguments and share no
 * state with an instance.
 */
package io.github.branelia.lantea.core.jumper;

public final class JumperTilt {
    public static final double PIVOT_Y = 1.8;
    public static final double PIVOT_Z = -0.5;

    static final double BANK_MAX = 60.0;
    public static final double NOSE_MAX = 70.0;
    static final double NOSE_PER = 80.0;
    static final double SMOOTH = 0.25;
    static final double SHOWN_SMOOTH = 0.6;
    /**
     * Once the gap to the target is below this, toward jumps straight to the target, so the angle
     * settles exactly instead of creeping forever.
     */
    private static final double SETTLED = 0.001;

    private final double bankMax;
    private final double noseMax;
    private final double pivotY;
    private final double pivotZ;

    private double bank;
    private double nose;
    private double bankO;
    private double noseO;
    /**
     * Holds nose plus pitch; updateFlown smooths this sum and derives nose from it, while the
     * other paths overwrite it.
     */
    private double off;

    public JumperTilt() {
        this(BANK_MAX, NOSE_MAX, PIVOT_Y, PIVOT_Z);
    }

    public JumperTilt(double bankMax, double noseMax, double pivotY, double pivotZ) {
        this.bankMax = bankMax;
        this.noseMax = noseMax;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
    }

    public double pivotY() {
        return pivotY;
    }

    public double pivotZ() {
        return pivotZ;
    }

    public void update(double wantedBank, double gained, double pitch, double noseCap) {
        bankO = bank;
        noseO = nose;

        bank = toward(bank, clamp(wantedBank, bankMax));
        nose = toward(nose, clamp(NOSE_PER * gained - pitch, Math.min(noseMax, Math.max(0.0, noseCap))));
        off = nose + pitch;
    }

    /**
     * Smooths target plus pitch rather than nose itself, so a change in pitch moves nose at once
     * by the opposite amount before the result is limited to noseMax.
     */
    public void updateFlown(double wantedBank, double gained, double pitch, double noseCap) {
        bankO = bank;
        noseO = nose;

        bank = toward(bank, clamp(wantedBank, bankMax));
        off = toward(
            off,
            clamp(NOSE_PER * gained - pitch, Math.min(noseMax, Math.max(0.0, noseCap))) + pitch
        );
        nose = clamp(off - pitch, noseMax);
    }

    public void show(double wantedBank, double wantedNose) {
        bankO = bank;
        noseO = nose;

        bank = toward(bank, clamp(wantedBank, BANK_MAX), SHOWN_SMOOTH);
        nose = toward(nose, clamp(wantedNose, NOSE_MAX), SHOWN_SMOOTH);
        off = nose;
    }

    public void update(double wantedBank, double gained, double pitch) {
        update(wantedBank, gained, pitch, noseMax);
    }

    public double bank(float partialTick) {
        return bankO + (bank - bankO) * partialTick;
    }

    public double nose(float partialTick) {
        return noseO + (nose - noseO) * partialTick;
    }

    private static double toward(double now, double wanted) {
        return toward(now, wanted, SMOOTH);
    }

    /**
     * Moves a share of the way to wanted: from 0 toward 10 at 0.25 gives 2.5, then 4.375.
     */
    private static double toward(double now, double wanted, double share) {
        double next = now + (wanted - now) * share;
        return Math.abs(wanted - next) < SETTLED ? wanted : next;
    }

    private static double clamp(double value, double most) {
        return Math.max(-most, Math.min(most, value));
    }

    public static double[] point(double x, double y, double z, double bank, double nose) {
        return point(x, y, z, bank, nose, PIVOT_Y, PIVOT_Z);
    }

    public static double[] point(double x, double y, double z, double bank, double nose, double pivotY, double pivotZ) {
        double[] v = lean(x, y - pivotY, z - pivotZ, bank, nose);
        return new double[]{v[0], v[1] + pivotY, v[2] + pivotZ};
    }

    public static double[] unpoint(double x, double y, double z, double bank, double nose) {
        return unpoint(x, y, z, bank, nose, PIVOT_Y, PIVOT_Z);
    }

    /**
     * Undoes point by applying the inverse rotations in reverse order, nose first and then bank,
     * each with the sine terms' signs flipped.
     */
    public static double[] unpoint(double x, double y, double z, double bank, double nose, double pivotY, double pivotZ) {
        double b = Math.toRadians(bank);
        double n = Math.toRadians(nose);

        double py = y - pivotY;
        double pz = z - pivotZ;

        double by = py * Math.cos(n) - pz * Math.sin(n);
        double uz = py * Math.sin(n) + pz * Math.cos(n);
        double ux = x * Math.cos(b) - by * Math.sin(b);
        double uy = x * Math.sin(b) + by * Math.cos(b);
        return new double[]{ux, uy + pivotY, uz + pivotZ};
    }

    /**
     * Bank turns X and Y first, then nose turns the banked Y together with Z; point and unpoint
     * depend on this order.
     */
    static double[] lean(double x, double y, double z, double bank, double nose) {
        double b = Math.toRadians(bank);
        double n = Math.toRadians(nose);

        double bx = x * Math.cos(b) + y * Math.sin(b);
        double by = -x * Math.sin(b) + y * Math.cos(b);

        return new double[]{bx, by * Math.cos(n) + z * Math.sin(n), -by * Math.sin(n) + z * Math.cos(n)};
    }

    /**
     * Tilts the look's forward and up vectors in the hull's own frame. It then reads yaw and pitch
     * back from the new forward, and roll from where the new up falls between the unrolled up and
     * the right vector.
     */
    public static float[] camera(float lookYaw, float lookPitch, float hullYaw, double bank, double nose) {
        double yaw = Math.toRadians(lookYaw);
        double pitch = Math.toRadians(lookPitch);
        double[] forward = {
            -Math.sin(yaw) * Math.cos(pitch),
            -Math.sin(pitch),
            Math.cos(yaw) * Math.cos(pitch)
        };
        double[] up = {
            -Math.sin(yaw) * Math.sin(pitch),
            Math.cos(pitch),
            Math.cos(yaw) * Math.sin(pitch)
        };

        double turn = Math.toRadians(180.0 - hullYaw);

        double[] f = inWorld(forward, turn, bank, nose);
        double[] u = inWorld(up, turn, bank, nose);

        // The clamp keeps rounding just past 1 from making asin return NaN.
        double newPitch = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, -f[1]))));
        // With forward nearly straight up or down, atan2 is unstable, so the old yaw is kept.
        double newYaw = Math.hypot(f[0], f[2]) < 1.0e-4
            ? lookYaw
            : Math.toDegrees(Math.atan2(-f[0], f[2]));

        // Keeps yaw continuous with the input: with lookYaw 370 and an atan2 result of 10, the
        // difference is -360, which wraps to 0 and gives 370.
        newYaw = lookYaw + wrap(newYaw - lookYaw);

        double y = Math.toRadians(newYaw);
        double p = Math.toRadians(newPitch);
        double[] level = {-Math.sin(y) * Math.sin(p), Math.cos(p), Math.cos(y) * Math.sin(p)};
        double[] right = {-Math.cos(y), 0.0, -Math.sin(y)};

        double roll = Math.toDegrees(Math.atan2(dot(u, right), dot(u, level)));

        return new float[]{(float) newYaw, (float) newPitch, (float) roll};
    }

    private static double[] inWorld(double[] v, double turn, double bank, double nose) {
        double cos = Math.cos(turn);
        double sin = Math.sin(turn);
        double[] leaned = lean(v[0] * cos - v[2] * sin, v[1], v[0] * sin + v[2] * cos, bank, nose);
        return new double[]{
            leaned[0] * cos + leaned[2] * sin,
            leaned[1],
            -leaned[0] * sin + leaned[2] * cos
        };
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Java's % keeps the sign, so the result is folded into [-180, 180): 350 gives -10 and -190
     * gives 170.
     */
    private static double wrap(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        } else if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }
}

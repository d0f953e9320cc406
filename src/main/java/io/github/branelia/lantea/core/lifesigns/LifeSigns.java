package io.github.branelia.lantea.core.lifesigns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Life signs as quarter-block offsets, sorted nearest first. Pure decisions, free of game code.
 */
public final class LifeSigns {

    /** Horizontal reach in blocks. */
    public static final double RANGE = 96.0;

    /** Vertical reach in blocks. */
    public static final double UP_DOWN = 32.0;

    public static final int EVERY = 10;

    /** Height difference beyond which a sign counts as apart. */
    public static final int HEIGHT_CUE = 6;

    public static final int MOST = 256;

    /** Height value meaning no height is given. */
    public static final byte NO_HEIGHT = Byte.MIN_VALUE;

    private LifeSigns() {
    }

    public enum Kind {
        PLAYER,
        PEOPLE,
        ANIMAL,
        HOSTILE;

        private static final Kind[] ALL = values();

        public static Kind of(int ordinal) {
            // Unknown ordinals fall back to ANIMAL instead of throwing.
            return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : ANIMAL;
        }
    }

    /**
     * One sign: horizontal offset in quarter blocks and height in whole blocks, or
     * {@link #NO_HEIGHT}.
     */
    public record Sign(int id, Kind kind, short x, short z, byte y) {

        public double dx() {
            // Quarter blocks, so x = 10 means 2.5 blocks.
            return x / 4.0;
        }

        public double dz() {
            return z / 4.0;
        }

        /** Whether the height is known and differs by more than {@link #HEIGHT_CUE}. */
        public boolean apart() {
            // A height of -128 means none. sign() clamps real heights to -127..127, so they never
            // collide with it.
            return y != NO_HEIGHT && Math.abs(y) > HEIGHT_CUE;
        }

        public double distance() {
            return Math.sqrt(far()) / 4.0;
        }

        private double far() {
            // Squared distance in quarter blocks, used to sort without a root. Doubles keep two
            // squared shorts from overflowing int.
            return (double) x * x + (double) z * z;
        }
    }

    public static boolean within(double dx, double dy, double dz) {
        // Reach is a circle horizontally and a slab vertically.
        return dx * dx + dz * dz <= RANGE * RANGE && Math.abs(dy) <= UP_DOWN;
    }

    /** A sign, quarter-block precise, with the height clamped in only when asked for. */
    public static Sign sign(int id, Kind kind, double dx, double dy, double dz, boolean height) {
        // Rounds to whole blocks and keeps -128 free for NO_HEIGHT.
        byte y = height ? (byte) Math.max(-127, Math.min(127, Math.round(dy))) : NO_HEIGHT;
        return new Sign(id, kind, quarter(dx), quarter(dz), y);
    }

    /** How many signs of each kind lie within {@code range}. */
    public static int[] count(java.util.List<Sign> signs, double range) {
        int[] perKind = new int[Kind.values().length];
        for (Sign sign : signs) {
            // Compares in blocks, since distance() divides by 4.
            if (sign.distance() <= range) perKind[sign.kind().ordinal()]++;
        }
        return perKind;
    }

    /** Which eighth of the ring around the viewer an offset falls into. */
    public static int eighth(double dx, double dz, float yaw) {
        double[] onScreen = onScreen(dx, dz, yaw, 1.0);
        double degrees = Math.toDegrees(Math.atan2(onScreen[0], onScreen[1]));
        // Sector 0 is centred straight ahead and numbers rise toward the right. For example, -90
        // degrees rounds to -2 and wraps to 6.
        return Math.floorMod((int) Math.round(degrees / 45.0), 8);
    }

    private static short quarter(double blocks) {
        // Offsets beyond about 8191.75 blocks saturate at the short limits.
        return (short) Math.max(Short.MIN_VALUE,
                Math.min(Short.MAX_VALUE, Math.round(blocks * 4)));
    }

    public static List<Sign> nearest(List<Sign> signs, int most) {
        List<Sign> sorted = new ArrayList<>(signs);
        sorted.sort(Comparator.comparingDouble(Sign::far));
        // most must not be negative. The sort is stable, so equal distances keep their input
        // order. Both branches return unmodifiable copies.
        return sorted.size() > most ? List.copyOf(sorted.subList(0, most)) : List.copyOf(sorted);
    }

    /**
     * Where a world-space horizontal offset lands in the screen plane for a given yaw.
     *
     * @return {@code {right, ahead}}, divided by {@code reach}
     */
    public static double[] onScreen(double dx, double dz, float yaw, double reach) {
        double yawRadians = Math.toRadians(yaw);
        double sinYaw = Math.sin(yawRadians);
        double cosYaw = Math.cos(yawRadians);
        // At yaw 0, ahead is +z and right is -x.
        double ahead = -dx * sinYaw + dz * cosYaw;
        double right = -dx * cosYaw - dz * sinYaw;
        return new double[]{right / reach, ahead / reach};
    }
}

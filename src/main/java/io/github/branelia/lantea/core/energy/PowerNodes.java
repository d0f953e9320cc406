package io.github.branelia.lantea.core.energy;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * The rules for a gate's power nodes: which slots exist, which are fitted, and how charge is
 * stored, read and poured into them.
 */
public final class PowerNodes {

    /** A gate has three node slots. */
    public static final int SLOTS = 3;

    /** The angle, in degrees, at which each slot sits around the gate. */
    private static final int[] PLACES = { 300, 60, 180 };

    /**
     * slot must be 0..SLOTS-1, with no range check.
     */
    public static int place(int slot) { return PLACES[slot]; }

    /** The slot at 180°, under the gate. */
    public static final int BOTTOM = 2;

    private PowerNodes() {}

    /** The most charge one node holds. */
    public static final long CAPACITY = 10_000_000L;

    /** Marks a slot with no node fitted; a fitted node holds 0..CAPACITY. */
    public static final long ABSENT = -1L;

    /** The save format version; from this version on a negative saved charge means ABSENT. */
    public static final int VERSION = 2;

    /** The bottom slot can only be used when the gate does not stand on something. */
    public static boolean usable(int slot, boolean standsOnSomething) {
        return slot != BOTTOM || !standsOnSomething;
    }

    /** The first slot that is empty, usable and free, or -1 when there is none. */
    public static int next(long[] state, boolean standsOnSomething, IntPredicate free) {
        for (int place = 0; place < SLOTS; place++) {
            // Slots are tried from 0 up, so the lowest qualifying slot wins.
            if (!fitted(state, place) && usable(place, standsOnSomething) && free.test(place)) return place;
        }
        return -1;
    }

    /** Whether a node is fitted in the slot; out-of-range slots are not. */
    public static boolean fitted(long[] seq, int slot) {
        // Any negative value, not only ABSENT, counts as empty.
        return slot >= 0 && slot < seq.length && seq[slot] >= 0;
    }

    public static int count(long[] seq) {
        int n = 0;
        // Negative entries are empty slots and are not counted.
        for (long v : seq) if (v >= 0) n++;
        return n;
    }

    /** The fitted slots as bits, slot i at bit i. */
    public static int mask(long[] seq) {
        int bits = 0;
        // {5, -1, 0} gives 0b101 = 5.
        for (int i = 0; i < seq.length; i++) if (seq[i] >= 0) bits |= 1 << i;
        return bits;
    }

    /** Reads saved charges. Missing slots are ABSENT; before {@link #VERSION} every saved value
     *  is clamped into a fitted node. */
    public static long[] read(long[] saved, int version) {
        // Starting from none() leaves the slots beyond the save ABSENT, and saved values past
        // SLOTS are ignored.
        long[] s = none();
        for (int i = 0; i < Math.min(saved.length, SLOTS); i++) {
            // In an older save, -1 clamps to 0, a fitted empty node; from VERSION on it means no
            // node.
            s[i] = (version >= VERSION && saved[i] < 0) ? ABSENT : clamp(saved[i]);
        }
        return s;
    }

    /** Whether the plinth is drawn: always with {@code onRing}, otherwise only when there is a
     *  block under it and {@code carried} is false. */
    public static boolean plinthShown(boolean ballThere, boolean onRing, boolean carried) {
        // && binds tighter than ||.
        return onRing || ballThere && !carried;
    }

    /** What a node receives for what was paid: four fifths, rounded down. */
    public static long received(long paid) {
        if (paid <= 0) return 0;
        // Dividing first keeps paid * 4 from overflowing near Long.MAX_VALUE. For paid 7: 1*4 +
        // 2*4/5 = 5, which is floor(28/5).
        return paid / 5L * 4L
             + paid % 5L * 4L / 5L;
    }

    public static long clamp(long charge) {
        return Math.max(0, Math.min(CAPACITY, charge));
    }

    /**
     * Spreads the charge evenly over the fitted nodes that are not full, handing out the
     * remainder one unit at a time, and returns what did not fit.
     */
    public static long fill(long[] seq, long charge) {
        long left = Math.max(0L, charge);
        // This repeats because a node that fills up passes its unused share to the others. With
        // {CAPACITY-1, 0, ABSENT} and 10, the first round gives 1 and 5; the second gives the
        // remaining 4 to the second node.
        while (left > 0) {
            int open = 0;
            for (long v : seq) if (v >= 0 && v < CAPACITY) open++;
            if (open == 0) break;
            long share = left / open;
            long keep = left % open;
            for (int i = 0; i < seq.length && left > 0; i++) {
                if (seq[i] < 0 || seq[i] >= CAPACITY) continue;
                long give = share + (keep > 0 ? 1 : 0);
                // When share is 0, only the first keep nodes get anything.
                if (give == 0) continue;
                if (keep > 0) keep--;
                long put = Math.min(give, CAPACITY - seq[i]);
                // seq is changed in place.
                seq[i] += put;
                left -= put;
            }
        }
        return left;
    }

    public static long stored(long[] seq) {
        long sum = 0;
        // ABSENT slots add nothing.
        for (long v : seq) sum += Math.max(0, v);
        return sum;
    }

    public static long[] none() {
        long[] s = new long[SLOTS];
        Arrays.fill(s, ABSENT);
        return s;
    }
}

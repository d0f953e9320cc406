package io.github.branelia.lantea.core.brotherhood;

import java.util.Arrays;

/**
 * Which star square opens the lock in this world: one of
 * {@link StarSquares#ALL}, chosen by the world seed.
 */
public final class BrotherhoodLock {

    private BrotherhoodLock() {}

    private static final long SALT = 0x51a7f1f7ee150c4bL;

    public static int chosen(long seed) {
        // floorMod keeps the index in range even when mix is negative; an empty ALL makes it
        // throw.
        return (int) Math.floorMod(mix(seed ^ SALT), (long) StarSquares.ALL.size());
    }

    /** A copy of this world's square. */
    public static int[] square(long seed) {
        // The clone keeps callers from altering the stored square.
        return StarSquares.ALL.get(chosen(seed)).clone();
    }

    /** Whether the laid numbers match the square, seat by seat. */
    public static boolean opens(int[] laid, long seed) {
        // A laid array of another length, or null, never opens.
        return Arrays.equals(laid, square(seed));
    }

    /**
     * Whether {@code number} may be laid on {@code seat}: the centre seat
     * takes only 5, every other seat takes 1–9 except 5.
     */
    public static boolean fits(int seat, int number) {
        return seat == 4 ? number == 5 : number != 5 && number >= 1 && number <= 9;
    }

    /** SplitMix64 finalizer. */
    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}

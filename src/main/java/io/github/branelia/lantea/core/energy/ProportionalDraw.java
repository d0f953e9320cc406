package io.github.branelia.lantea.core.energy;

/**
 * What each store gives for one demand, in proportion to what it holds, so the fullest
 * gives the most.
 */
public final class ProportionalDraw {

    private ProportionalDraw() {}

    public static long[] split(long demand, long[] stored) {
        long[] shares = new long[stored.length];
        long total = 0;
        // Negative stores count as empty, and an empty array returns an empty array.
        for (long charge : stored) total += Math.max(0, charge);
        long want = Math.min(Math.max(0, demand), total);
        if (want == 0) return shares;
        // Taking everything skips rounding entirely.
        if (want == total) {
            for (int i = 0; i < stored.length; i++) shares[i] = Math.max(0, stored[i]);
            return shares;
        }

        long given = 0;
        for (int i = 0; i < stored.length; i++) {
            long charge = Math.max(0, stored[i]);
            // Double rounding on large values can overshoot, so shares are capped at the charge
            // and trimmed below.
            shares[i] = (long) Math.floor((double) charge / total * want);
            shares[i] = Math.min(shares[i], charge);
            given += shares[i];
        }

        long left = want - given;
        int i = 0;
        // This takes one unit at a time from each non-zero share in turn.
        while (left < 0) {
            if (shares[i] > 0) {
                shares[i]--;
                left++;
            }
            i = (i + 1) % stored.length;
        }
        while (left > 0) {
            int fullest = -1;
            for (int slot = 0; slot < stored.length; slot++) {
                long room = Math.max(0, stored[slot]) - shares[slot];
                if (room <= 0) continue;
                // The strict > sends ties to the lowest slot. With {1,1,1} and a demand of 2, the
                // result is {1,1,0}.
                if (fullest < 0 || room > Math.max(0, stored[fullest]) - shares[fullest]) {
                    fullest = slot;
                }
            }
            // Hand out the rounding remainder to the store with the most room left, a
            // little at a time.
            long step = Math.min(left, Math.max(0, stored[fullest]) - shares[fullest]);
            // At most left/length per step and at least 1, so the remainder spreads over several
            // stores.
            step = Math.min(step, Math.max(1, left / stored.length));
            shares[fullest] += step;
            left -= step;
        }
        return shares;
    }
}

package io.github.branelia.lantea.core.energy;

/**
 * Sharing a limited supply between consumers that each have a cap.
 */
public final class EvenSplit {
    private EvenSplit() {}

    /**
     * Divide {@code available} across {@code wants}, never giving a consumer more than it asked for
     * and leaving nothing on the floor while anyone can still take it.
     *
     * <p>A remainder smaller than the number of waiting consumers goes out one unit at a time, in order.
     *
     * @return how much each consumer receives, in the order given
     */
    public static long[] share(long available, long[] wants) {
        long[] given = new long[wants.length];
        // Negative supply shares out nothing. Consumers wanting zero or less are never counted as
        // waiting.
        long remaining = Math.max(0, available);
        int open = 0;
        for (long want : wants) {
            if (want > 0) open++;
        }
        while (remaining > 0 && open > 0) {
            // Each pass gives every waiting consumer the same level, capped by what it still asks.
            // For example, 10 across {2, 8, 8} gives 2, 3, 3, then 1 more each to the last two:
            // {2, 4, 4}.
            long level = remaining / open;
            if (level == 0) {
                // Fewer units left than consumers still waiting: give them one each until they run out.
                for (int i = 0; i < wants.length && remaining > 0; i++) {
                    if (given[i] < wants[i]) {
                        given[i]++;
                        remaining--;
                    }
                }
                break;
            }
            open = 0;
            for (int i = 0; i < wants.length; i++) {
                long ask = wants[i] - given[i];
                if (ask <= 0) continue;
                long take = Math.min(level, ask);
                given[i] += take;
                remaining -= take;
                // Only consumers still short stay open, so the loop ends once the level stops
                // dividing.
                if (given[i] < wants[i]) open++;
            }
        }
        return given;
    }
}

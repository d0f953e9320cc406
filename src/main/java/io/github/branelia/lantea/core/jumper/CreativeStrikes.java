package io.github.branelia.lantea.core.jumper;

import java.util.UUID;

public final class CreativeStrikes {

    /** Ticks within which a second strike by the same player counts. */
    public static final long WINDOW = 10L;

    private UUID last;
    /**
     * While last is null this value is never compared, so tick - lastAt cannot overflow.
     */
    private long lastAt = Long.MIN_VALUE;

    /**
     * Count {@code player}'s strike arriving at {@code tick}. True only for the second of a fresh run.
     * A third click inside the window is another run's first.
     */
    public boolean second(UUID player, long tick) {
        // A repeat in the same tick or an earlier one does not count. The player must not be null.
        boolean second = player.equals(last) && tick > lastAt && tick - lastAt <= WINDOW;
        if (second) {
            // Reset, so a third strike starts a new run.
            last = null;
            lastAt = Long.MIN_VALUE;
        } else {
            last = player;
            lastAt = tick;
        }
        return second;
    }
}

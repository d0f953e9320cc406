package io.github.branelia.lantea.core.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Spaces out the same line from the same place, per player.
 *
 * <p>A repeat is held back until {@code quiet} ticks have passed.  Repeats are measured from the
 * last time the player was told; a new wording or a new place gets through at once.
 */
public final class QuietRepeats<P> {

    private record Said(String what, long where, long at) {}

    private final long quiet;
    /**
     * Only the latest line per player is kept, so after a different line the earlier one gets
     * through again at once.
     */
    private final Map<P, Said> last = new HashMap<>();

    public QuietRepeats(long quiet) {
        if (quiet < 1) {
            throw new IllegalArgumentException("quiet must be at least one tick: " + quiet);
        }
        this.quiet = quiet;
    }

    /**
     * Whether {@code what}, told from {@code where}, should be said to {@code who} at {@code now}.
     *
     * @param where where the telling came from; a line from somewhere new gets through at once
     */
    public synchronized boolean mayTell(P who, String what, long where, long now) {
        Objects.requireNonNull(who, "who");
        Objects.requireNonNull(what, "what");
        Said said = last.get(who);
        // A line is held only when its wording and place both match and its quiet time has not
        // lapsed.
        if (said != null && said.what().equals(what) && said.where() == where && !over(now, said.at())) {
            return false;
        }
        // Only a line that gets through restarts the quiet time; held repeats do not extend it.
        last.put(who, new Said(what, where, now));
        if (last.size() > PRUNE_FROM) {
            // This scan runs on every line that gets through for as long as entries still within
            // their quiet time keep the map above the limit.
            last.values().removeIf(old -> over(now, old.at()));
        }
        return true;
    }

    /**
     * Map size above which lapsed entries are dropped, so the map cannot grow without bound.
     * Entries still within their quiet time are kept.
     */
    static final int PRUNE_FROM = 256;

    synchronized int remembered() {
        return last.size();
    }

    /**
     * Whether a line told at {@code at} has lapsed by {@code now}.  A clock that went backwards
     * counts as lapsed, so it cannot mute anyone.
     */
    private boolean over(long now, long at) {
        // With quiet 100 and at 1000, repeats are held through now 1099 and let through from 1100.
        return now - at >= quiet || at > now;
    }
}

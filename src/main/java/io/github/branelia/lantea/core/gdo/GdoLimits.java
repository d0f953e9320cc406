package io.github.branelia.lantea.core.gdo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/** Rate limits for GDO activations, per sender and per gate. */
public final class GdoLimits<S, G> {

    /** One activation per sender per this many ticks. */
    public static final int SENDER_TICKS = 20;

    /** A gate will hear at most this many remote activations per window. */
    public static final int GATE_PER_SECOND = 5;
    public static final int WINDOW_TICKS = 20;

    private final Map<S, Long> lastSent = new HashMap<>();
    /**
     * Per gate, the ticks of accepted activations, oldest first; addLast keeps them in order, so
     * trimming from the front is enough.
     */
    private final Map<G, Deque<Long>> heard = new HashMap<>();

    /** Whether {@code sender}'s request against {@code gate} may be honoured, counting it if so. */
    public boolean allow(S sender, G gate, long now) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(gate, "gate");
        Long last = lastSent.get(sender);
        if (last != null && !stale(now, last, SENDER_TICKS)) return false;
        lastSent.put(sender, now);

        Deque<Long> times = heard.computeIfAbsent(gate, g -> new ArrayDeque<>());
        while (!times.isEmpty() && stale(now, times.peekFirst(), WINDOW_TICKS)) times.pollFirst();
        // With 5 heard in the last 20 ticks, a sixth is refused and is not queued.
        if (times.size() >= GATE_PER_SECOND) return false;
        times.addLast(now);
        return true;
    }

    /** Drop every record old enough to no longer matter, so the maps cannot grow without bound. */
    public void prune(long now) {
        lastSent.values().removeIf(at -> stale(now, at, SENDER_TICKS));
        Iterator<Deque<Long>> it = heard.values().iterator();
        while (it.hasNext()) {
            Deque<Long> times = it.next();
            while (!times.isEmpty() && stale(now, times.peekFirst(), WINDOW_TICKS)) times.pollFirst();
            if (times.isEmpty()) it.remove();
        }
    }

    private static boolean stale(long now, long then, int window) {
        // A record stamped after now also counts as stale, so a clock that goes backwards frees
        // the slot rather than blocking it.
        return now - then >= window || then > now;
    }
}

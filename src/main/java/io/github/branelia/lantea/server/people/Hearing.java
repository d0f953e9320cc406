package io.github.branelia.lantea.server.people;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What travellers have been told, and when they were last greeted or remarked to.
 *
 * <p>Each traveller keeps the most recent lines; hearing a line again moves it to the newest end.
 * Nothing here is saved, so it does not survive a restart.
 */
public final class Hearing {

    /** How many lines are remembered per traveller. */
    private static final int REMEMBERED = 120;

    /** How many ticks pass before a traveller may be greeted again. */
    private static final long BETWEEN_GREETINGS = 400;

    /** How many ticks pass before a traveller may be remarked to again. */
    private static final long BETWEEN_REMARKS = 600;

    /**
     * All three maps are in memory, keyed by traveller UUID; nothing here removes an entry. Every
     * method locks on the class, so they share one lock.
     */
    private static final Map<UUID, Deque<String>> HEARD = new HashMap<>();

    private static final Map<UUID, Long> GREETED = new HashMap<>();

    private static final Map<UUID, Long> REMARKED = new HashMap<>();

    private Hearing() {}

    /**
     * Returns a copy, oldest line first, so callers can iterate it without holding the lock.
     */
    public static synchronized List<String> heard(UUID traveller) {
        Deque<String> lines = HEARD.get(traveller);
        return lines == null ? List.of() : new ArrayList<>(lines);
    }

    public static synchronized void hears(UUID traveller, String line) {
        Deque<String> lines = HEARD.computeIfAbsent(traveller, who -> new ArrayDeque<>());
        // Removing then re-adding moves a repeated line to the newest end. The removal scans at
        // most 120 lines.
        lines.remove(line);
        lines.addLast(line);
        // Trims from the oldest end.
        while (lines.size() > REMEMBERED) {
            lines.removeFirst();
        }
    }

    /**
     * May this traveller be greeted now?
     *
     * <p>Claims the greeting when it answers yes, so two things considering the same traveller in
     * the same tick cannot both find themselves entitled to it.
     */
    public static synchronized boolean mayGreet(UUID traveller, long gameTime) {
        return claim(GREETED, traveller, gameTime, BETWEEN_GREETINGS);
    }

    /** May this traveller be remarked to now? Claims it if so, like {@link #mayGreet}. */
    public static synchronized boolean mayRemark(UUID traveller, long gameTime) {
        return claim(REMARKED, traveller, gameTime, BETWEEN_REMARKS);
    }

    private static boolean claim(Map<UUID, Long> last, UUID traveller, long gameTime, long between) {
        Long before = last.get(traveller);
        // A traveller greeted at tick 1000 may be greeted again from tick 1400. A negative gap,
        // where the clock is behind the recorded time, always allows the claim.
        if (before != null && gameTime - before >= 0 && gameTime - before < between) {
            return false;
        }
        // Recorded at the moment of asking, whether or not the caller goes on to speak.
        last.put(traveller, gameTime);
        return true;
    }
}

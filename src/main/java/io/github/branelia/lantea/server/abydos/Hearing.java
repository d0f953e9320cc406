package io.github.branelia.lantea.server.abydos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the townsmen have heard of each traveller, and when they last greeted him or
 * remarked on him.
 */
public final class Hearing
{
    /** How many lines are remembered per traveller; the oldest are forgotten first. */
    private static final int REMEMBERED = 60;

    /** Ticks between two greetings to the same traveller. */
    private static final long BETWEEN_GREETINGS = 400;

    /** Ticks between two remarks to the same traveller. */
    private static final long BETWEEN_REMARKS = 600;

    /**
     * Kept only in memory and shared by every townsman, so all of it is lost when the server
     * stops.
     */
    private static final Map<UUID, Deque<String>> HEARD = new HashMap<>();

    private static final Map<UUID, Long> GREETED = new HashMap<>();
    private static final Map<UUID, Long> REMARKED = new HashMap<>();

    private Hearing()
    {
    }

    /** What a townsman has heard of this traveller, most recent last. */
    public static synchronized List<String> heard(UUID traveller)
    {
        Deque<String> lines = HEARD.get(traveller);
        // Hands out a copy, so the caller can keep and read it outside the lock without changing
        // what is remembered.
        return lines == null ? List.of() : new ArrayList<>(lines);
    }

    /**
     * Remembers a line, moving it to the most recent place if it was heard already.
     */
    public static synchronized void hears(UUID traveller, String line)
    {
        Deque<String> lines = HEARD.computeIfAbsent(traveller, who -> new ArrayDeque<>());

        // Removing the line first keeps each line once. Hearing a line again moves it to the
        // newest end, away from the oldest lines that are forgotten first.
        lines.remove(line);
        lines.addLast(line);

        while (lines.size() > REMEMBERED) lines.removeFirst();
    }

    /** Whether a townsman may greet this traveller now; if so, the greeting is recorded. */
    public static synchronized boolean mayGreet(UUID traveller, long now)
    {
        return claim(GREETED, traveller, now, BETWEEN_GREETINGS);
    }

    /** Whether a townsman may remark on this traveller now; if so, the remark is recorded. */
    public static synchronized boolean mayRemark(UUID traveller, long now)
    {
        return claim(REMARKED, traveller, now, BETWEEN_REMARKS);
    }

    /**
     * Records {@code now} and returns true unless the last claim lies less than {@code gap}
     * ticks in the past.
     */
    private static boolean claim(Map<UUID, Long> held, UUID traveller, long now, long gap)
    {
        Long then = held.get(traveller);
        // A claim that lies in the future (negative difference) does not block. A greeting at 1000
        // refuses again through 1399 and allows one at 1400.
        if (then != null && now - then >= 0 && now - then < gap) return false;

        // Only a granted claim is recorded, so refused attempts never push the next allowed time
        // further out.
        held.put(traveller, now);
        return true;
    }
}

package io.github.branelia.lantea.core.nox;

import io.github.branelia.lantea.core.people.Encounter;
import io.github.branelia.lantea.core.people.Part;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * What the grove's people say. Lines are translation keys; this only builds
 * the candidate pool and draws from it.
 */
public final class NoxTalk {

    /** Said when there is nothing to say. */
    static final String SILENCE = "";

    private static final String PREFIX = "lantea.nox.line.";

    /** How many lines each pool holds. */
    static final int COMMON = 6;
    static final int OWN = 3;
    static final int EVENING = 3;

    private NoxTalk() {}

    /** A line for this encounter, preferring one the player has not heard yet. */
    public static String line(Encounter encounter, Random rng, List<String> seen) {
        // Any one of these keeps the speaker silent, whatever the part of the day.
        if (encounter.firstMeeting() || encounter.asleep() || encounter.struck()) {
            return SILENCE;
        }
        if (encounter.part() == Part.NIGHT) {
            // Nothing is said at night.
            return SILENCE;
        }
        List<String> pool = new ArrayList<>();
        // Only NoxRole roles are expected; any other role type throws here.
        NoxRole role = (NoxRole) encounter.role();
        for (int i = 0; i < OWN; i++) {
            pool.add(PREFIX + role.id() + "." + i);
        }
        // At dusk the evening lines replace the common ones. By day children get only their own
        // three. Pools hold 9 for adults by day and 6 at dusk.
        if (encounter.part() == Part.DUSK) {
            for (int i = 0; i < EVENING; i++) {
                pool.add(PREFIX + "evening." + i);
            }
        } else if (!role.child()) {
            for (int i = 0; i < COMMON; i++) {
                pool.add(PREFIX + "common." + i);
            }
        }
        List<String> unheard = new ArrayList<>(pool);
        // Once every line has been heard, the full pool is drawn from again, so lines repeat
        // rather than fall silent.
        unheard.removeAll(seen);
        List<String> from = unheard.isEmpty() ? pool : unheard;
        // The pool always holds the role's own lines, so its size is never zero.
        return from.get(rng.nextInt(from.size()));
    }
}

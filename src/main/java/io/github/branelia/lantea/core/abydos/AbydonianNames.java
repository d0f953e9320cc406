/*
 * Builds pronounceable names from a seed. An opener, an optional middle syllable and an ending are
 * drawn from the male or female syllable lists, joined with vowel elision and capitalised. The
 * name is drawn again until it passes the length, forbidden-name, repetition and consonant-run
 * checks. The same seed and sex always give the same name, since every draw comes from one Random
 * seeded once.
 */
package io.github.branelia.lantea.core.abydos;

import java.util.Locale;
import java.util.Random;
import java.util.Set;

public final class AbydonianNames {

    /* Opener + ending, sometimes with a middle syllable between them for
       length. */
    private static final String[] MEN_OPEN = {"Ah", "Am", "Ba", "Bek", "Djo", "Ha", "Ib", "In", "Ka", "Kha", "Me",
            "Men", "Ne", "Neb", "Pa", "Pe", "Sa", "Se", "Sen", "Sha", "Ta", "Te", "Wa", "Ya", "Ke"};
    private static final String[] MEN_END = {"bu", "des", "djer", "fu", "hu", "kau", "kem", "khu", "mes", "mose",
            "nef", "nu", "ruf", "sef", "su", "tep", "tu", "ur", "wen", "hotep", "ka", "bes"};

    private static final String[] WOMEN_OPEN = {"A", "Ah", "Ba", "Hen", "I", "Ka", "Me", "Mer", "Ne", "Nef", "Nu",
            "Sa", "Se", "Sit", "Ta", "Te", "Ti", "Wa", "Ya", "Khe", "Re"};
    private static final String[] WOMEN_END = {"et", "it", "yt", "ut", "a", "ia", "net", "set", "tet", "iya",
            "hut", "mut", "ret", "sit", "khet"};

    private static final String[] MIDDLE = {"ba", "de", "he", "ka", "khe", "ma", "me", "mo", "na", "ne",
            "se", "ta", "te", "wa", "ri", "hu"};

    /* Names that must never come up. */
    private static final Set<String> NEVER = Set.of("ra", "set", "seth", "apophis", "anubis", "amun", "amon",
            "isis", "iset", "horus", "hathor", "osiris", "ptah", "thoth", "bastet", "sekhmet", "nut", "mut",
            "geb", "kasuf", "kasef", "skaara", "share", "nabeh", "tobay", "bolaa", "daniel", "sokar", "heru");

    private static final String VOWELS = "aeiouy";

    private AbydonianNames() {
    }

    /**
     * A rejected attempt keeps drawing from the same Random, so retries continue the seeded
     * sequence rather than restarting it.
     */
    public static String name(long seed, boolean female) {
        Random random = new Random(seed);
        String name;

        do {
            name = capitalised(compose(random, female));

        } while (!fits(name));

        return name;
    }

    private static String compose(Random random, boolean female) {
        String[] open = female ? WOMEN_OPEN : MEN_OPEN;
        String[] end = female ? WOMEN_END : MEN_END;

        // The draw order is fixed: opener, then the middle-syllable roll, then ending, and
        // changing it changes the name every seed yields. The roll keeps nextInt(5) values 0 and
        // 1, so two names in five get a middle.
        String name = open[random.nextInt(open.length)];

        /* Sometimes add a middle syllable for longer names. */
        if (random.nextInt(5) < 2)
            name = join(name, MIDDLE[random.nextInt(MIDDLE.length)]);

        return join(name, end[random.nextInt(end.length)]);
    }

    /**
     * When the head ends and the tail starts with a vowel, the head's last letter is dropped: Ka
     * plus ia gives Kia, and Ne plus et gives Net.
     */
    private static String join(String head, String tail) {
        if (vowel(head.charAt(head.length() - 1)) && vowel(tail.charAt(0)))
            head = head.substring(0, head.length() - 1);
        return head + tail;
    }

    /**
     * The name is tested in lower case, so capitalisation doesn't matter; it must be 4 to 9
     * letters long and must not be in NEVER.
     */
    static boolean fits(String name) {
        String lower = name.toLowerCase(Locale.ROOT);

        if (lower.length() < 4 || lower.length() > 9)
            return false;
        if (NEVER.contains(lower))
            return false;

        /* No doubled letters. */
        for (int i = 1; i < lower.length(); i++) {
            if (lower.charAt(i) == lower.charAt(i - 1))
                return false;
            /* No pair or triple of letters repeated right after itself. */
            if (i >= 3 && lower.regionMatches(i - 3, lower, i - 1, 2))
                return false;
            // With the pair test above, at i = 3 letters 0–1 are compared with 2–3, so Nenek
            // fails; at i = 5 letters 0–2 are compared with 3–5, so Tenten fails.
            if (i >= 5 && lower.regionMatches(i - 5, lower, i - 2, 3))
                return false;
        }

        /* Never more than two consonant sounds in a row; kh, sh and dj each
           count as one. */
        String sounds = lower.replace("kh", "K")
                .replace("sh", "S")
                .replace("dj", "J");

        // Counts the current run of non-vowels after the digraph replacement. For Nebkhu the
        // sounds are n e b K u, giving runs 1, 0, 1, 2, 0, so it passes. The uppercase K, S and J
        // are not in VOWELS, so each counts as one consonant, and y counts as a vowel.
        int together = 0;
        for (int i = 0; i < sounds.length(); i++) {
            together = vowel(sounds.charAt(i)) ? 0 : together + 1;

            if (together > 2)
                return false;
        }

        return true;
    }

    private static String capitalised(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static boolean vowel(char c) {
        return VOWELS.indexOf(c) >= 0;
    }
}

/*
 * Picks which localisation key an Abydonian speaks in a given Moment. The role sets the voice,
 * wanted turns the moment into a preferred topic, and topic replaces any topic that voice has no
 * lines for. line then steers toward keys missing from the heard list before repeating one. LINES
 * holds how many lines each voice has per topic, and keys are built from voice, topic and a
 * zero-based line index.
 */
package io.github.branelia.lantea.core.abydos;

import io.github.branelia.lantea.core.people.Gift;
import io.github.branelia.lantea.core.people.Part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class AbydonianTalk {

    /**
     * key() gives the lower-case name used inside line keys, so renaming a constant changes its
     * keys.
     */
    public enum Topic {
        FIRST, AGAIN, RING,
        MORNING, WORK, NOON, DUSK, NIGHT, MOONS,
        NAQUADAH, WRITING, WATER, SAND, MINE,
        WISDOM, PLAY, SLEEPY, HURT,
        THANKS, THANKS_FOOD, THANKS_FOOD_KEPT, THANKS_WATER,
        THANKS_CLOTH, THANKS_GOLD, REFUSE, FRIEND;

        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Voice {
        SAY, CHILD, KASUF;

        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The situation a line is chosen for; struck, asleep, given, holdsWriting, holdsNaquadah and
     * firstMeeting settle the topic outright, in that order.
     */
    public record Moment(AbydonianRole role, Part part,
                         boolean firstMeeting, boolean cameThroughRing,
                         boolean holdsNaquadah, boolean holdsWriting,
                         boolean skyAbove, boolean asleep,
                         boolean struck, Gift given, boolean friend) {
    }

    /* Number of lines per topic for each voice. */
    private static final Map<Voice, Map<Topic, Integer>> LINES = new EnumMap<>(Voice.class);

    static {
        // A topic missing from a voice's map has no lines in that voice; lines() reports 0 for it
        // and topic() steers away from it.
        Map<Topic, Integer> say = new EnumMap<>(Topic.class);
        say.put(Topic.FIRST, 10);
        say.put(Topic.AGAIN, 8);
        say.put(Topic.RING, 8);
        say.put(Topic.MORNING, 6);
        say.put(Topic.WORK, 8);
        say.put(Topic.NOON, 6);
        say.put(Topic.DUSK, 6);
        say.put(Topic.NIGHT, 5);
        say.put(Topic.MOONS, 8);
        say.put(Topic.NAQUADAH, 8);
        say.put(Topic.WRITING, 8);
        say.put(Topic.WATER, 7);
        say.put(Topic.SAND, 7);
        say.put(Topic.MINE, 7);
        say.put(Topic.WISDOM, 14);
        say.put(Topic.SLEEPY, 4);
        say.put(Topic.HURT, 8);
        say.put(Topic.THANKS, 6);
        say.put(Topic.THANKS_FOOD, 3);
        say.put(Topic.THANKS_FOOD_KEPT, 3);
        say.put(Topic.THANKS_WATER, 4);
        say.put(Topic.THANKS_CLOTH, 4);
        say.put(Topic.THANKS_GOLD, 4);
        say.put(Topic.REFUSE, 5);
        say.put(Topic.FRIEND, 6);
        LINES.put(Voice.SAY, say);

        Map<Topic, Integer> child = new EnumMap<>(Topic.class);
        child.put(Topic.FIRST, 6);
        child.put(Topic.AGAIN, 5);
        child.put(Topic.RING, 5);
        child.put(Topic.PLAY, 8);
        child.put(Topic.NAQUADAH, 3);
        child.put(Topic.WRITING, 3);
        child.put(Topic.MOONS, 4);
        child.put(Topic.NIGHT, 3);
        child.put(Topic.WISDOM, 6);
        child.put(Topic.SLEEPY, 3);
        child.put(Topic.HURT, 6);
        child.put(Topic.THANKS, 4);
        child.put(Topic.THANKS_FOOD, 5);
        child.put(Topic.REFUSE, 3);
        child.put(Topic.FRIEND, 4);
        LINES.put(Voice.CHILD, child);

        Map<Topic, Integer> kasuf = new EnumMap<>(Topic.class);
        kasuf.put(Topic.FIRST, 5);
        kasuf.put(Topic.AGAIN, 5);
        kasuf.put(Topic.RING, 4);
        kasuf.put(Topic.WORK, 3);
        kasuf.put(Topic.DUSK, 3);
        kasuf.put(Topic.MOONS, 3);
        kasuf.put(Topic.NIGHT, 2);
        kasuf.put(Topic.NAQUADAH, 4);
        kasuf.put(Topic.WRITING, 4);
        kasuf.put(Topic.WISDOM, 8);
        kasuf.put(Topic.SLEEPY, 2);
        kasuf.put(Topic.HURT, 5);
        kasuf.put(Topic.THANKS, 3);
        kasuf.put(Topic.THANKS_FOOD, 2);
        kasuf.put(Topic.THANKS_FOOD_KEPT, 2);
        kasuf.put(Topic.THANKS_WATER, 2);
        kasuf.put(Topic.THANKS_GOLD, 2);
        kasuf.put(Topic.REFUSE, 2);
        kasuf.put(Topic.FRIEND, 4);
        LINES.put(Voice.KASUF, kasuf);
    }

    /* Up to four tries to find a topic with a line not heard yet. */
    private static final int TRIES = 4;

    private AbydonianTalk() {
    }

    /**
     * KASUF is tested before the child flag; boys and girls get CHILD, and every other role gets
     * SAY.
     */
    public static Voice voice(AbydonianRole role) {
        return role == AbydonianRole.KASUF
                ? Voice.KASUF
                : role.child() ? Voice.CHILD : Voice.SAY;
    }

    /**
     * Returns 0, not null, for a topic the voice lacks.
     */
    public static int lines(Voice voice, Topic topic) {
        return LINES.get(voice).getOrDefault(topic, 0);
    }

    /**
     * Forms lantea.abydonian.<voice>.<topic>.<line>, so SAY, FIRST, 3 gives
     * lantea.abydonian.say.first.3.
     */
    public static String key(Voice voice, Topic topic, int line) {
        return prefix(voice, topic) + line;
    }

    /* Key prefix shared by all lines of one topic in one voice. */
    private static String prefix(Voice voice, Topic topic) {
        return "lantea.abydonian." + voice.key() + "." + topic.key() + ".";
    }

    /**
     * With the counts above this is 163 + 68 + 65 = 296 keys.
     */
    public static int total() {
        int total = 0;
        for (Map<Topic, Integer> topics : LINES.values())
            for (int count : topics.values()) total += count;
        return total;
    }

    public static String line(Moment moment, Random random, List<String> heard) {
        Voice voice = voice(moment.role());
        Topic topic = topic(moment, voice, random);

        // tries starts at 1, so with TRIES = 4 there are at most three redraws, and a called
        // moment keeps its first topic.
        for (int tries = 1; tries < TRIES; tries++) {
            if (called(moment) || !unheard(voice, topic, heard).isEmpty()) break;
            topic = topic(moment, voice, random);
        }

        List<String> fresh = unheard(voice, topic, heard);

        if (fresh.isEmpty() && !called(moment)) {
            /* If anything else is still to be learned, carry the player there
               instead of repeating a known line. */
            List<Topic> free = new ArrayList<>(List.of(Topic.WISDOM, Topic.AGAIN, Topic.PLAY, Topic.WATER, Topic.SAND, Topic.MINE));
            // Shuffling with the caller's Random keeps the choice among free topics reproducible
            // for a given seed; a topic the voice lacks, such as PLAY for SAY, yields no unheard
            // lines and is passed over.
            Collections.shuffle(free, random);
            for (Topic other : free) {
                if (!unheard(voice, other, heard).isEmpty()) {
                    topic = other;
                    fresh = unheard(voice, topic, heard);
                    break;
                }
            }
        }

        /* Prefer a line not heard yet. */
        if (!fresh.isEmpty()) return fresh.get(random.nextInt(fresh.size()));

        /* Otherwise repeat a heard line of this topic, or any of its lines. */
        for (String done : heard)
            if (done.startsWith(prefix(voice, topic))) return done;

        // Reached only when no heard key carries this topic's prefix; the line index is drawn from
        // 0 to lines - 1.
        return key(voice, topic, random.nextInt(lines(voice, topic)));
    }

    /**
     * These moments have a cause the speaker answers, and they skip both the topic redraws and the
     * free-topic detour.
     */
    private static boolean called(Moment moment) {
        return moment.struck() || moment.asleep() || moment.given() != null
                || moment.firstMeeting() || moment.holdsWriting() || moment.holdsNaquadah();
    }

    /**
     * Returns this topic's keys, in index order, that are not in heard; the list is empty when the
     * voice has no lines for the topic.
     */
    private static List<String> unheard(Voice voice, Topic topic, List<String> heard) {
        List<String> fresh = new ArrayList<>();

        for (int line = 0; line < lines(voice, topic); line++) {
            String key = key(voice, topic, line);
            if (!heard.contains(key)) fresh.add(key);
        }

        return fresh;
    }

    /**
     * Falls back when the wanted topic has no lines in this voice: a non-spoiled gift gets plain
     * THANKS, otherwise WISDOM, or AGAIN if WISDOM is empty. For example, the kasuf at SHADE wants
     * NOON, has none, and says WISDOM, while a child given CLOTH gets THANKS.
     */
    static Topic topic(Moment moment, Voice voice, Random random) {
        Topic wanted = wanted(moment, voice, random);

        if (lines(voice, wanted) > 0) return wanted;
        return moment.given() != null && moment.given() != Gift.SPOILED
                ? Topic.THANKS : (lines(voice, Topic.WISDOM) > 0 ? Topic.WISDOM : Topic.AGAIN);
    }

    /**
     * Checks run in a fixed priority: struck, asleep, gift, writing, naquadah, first meeting.
     * Random draws begin only after these, so a forced moment consumes no random numbers here.
     */
    private static Topic wanted(Moment moment, Voice voice, Random random) {
        if (moment.struck()) return Topic.HURT;
        if (moment.asleep()) return Topic.SLEEPY;
        if (moment.given() != null) return thanks(moment.given());

        if (moment.holdsWriting()) return Topic.WRITING;
        if (moment.holdsNaquadah()) return Topic.NAQUADAH;

        if (moment.firstMeeting())
            return moment.cameThroughRing() ? Topic.RING : Topic.FIRST;

        if (moment.cameThroughRing() && random.nextInt(4) == 0) return Topic.RING;
        if (moment.friend() && random.nextInt(4) == 0) return Topic.FRIEND;

        // One roll in 0–99 splits the rest: below 35 the day part, 35–54 the speaker's life. After
        // that a child gets PLAY for 55–79, WISDOM for 80–91 and AGAIN for 92–99, while others get
        // WISDOM for 55–79 and AGAIN for 80–99.
        int roll = random.nextInt(100);

        /* About a third of all talk is about the part of the day. */
        if (roll < 35) return ofThePart(moment, voice, random);
        if (roll < 55) return ofTheirLife(moment.role(), random);

        if (voice == Voice.CHILD)
            return roll < 80 ? Topic.PLAY : roll < 92 ? Topic.WISDOM : Topic.AGAIN;

        return roll < 80 ? Topic.WISDOM : Topic.AGAIN;
    }

    /**
     * SPOILED and any other gift not listed here map to REFUSE.
     */
    private static Topic thanks(Gift gift) {
        return switch (gift) {
            case FOOD -> Topic.THANKS_FOOD;
            case FOOD_KEPT -> Topic.THANKS_FOOD_KEPT;
            case WATER -> Topic.THANKS_WATER;
            case CLOTH -> Topic.THANKS_CLOTH;
            case GOLD -> Topic.THANKS_GOLD;
            default -> Topic.REFUSE;
        };
    }

    /**
     * During WORK children talk of PLAY instead; any part not listed gives MOONS two times in
     * three when the sky is above, and NIGHT otherwise.
     */
    private static Topic ofThePart(Moment moment, Voice voice, Random random) {
        return switch (moment.part()) {
            case DAWN -> Topic.MORNING;
            case WORK -> voice == Voice.CHILD ? Topic.PLAY : Topic.WORK;
            case SHADE -> Topic.NOON;
            case DUSK -> Topic.DUSK;
            default -> moment.skyAbove() && random.nextInt(3) > 0
                    ? Topic.MOONS : Topic.NIGHT;
        };
    }

    /**
     * Miners and water carriers talk of their trade two times in three and of SAND otherwise;
     * everyone else picks WATER, SAND or MINE evenly.
     */
    private static Topic ofTheirLife(AbydonianRole role, Random random) {
        return switch (role) {
            case MINER -> random.nextInt(3) > 0 ? Topic.MINE : Topic.SAND;
            case WATER_CARRIER -> random.nextInt(3) > 0 ? Topic.WATER : Topic.SAND;
            default -> new Topic[]{Topic.WATER, Topic.SAND, Topic.MINE}[random.nextInt(3)];
        };
    }
}

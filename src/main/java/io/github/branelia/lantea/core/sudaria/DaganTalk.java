package io.github.branelia.lantea.core.sudaria;

import io.github.branelia.lantea.core.people.Gift;
import io.github.branelia.lantea.core.people.Part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * What the dagan say, by what they are.
 *
 * <p>Adults share one voice, children another, and each named character has
 * a voice of her own; a topic a voice has no lines for falls back to the
 * common adult voice.
 */
public final class DaganTalk {

    /** The topics. Their keys are the lower-case names. */
    public enum Topic {
        /**
         * Each constant's name becomes a segment of its line keys, so renaming one changes its
         * keys.
         */
        FIRST, AGAIN, GATE,
        MORNING, WORK, NOON, DUSK, NIGHT,
        WRAITH, CASTLE, TRADE, WISDOM, HOME, PLAY, SLEEPY, HURT, THANKS, THANKS_FOOD, THANKS_CLOTH, FRIEND, OWN, HIDING,

        FOOD, FAMILY, GOSSIP, ASK;

        String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** The voices: adults, children, and one for each named character. */
    public enum Voice {
        /**
         * Like topics, a voice's name is a key segment.
         */
        SAY, CHILD, ALLINA, LIRRA, SANNA;

        String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** How many lines each voice holds for each topic. */
    private static final java.util.Map<Voice, java.util.Map<Topic, Integer>> LINES = new java.util.EnumMap<>(Voice.class);

    /* Common greetings heard before a first meeting is treated as a later one. */
    static final int GREETINGS = 2;

    /* How many topic draws are made before falling back to small talk. */
    private static final int TRIES = 5;

    static {
        // The adult voice has no PLAY, OWN or ASK lines, so those topics give it nothing to say.
        java.util.Map<Topic, Integer> say = new java.util.EnumMap<>(Topic.class);
        say.put(Topic.FIRST, 6);
        say.put(Topic.AGAIN, 4);
        say.put(Topic.GATE, 3);
        say.put(Topic.MORNING, 3);
        say.put(Topic.WORK, 8);
        say.put(Topic.NOON, 2);
        say.put(Topic.DUSK, 3);
        say.put(Topic.NIGHT, 2);
        say.put(Topic.WRAITH, 8);
        say.put(Topic.CASTLE, 8);
        say.put(Topic.TRADE, 4);
        say.put(Topic.WISDOM, 5);
        say.put(Topic.HOME, 4);
        say.put(Topic.FOOD, 4);
        say.put(Topic.FAMILY, 4);
        say.put(Topic.GOSSIP, 6);
        say.put(Topic.SLEEPY, 2);
        say.put(Topic.HURT, 3);
        say.put(Topic.THANKS, 2);
        say.put(Topic.THANKS_FOOD, 2);
        say.put(Topic.THANKS_CLOTH, 2);
        say.put(Topic.FRIEND, 3);
        say.put(Topic.HIDING, 6);
        LINES.put(Voice.SAY, say);

        java.util.Map<Topic, Integer> child = new java.util.EnumMap<>(Topic.class);
        child.put(Topic.FIRST, 2);
        child.put(Topic.AGAIN, 1);
        child.put(Topic.PLAY, 7);
        child.put(Topic.ASK, 5);
        child.put(Topic.CASTLE, 2);
        child.put(Topic.WRAITH, 2);
        child.put(Topic.NIGHT, 1);
        child.put(Topic.SLEEPY, 1);
        child.put(Topic.HURT, 1);
        child.put(Topic.THANKS, 1);
        child.put(Topic.HIDING, 2);
        LINES.put(Voice.CHILD, child);

        // Named voices hold only FIRST and OWN, so every other topic speaks through the adult
        // voice.
        LINES.put(Voice.ALLINA, new java.util.EnumMap<>(java.util.Map.of(Topic.FIRST, 2, Topic.OWN, 10)));
        LINES.put(Voice.LIRRA, new java.util.EnumMap<>(java.util.Map.of(Topic.FIRST, 1, Topic.OWN, 5)));
        LINES.put(Voice.SANNA, new java.util.EnumMap<>(java.util.Map.of(Topic.FIRST, 1, Topic.OWN, 5)));
    }

    /**
     * The topics a dagan may turn to when it has run out of lines for the one
     * it wanted.
     */
    public static final List<Topic> SMALL_TALK =
            List.of(Topic.AGAIN, Topic.MORNING, Topic.WORK, Topic.NOON,
                    Topic.DUSK, Topic.NIGHT, Topic.WRAITH, Topic.CASTLE,
                    Topic.TRADE, Topic.WISDOM, Topic.HOME, Topic.PLAY, Topic.OWN,
                    Topic.FOOD, Topic.FAMILY, Topic.GOSSIP, Topic.ASK);

    private DaganTalk() {}

    public static Voice voice(DaganRole role) {
        return switch (role) {
            case ALLINA -> Voice.ALLINA;
            case LIRRA -> Voice.LIRRA;
            case SANNA -> Voice.SANNA;
            // Unnamed roles pick their voice by child() alone, so OLD_MAN and OLD_WOMAN speak as
            // adults.
            default -> role.child() ? Voice.CHILD : Voice.SAY;
        };
    }

    /** Whether the voice belongs to a named character. */
    static boolean named(Voice voice) {
        return voice == Voice.ALLINA || voice == Voice.LIRRA || voice == Voice.SANNA;
    }

    /** How many lines a voice holds for a topic — zero when it has none of its own. */
    public static int lines(Voice voice, Topic topic) {
        // Every voice has an entry filled in the static block; a new voice without one fails here
        // with a null map.
        return LINES.get(voice).getOrDefault(topic, 0);
    }

    /** The key for one of a topic's lines. */
    public static String key(Voice voice, Topic topic, int line) {
        // Lines are numbered from 0, so key(SAY, WORK, 3) gives "lantea.daganian.say.work.3".
        return prefix(voice, topic) + line;
    }

    private static String prefix(Voice voice, Topic topic) {
        // The trailing dot keeps prefixes apart: "say.thanks." does not match "say.thanks_food.0".
        return "lantea.daganian." + voice.key() + "." + topic.key() + ".";
    }

    /* The number of lines across all voices and topics. */
    public static int total() {
        // With the table above this gives 94 adult + 25 child + 24 named = 143.
        int total = 0;
        for (java.util.Map<Topic, Integer> topics : LINES.values())
            for (int lines : topics.values()) total += lines;
        return total;
    }

    /**
     * The voice that answers for a topic: its own when it has lines for it, the
     * common adult voice otherwise.
     */
    static Voice speaking(Voice own, Topic topic) {
        return lines(own, topic) > 0 ? own : Voice.SAY;
    }

    /**
     * The key of the line this dagan speaks: an unheard line of the topic it
     * wants, else an unheard line of some small talk, else a line already heard.
     */
    public static String line(Moment moment, Random random, List<String> heard) {
        Voice own = voice(moment.role());
        /* After enough common greetings, an unnamed dagan no longer greets as
         * at a first meeting. */
        if (moment.firstMeeting() && !named(own) && greeted(heard) >= GREETINGS) {
            // Moment is a record, so it is rebuilt with every field but firstMeeting, and hiding
            // must be carried over. Dropping firstMeeting lets called() turn false, which allows
            // small talk.
            moment = new Moment(moment.role(), moment.part(), false, moment.cameLately(), moment.asleep(),
                    moment.struck(), moment.given(), moment.friend(), moment.hiding());
        }
        Topic topic = topic(moment, own, random);
        // Makes at most TRIES draws in all, redrawing only while the moment is not called and the
        // drawn topic has nothing unheard.
        for (int tries = 1; tries < TRIES && !called(moment)
                && unheard(speaking(own, topic), topic, heard).isEmpty(); tries++)
            topic = topic(moment, own, random);
        Voice voice = speaking(own, topic);
        List<String> fresh = unheard(voice, topic, heard);

        if (fresh.isEmpty() && !called(moment)) {
            /* Nothing new on the wanted topic, so turn to the first small talk
             * topic that still has an unheard line. */
            List<Topic> free = new ArrayList<>(SMALL_TALK);
            // Shuffles with the given Random, so a seeded Random repeats the same choice.
            Collections.shuffle(free, random);
            for (Topic other : free) {
                Voice in = speaking(own, other);
                if (lines(in, other) > 0 && !unheard(in, other, heard).isEmpty()) {
                    topic = other;
                    voice = in;
                    fresh = unheard(in, other, heard);
                    break;
                }
            }
        }

        // Picks uniformly among the unheard lines.
        if (!fresh.isEmpty()) return fresh.get(random.nextInt(fresh.size()));
        /* Everything has been heard: repeat the earliest heard line of the
         * topic, or any of its lines. */
        for (String old : heard)
            if (old.startsWith(prefix(voice, topic))) return old;
        // The count is always positive here: topic() only returns topics its speaking voice has
        // lines for, and small talk only switches to such topics. nextInt(0) would throw.
        return key(voice, topic, random.nextInt(lines(voice, topic)));
    }

    /**
     * How many common adult or child greetings are among the heard lines.
     */
    private static int greeted(List<String> heard) {
        int greetings = 0;
        for (String key : heard)
            if (key.startsWith(prefix(Voice.SAY, Topic.FIRST)) || key.startsWith(prefix(Voice.CHILD, Topic.FIRST)))
                greetings++;
        return greetings;
    }

    /**
     * Whether the moment calls for its own topic, so it must not be turned
     * to small talk.
     */
    private static boolean called(Moment moment) {
        // Hiding, friendship and coming lately are not called, so those topics may be redrawn or
        // swapped for small talk.
        return moment.struck() || moment.asleep() || moment.given() != null || moment.firstMeeting();
    }

    private static List<String> unheard(Voice voice, Topic topic, List<String> heard) {
        List<String> fresh = new ArrayList<>();
        for (int line = 0; line < lines(voice, topic); line++) {
            String key = key(voice, topic, line);
            if (!heard.contains(key)) fresh.add(key);
        }
        return fresh;
    }

    /** The topic this dagan speaks on, falling back when no voice has lines for the wanted one. */
    static Topic topic(Moment moment, Voice own, Random random) {
        Topic wanted = wanted(moment, own, random);
        // Fallbacks all have lines in their speaking voice: THANKS (adult 2, child 1), PLAY for
        // children (7) and WISDOM through the adult voice (5). line() relies on this.
        if (lines(speaking(own, wanted), wanted) > 0) return wanted;
        if (moment.given() != null) return Topic.THANKS;
        return own == Voice.CHILD ? Topic.PLAY : Topic.WISDOM;
    }

    private static Topic wanted(Moment moment, Voice own, Random random) {
        boolean child = own == Voice.CHILD;
        boolean special = named(own);

        /* What befalls them comes before anything else. */
        if (moment.struck()) return Topic.HURT;
        if (moment.hiding()) return Topic.HIDING;
        if (moment.asleep()) return Topic.SLEEPY;
        if (moment.given() != null) return thanks(moment.given());
        // Named characters and children always greet with FIRST; unnamed adults who came lately
        // get GATE one time in three.
        if (moment.firstMeeting()) return special || child ? Topic.FIRST
                : moment.cameLately() && random.nextInt(3) == 0 ? Topic.GATE : Topic.FIRST;

        // At later meetings, late-comers hear GATE one time in five, and adult friends hear FRIEND
        // one time in four.
        if (moment.cameLately() && random.nextInt(5) == 0) return Topic.GATE;
        if (moment.friend() && !child && random.nextInt(4) == 0) return Topic.FRIEND;

        /* Named characters often speak of their own matters; otherwise a roll
         * picks the part of the day, play for children, or small talk. */
        if (special && random.nextInt(100) < 40) return Topic.OWN;
        // Adults split the roll as 0–24 part of day, 25–71 one of eight life topics, 72–91 WISDOM
        // and 92–99 AGAIN. Children split it as 0–24 part of day, 25–54 PLAY, 55–74 ASK, 75–84
        // CASTLE, 85–92 WRAITH and 93–99 AGAIN.
        int roll = random.nextInt(100);
        if (roll < 25) return ofThePart(moment.part(), child);
        if (child) {
            return roll < 55 ? Topic.PLAY
                    : roll < 75 ? Topic.ASK
                    : roll < 85 ? Topic.CASTLE
                    : roll < 93 ? Topic.WRAITH
                    : Topic.AGAIN;
        }
        if (roll < 72) {
            Topic[] life = {Topic.WRAITH, Topic.CASTLE, Topic.TRADE, Topic.HOME,
                    Topic.FOOD, Topic.FAMILY, Topic.GOSSIP, Topic.WORK};
            return life[random.nextInt(life.length)];
        }
        return roll < 92 ? Topic.WISDOM : Topic.AGAIN;
    }

    private static Topic thanks(Gift gift) {
        return switch (gift) {
            case FOOD, FOOD_KEPT -> Topic.THANKS_FOOD;
            case CLOTH -> Topic.THANKS_CLOTH;
            // Spoiled food earns wisdom rather than thanks.
            case SPOILED -> Topic.WISDOM;
            default -> Topic.THANKS;
        };
    }

    /**
     * The topic that suits the part of the day.
     *
     * <p>Children play through the day and speak of the Castle at dusk.
     */
    private static Topic ofThePart(Part part, boolean child) {
        return switch (part) {
            case DAWN -> child ? Topic.PLAY : Topic.MORNING;
            case WORK -> child ? Topic.PLAY : Topic.WORK;
            case SHADE -> child ? Topic.PLAY : Topic.NOON;
            case DUSK -> child ? Topic.CASTLE : Topic.DUSK;
            // Any other part falls to NIGHT, for children too.
            default -> Topic.NIGHT;
        };
    }

    /**
     * What is going on when a dagan speaks.
     *
     * @param firstMeeting whether this is a first meeting
     * @param cameLately   whether the listener came lately
     */
    public record Moment(DaganRole role, Part part, boolean firstMeeting, boolean cameLately,
                         boolean asleep, boolean struck, Gift given, boolean friend, boolean hiding) {

        /** A moment in which the dagan is not hiding. */
        public Moment(DaganRole role, Part part, boolean firstMeeting, boolean cameLately,
                      boolean asleep, boolean struck, Gift given, boolean friend) {
            // The eight-argument form always sets hiding to false.
            this(role, part, firstMeeting, cameLately, asleep, struck, given, friend, false);
        }
    }
}

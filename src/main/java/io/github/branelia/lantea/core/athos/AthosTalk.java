package io.github.branelia.lantea.core.athos;

import io.github.branelia.lantea.core.people.Gift;
import io.github.branelia.lantea.core.people.Part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * What the Athosians have to say. Every line is a translation key; this
 * class only chooses which one fits, avoiding lines the wraith has heard
 * recently.
 */
public final class AthosTalk {

    /** Who is speaking, as far as the language is concerned. */
    public enum Voice {
        SAY, CHILD, CHARIN;

        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** What the Athosians talk about. */
    public enum Topic {
        FIRST, AGAIN, GATE,
        MORNING, WORK, NOON, DUSK, NIGHT,
        WRAITH, ANCESTORS, LAKE, TRADE, WISDOM, HOME,
        PLAY, SLEEPY, HURT, THANKS, THANKS_FOOD, THANKS_CLOTH, FRIEND,
        OWN, HIDING, FOOD, FOREST, FAMILY, GOSSIP, SONGS, ASK;

        String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /** How many lines each voice has for each topic. */
    private static final Map<Voice, Map<Topic, Integer>> LINES =
            new EnumMap<>(Voice.class);

    /**
     * How many remembered greetings a wraith tolerates; after this many, a
     * first meeting is treated as an ordinary one.
     */
    static final int GREETINGS = 2;

    /** How many times a topic is rolled before settling. */
    private static final int TRIES = 5;

    static {
        Map<Topic, Integer> say = new EnumMap<>(Topic.class);
        say.put(Topic.FIRST, 7);
        say.put(Topic.AGAIN, 4);
        say.put(Topic.GATE, 3);
        say.put(Topic.MORNING, 3);
        say.put(Topic.WORK, 10);
        say.put(Topic.NOON, 2);
        say.put(Topic.DUSK, 3);
        say.put(Topic.NIGHT, 2);
        say.put(Topic.WRAITH, 10);
        say.put(Topic.ANCESTORS, 8);
        say.put(Topic.LAKE, 5);
        say.put(Topic.TRADE, 4);
        say.put(Topic.WISDOM, 6);
        say.put(Topic.HOME, 4);
        say.put(Topic.SLEEPY, 2);
        say.put(Topic.HURT, 3);
        say.put(Topic.THANKS, 2);
        say.put(Topic.THANKS_FOOD, 2);
        say.put(Topic.THANKS_CLOTH, 2);
        say.put(Topic.FRIEND, 3);
        say.put(Topic.HIDING, 8);
        say.put(Topic.FOOD, 6);
        say.put(Topic.FOREST, 6);
        say.put(Topic.FAMILY, 6);
        say.put(Topic.GOSSIP, 6);
        say.put(Topic.SONGS, 5);
        LINES.put(Voice.SAY, say);

        Map<Topic, Integer> child = new EnumMap<>(Topic.class);
        child.put(Topic.FIRST, 2);
        child.put(Topic.AGAIN, 1);
        child.put(Topic.PLAY, 9);
        child.put(Topic.ASK, 5);
        child.put(Topic.GATE, 1);
        child.put(Topic.WRAITH, 2);
        child.put(Topic.ANCESTORS, 2);
        child.put(Topic.NIGHT, 1);
        child.put(Topic.SLEEPY, 1);
        child.put(Topic.HURT, 1);
        child.put(Topic.THANKS, 1);
        child.put(Topic.HIDING, 3);
        LINES.put(Voice.CHILD, child);

        // Charin has lines on only these three topics. Every other topic reaches her through the
        // say voice via speaking().
        LINES.put(Voice.CHARIN, new EnumMap<>(Map.of(
                Topic.FIRST, 2, Topic.OWN, 10, Topic.HIDING, 2)));
    }

    /** What wraiths fall back on when everything else has been heard. */
    public static final List<Topic> SMALL_TALK = List.of(
            Topic.AGAIN, Topic.MORNING, Topic.WORK, Topic.NOON, Topic.DUSK,
            Topic.NIGHT, Topic.WRAITH, Topic.ANCESTORS, Topic.LAKE, Topic.TRADE,
            Topic.WISDOM, Topic.HOME, Topic.PLAY, Topic.OWN, Topic.FOOD,
            Topic.FOREST, Topic.FAMILY, Topic.GOSSIP, Topic.SONGS, Topic.ASK);

    private AthosTalk() {
    }

    /** The voice a wraith of this kind speaks with. */
    public static Voice voice(AthosRole role) {
        if (role == AthosRole.CHARIN) {
            return Voice.CHARIN;
        }
        return role.child() ? Voice.CHILD : Voice.SAY;
    }

    public static int lines(Voice voice, Topic topic) {
        // Every voice has a map, so get() never returns null here. A topic missing from that map
        // has no lines.
        return LINES.get(voice).getOrDefault(topic, 0);
    }

    /** The translation key of one line. */
    public static String key(Voice voice, Topic topic, int line) {
        // Lines are numbered from 0, so a topic with 7 lines has keys ending .0 to .6, for example
        // lantea.athosian.say.first.6.
        return prefix(voice, topic) + line;
    }

    private static String prefix(Voice voice, Topic topic) {
        // The trailing dot stops the prefix for thanks from also matching thanks_food or
        // thanks_cloth keys.
        return "lantea.athosian." + voice.key() + "." + topic.key() + ".";
    }

    /**
     * With the tables above this is 122 for say, 29 for child and 14 for charin, 165 in all.
     */
    public static int total() {
        int total = 0;
        for (Map<Topic, Integer> topics : LINES.values()) {
            for (int count : topics.values()) {
                total += count;
            }
        }
        return total;
    }

    /**
     * The wraith's own voice for a topic, or the common {@code say} voice
     * where it has no lines of its own for it.
     */
    static Voice speaking(Voice own, Topic topic) {
        // The say voice is not checked. If it has no lines either, lines() for the result is still
        // 0.
        return lines(own, topic) > 0 ? own : Voice.SAY;
    }

    /**
     * Picks something to say, preferring lines not in {@code heard}; heard
     * lines are only repeated when nothing new is left.
     */
    public static String line(Moment moment, Random random, List<String> heard) {
        Voice own = voice(moment.role());

        // Once enough greetings have been heard, a first meeting counts as an
        // ordinary moment. Charin is exempt.
        if (moment.firstMeeting() && own != Voice.CHARIN && greeted(heard) >= GREETINGS) {
            // Only firstMeeting changes; every other field is carried over.
            moment = new Moment(moment.role(), moment.part(), false, moment.cameLately(),
                    moment.asleep(), moment.struck(), moment.given(), moment.friend(),
                    moment.hiding());
        }

        // Re-roll the topic a few times while everything on it has been heard,
        // unless the moment calls for a particular answer.
        Topic topic = topic(moment, own, random);
        // The first roll happens above, so there are at most TRIES (5) rolls in all. A called
        // moment keeps its first topic even when every line on it has been heard.
        for (int i = 1; i < TRIES && !called(moment) && unheard(speaking(own, topic), topic, heard).isEmpty(); i++) {
            topic = topic(moment, own, random);
        }
        Voice voice = speaking(own, topic);

        // Nothing new on the topic, so the wraith falls back on small talk.
        List<String> fresh = unheard(voice, topic, heard);
        // A called moment never drops to small talk, so a blow or a gift is answered on its own
        // topic, repeating a line if need be.
        if (fresh.isEmpty() && !called(moment)) {
            List<Topic> free = new ArrayList<>(SMALL_TALK);
            Collections.shuffle(free, random);
            for (Topic idle : free) {
                Voice idleVoice = speaking(own, idle);
                if (lines(idleVoice, idle) > 0 && !unheard(idleVoice, idle, heard).isEmpty()) {
                    topic = idle;
                    voice = idleVoice;
                    fresh = unheard(voice, topic, heard);
                    break;
                }
            }
        }
        if (!fresh.isEmpty()) {
            // Each unheard line is equally likely.
            return fresh.get(random.nextInt(fresh.size()));
        }

        // Everything has been heard, so repeat a line already said on this
        // topic rather than a different one each time.
        for (String old : heard) {
            if (old.startsWith(prefix(voice, topic))) {
                return old;
            }
        }
        return key(voice, topic, random.nextInt(lines(voice, topic)));
    }

    /** How many of the remembered lines are greetings. */
    private static int greeted(List<String> heard) {
        int met = 0;
        for (String line : heard) {
            // Only say and child greetings count, so Charin's greetings never add toward
            // GREETINGS.
            if (line.startsWith(prefix(Voice.SAY, Topic.FIRST))
                    || line.startsWith(prefix(Voice.CHILD, Topic.FIRST))) {
                met++;
            }
        }
        return met;
    }

    /**
     * Whether the moment calls for an answer regardless of what has been
     * heard lately: a blow, waking, a gift or a first meeting.
     */
    private static boolean called(Moment moment) {
        // Hiding is not here, although wanted() puts it second. A hiding wraith may still re-roll
        // and fall back on small talk.
        return moment.struck() || moment.asleep() || moment.given() != null
                || moment.firstMeeting();
    }

    private static List<String> unheard(Voice voice, Topic topic, List<String> heard) {
        List<String> fresh = new ArrayList<>();
        for (int line = 0; line < lines(voice, topic); line++) {
            String key = key(voice, topic, line);
            if (!heard.contains(key)) {
                fresh.add(key);
            }
        }
        return fresh;
    }

    /**
     * The topic for a moment, before any of its lines is chosen; falls back
     * when the wanted topic has no lines.
     */
    static Topic topic(Moment moment, Voice own, Random random) {
        Topic wanted = wanted(moment, own, random);
        // The check uses the voice that would actually speak, so a topic Charin has no lines for
        // still counts when say has some.
        if (lines(speaking(own, wanted), wanted) > 0) {
            return wanted;
        }
        // Each fallback has lines for the voice that will speak it: THANKS for say and child, PLAY
        // for child, and WISDOM through say.
        if (moment.given() != null) {
            return Topic.THANKS;
        }
        return own == Voice.CHILD ? Topic.PLAY : Topic.WISDOM;
    }

    private static Topic wanted(Moment moment, Voice own, Random random) {
        boolean child = own == Voice.CHILD;
        boolean special = own == Voice.CHARIN;

        // The order sets precedence: a blow outranks hiding, then sleep, then a gift, then a first
        // meeting.
        if (moment.struck()) return Topic.HURT;
        if (moment.hiding()) return Topic.HIDING;
        if (moment.asleep()) return Topic.SLEEPY;
        if (moment.given() != null) return thanks(moment.given());

        if (moment.firstMeeting()) {
            // Charin and children always greet plainly.
            if (special || child) {
                return Topic.FIRST;
            }
            // An adult who came lately greets with GATE one time in three.
            return moment.cameLately() && random.nextInt(3) == 0 ? Topic.GATE : Topic.FIRST;
        }

        // After the first meeting, GATE comes 1 time in 5 for a late arrival, then FRIEND 1 time
        // in 4 for adult friends.
        if (moment.cameLately() && random.nextInt(5) == 0) return Topic.GATE;
        if (moment.friend() && !child && random.nextInt(4) == 0) return Topic.FRIEND;

        // Charin often talks about her own nature.
        if (special && random.nextInt(100) < 40) return Topic.OWN;

        // Values 0 to 24 (25%) give the topic for the part of the day. For a child, PLAY takes 25
        // to 54, ASK 55 to 74, ANCESTORS 75 to 84, WRAITH 85 to 92 and AGAIN 93 to 99.
        int roll = random.nextInt(100);
        if (roll < 25) return ofThePart(moment.part(), child);

        if (child) {
            return roll < 55 ? Topic.PLAY : roll < 75 ? Topic.ASK
                    : roll < 85 ? Topic.ANCESTORS : roll < 93 ? Topic.WRAITH : Topic.AGAIN;
        }
        // Adults, and Charin past the OWN roll, get one of eleven life topics evenly at 25 to 71
        // (47%), WISDOM at 72 to 91 (20%) and AGAIN at 92 to 99 (8%).
        if (roll < 72) {
            Topic[] life = { Topic.WRAITH, Topic.ANCESTORS, Topic.LAKE, Topic.TRADE,
                    Topic.HOME, Topic.FOOD, Topic.FOREST, Topic.FAMILY,
                    Topic.GOSSIP, Topic.SONGS, Topic.WORK };
            return life[random.nextInt(life.length)];
        }
        return roll < 92 ? Topic.WISDOM : Topic.AGAIN;
    }

    private static Topic thanks(Gift gift) {
        return switch (gift) {
            case FOOD, FOOD_KEPT -> Topic.THANKS_FOOD;
            case CLOTH -> Topic.THANKS_CLOTH;
            // A spoiled gift gets a wisdom line instead of thanks.
            case SPOILED -> Topic.WISDOM;
            default -> Topic.THANKS;
        };
    }

    private static Topic ofThePart(Part part, boolean child) {
        return switch (part) {
            case DAWN -> child ? Topic.PLAY : Topic.MORNING;
            case WORK -> child ? Topic.PLAY : Topic.WORK;
            case SHADE -> child ? Topic.PLAY : Topic.NOON;
            case DUSK -> child ? Topic.ANCESTORS : Topic.DUSK;
            // Any other part gives NIGHT, for children as well.
            default -> Topic.NIGHT;
        };
    }

    /**
     * The moment that set a wraith talking: who is speaking, when, and what
     * just happened to them.
     */
    public record Moment(AthosRole role, Part part, boolean firstMeeting,
                         boolean cameLately, boolean asleep, boolean struck,
                         Gift given, boolean friend, boolean hiding) {

        /** A moment in which the wraith is not hiding. */
        public Moment(AthosRole role, Part part, boolean firstMeeting,
              boolean cameLately, boolean asleep, boolean struck,
              Gift given, boolean friend) {
            this(role, part, firstMeeting, cameLately, asleep, struck, given, friend, false);
        }
    }
}

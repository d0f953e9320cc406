package io.github.branelia.lantea.core.pxy887;

import io.github.branelia.lantea.core.people.Gift;
import io.github.branelia.lantea.core.people.Part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * What the Salish say to the player.
 *
 * Every voice has a number of lines per topic in {@link #LINES}; each line is a
 * translation key built by {@link #key} from the voice, the topic and its index.
 * A Salish who trades speaks from their trade, a child plays, and anyone else
 * speaks the shared language. Once a topic is spent, {@link #SMALL_TALK} is
 * tried instead.
 */
public final class SalishTalk {

    /** What is in the air. */
    public enum Topic {
        // Meeting.
        FIRST, AGAIN, GATE,
        // The day.
        MORNING, WORK, NOON, DUSK, NIGHT,
        // Spirits and trinium.
        SPIRITS, TRINIUM_DUG, TRINIUM_RIVER,
        // The country.
        RIVER, FOREST, WISDOM, HOME, PLAY,
        // What happened to them.
        SLEEPY, HURT,
        // What was given.
        THANKS, THANKS_FOOD, THANKS_CLOTH, REFUSE,
        // What passes between them.
        FRIEND,
        // One soul's own -- their trade.
        OWN;

        /**
         * Locale.ROOT keeps the key the same under any default locale, since a locale with other
         * case rules could otherwise change its letters.
         */
        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Who is speaking. One voice per trade; a child has its own; anyone else speaks the shared language. */
    public enum Voice {
        /**
         * Each constant's lowercase name is part of every translation key in its voice, so
         * renaming a constant renames those keys.
         */
        SAY, CHILD,
        TONANE, ELDER,
        TRINIUM_GATHERER, FLETCHER, FISHER, CARVER, WEAVER, HUNTER,
        HERBALIST;

        String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One moment, reduced to the things we choose by.
     *
     * @param role      whose voice
     * @param part      the part of the day
     * @param firstMeeting the player has not spoken to them before
     * @param cameLately the player came through the gate lately
     * @param holdsDug  the player holds dug trinium
     * @param holdsRiver the player holds trinium from the river
     * @param asleep    they are asleep
     * @param struck    the player struck them
     * @param given     what they were just given, or null
     * @param friend    they count the player a friend
     */
    public record Moment(
            SalishRole role, Part part, boolean firstMeeting, boolean cameLately,
            boolean holdsDug, boolean holdsRiver, boolean asleep, boolean struck,
            Gift given, boolean friend) {
    }

    /** Lines per topic, per voice. Zero means that voice does not say it. */
    private static final Map<Voice, Map<Topic, Integer>> LINES = new EnumMap<>(Voice.class);

    static {
        // --- the shared language ---
        Map<Topic, Integer> say = new EnumMap<>(Topic.class);
        say.put(Topic.FIRST, 8);
        say.put(Topic.AGAIN, 8);
        say.put(Topic.GATE, 5);
        say.put(Topic.MORNING, 5);
        say.put(Topic.WORK, 8);
        say.put(Topic.NOON, 5);
        say.put(Topic.DUSK, 6);
        say.put(Topic.NIGHT, 5);
        say.put(Topic.SPIRITS, 12);
        say.put(Topic.TRINIUM_DUG, 5);
        say.put(Topic.TRINIUM_RIVER, 3);
        say.put(Topic.RIVER, 9);
        say.put(Topic.FOREST, 8);
        say.put(Topic.WISDOM, 14);
        say.put(Topic.HOME, 6);
        say.put(Topic.SLEEPY, 2);
        say.put(Topic.HURT, 5);
        say.put(Topic.THANKS, 4);
        say.put(Topic.THANKS_FOOD, 2);
        say.put(Topic.THANKS_CLOTH, 2);
        say.put(Topic.REFUSE, 2);
        say.put(Topic.FRIEND, 4);
        LINES.put(Voice.SAY, say);

        // --- a child: mostly playing ---
        Map<Topic, Integer> child = new EnumMap<>(Topic.class);
        child.put(Topic.FIRST, 4);
        child.put(Topic.AGAIN, 5);
        child.put(Topic.PLAY, 10);
        child.put(Topic.SPIRITS, 5);
        child.put(Topic.NIGHT, 2);
        child.put(Topic.HURT, 3);
        child.put(Topic.THANKS, 3);
        child.put(Topic.FRIEND, 3);
        LINES.put(Voice.CHILD, child);

        // --- their own lines, for each role ---
        LINES.put(Voice.TONANE, new EnumMap<>(Map.of(Topic.FIRST, 3, Topic.AGAIN, 3, Topic.OWN, 7)));
        LINES.put(Voice.ELDER, new EnumMap<>(Map.of(Topic.FIRST, 3, Topic.AGAIN, 2, Topic.OWN, 8)));
        for (Voice trader : new Voice[]{Voice.TRINIUM_GATHERER, Voice.FLETCHER, Voice.FISHER,
                Voice.CARVER, Voice.WEAVER, Voice.HUNTER}) {
            LINES.put(trader, new EnumMap<>(Map.of(Topic.OWN, 5)));
        }
        LINES.put(Voice.HERBALIST, new EnumMap<>(Map.of(Topic.OWN, 4)));
    }

    /**
     * The first pick counts as a try, so a topic is redrawn at most four times.
     */
    private static final int TRIES = 5;

    private SalishTalk() {
    }

    /** The role is who a Salish is, so the role is who speaks. */
    public static Voice voice(SalishRole role) {
        return switch (role) {
            case TONANE -> Voice.TONANE;
            case ELDER -> Voice.ELDER;
            case TRINIUM_GATHERER -> Voice.TRINIUM_GATHERER;
            case FLETCHER -> Voice.FLETCHER;
            case FISHER -> Voice.FISHER;
            case CARVER -> Voice.CARVER;
            case WEAVER -> Voice.WEAVER;
            case HUNTER -> Voice.HUNTER;
            case HERBALIST -> Voice.HERBALIST;
            default -> role.child() ? Voice.CHILD : Voice.SAY;
        };
    }

    public static int lines(Voice voice, Topic topic) {
        // Every voice gets a map in the static block, so get never returns null here. A topic
        // missing from that map counts as zero.
        return LINES.get(voice).getOrDefault(topic, 0);
    }

    /** The translation key: {@code prefix(voice,topic) + i}. */
    public static String key(Voice voice, Topic topic, int i) {
        // Indexes run from 0, so FISHER, OWN and 2 give "lantea.salish.fisher.own.2".
        return prefix(voice, topic) + i;
    }

    private static String prefix(Voice voice, Topic topic) {
        return "lantea.salish." + voice.key() + "." + topic.key() + ".";
    }

    /** How many lines there are across all voices and topics. */
    public static int total() {
        int n = 0;
        for (Map<Topic, Integer> byTopic : LINES.values()) {
            // With the counts above this is 128 shared, 35 child, 13 each for the tonane and
            // elder, 30 for the six traders and 4 for the herbalist, which makes 223.
            for (int k : byTopic.values()) n += k;
        }
        return n;
    }

    /** Whose voice carries a line: their own if they have lines for the topic,
     *  otherwise the shared language. */
    static Voice speaking(Voice own, Topic topic) {
        // The shared language may have no lines either, as for PLAY or OWN, so callers still check
        // the count.
        return lines(own, topic) > 0 ? own : Voice.SAY;
    }

    /**
     * The key of the line to say in this moment, preferring lines not yet in {@code heard}.
     */
    public static String line(Moment moment, Random random, List<String> heard) {
        Voice own = voice(moment.role());
        // For a called moment the topic comes out the same on every pick, so redrawing would give
        // it back.
        Topic topic = topic(moment, own, random);
        // Pick again a few times while every line of the topic has been heard,
        // unless the moment calls for its own topic.
        for (int tries = 1; tries < TRIES && !called(moment) && unheard(speaking(own, topic), topic, heard).isEmpty(); tries++) {
            topic = topic(moment, own, random);
        }
        Voice voice = speaking(own, topic);
        List<String> fresh = unheard(voice, topic, heard);
        // A called moment keeps its topic even when it is spent, and repeats a line of it below.
        if (fresh.isEmpty() && !called(moment)) {
            // Fall back to any small talk that still has something unheard.
            List<Topic> rest = new ArrayList<>(SMALL_TALK);
            // Shuffled so the fallback topic varies instead of always starting with AGAIN.
            Collections.shuffle(rest, random);
            for (Topic other : rest) {
                Voice otherVoice = speaking(own, other);
                // Skips topics that neither the own voice nor the shared language has lines for,
                // such as OWN for a voice with none.
                if (lines(otherVoice, other) <= 0) continue;
                List<String> refill = unheard(otherVoice, other, heard);
                if (!refill.isEmpty()) {
                    topic = other;
                    voice = otherVoice;
                    fresh = refill;
                    break;
                }
            }
        }
        if (!fresh.isEmpty()) return fresh.get(random.nextInt(fresh.size()));

        // Everything this moment could offer has been said to this player. Say a
        // line already heard for this topic, or else any line of it.
        String prefix = prefix(voice, topic);
        for (String key : heard) {
            if (key.startsWith(prefix)) return key;
        }
        // topic() only returns topics whose speaking voice has lines, and the fallback only takes
        // non-empty ones, so the bound is above zero. nextInt throws on zero.
        return key(voice, topic, random.nextInt(lines(voice, topic)));
    }

    /** A moment that calls for its own topic no matter what has been heard. */
    private static boolean called(Moment moment) {
        // Only the fixed reasons count here. friend and cameLately only make a topic likely, so
        // those moments may still be redrawn.
        return moment.struck() || moment.asleep() || moment.given() != null
                || moment.firstMeeting() || moment.holdsDug() || moment.holdsRiver();
    }

    private static List<String> unheard(Voice voice, Topic topic, List<String> heard) {
        List<String> fresh = new ArrayList<>();
        for (int i = 0; i < lines(voice, topic); i++) {
            String key = key(voice, topic, i);
            if (!heard.contains(key)) fresh.add(key);
        }
        return fresh;
    }

    /** What this moment is about, given who is speaking and whether they have lines for it. */
    static Topic topic(Moment moment, Voice voice, Random random) {
        Topic wanted = wanted(moment, voice, random);
        if (lines(speaking(voice, wanted), wanted) > 0) return wanted;
        // Nothing to say about it: thanks for a good gift, play for a child,
        // wisdom for anyone else.
        return moment.given() != null && moment.given() != Gift.SPOILED
                ? Topic.THANKS : voice == Voice.CHILD ? Topic.PLAY : Topic.WISDOM;
    }

    private static Topic wanted(Moment moment, Voice voice, Random random) {
        boolean child = voice == Voice.CHILD;
        // Special means a trade voice of its own, neither the shared language nor a child.
        boolean special = voice != Voice.SAY && !child;
        // The order is the priority: being struck comes before sleep, sleep before a gift, then
        // trinium, then a first meeting. The random topics below are reached only when none of
        // these applies.
        if (moment.struck()) return Topic.HURT;
        if (moment.asleep()) return Topic.SLEEPY;
        if (moment.given() != null) return thanks(moment.given());
        if (moment.holdsDug()) return Topic.TRINIUM_DUG;
        if (moment.holdsRiver()) return Topic.TRINIUM_RIVER;
        if (moment.firstMeeting()) {
            // A voice of its own greets with its own line; the shared language
            // may greet a newcomer from the gate instead.
            if (lines(voice, Topic.FIRST) > 0 && (special || child)) return Topic.FIRST;
            return moment.cameLately() && !child ? Topic.GATE : Topic.FIRST;
        }
        // Each chance applies only to what got past the one before it: 1 in 5 for GATE, then 1 in
        // 4 for FRIEND, then 40 in 100 for OWN.
        if (moment.cameLately() && !child && random.nextInt(5) == 0) return Topic.GATE;
        if (moment.friend() && random.nextInt(4) == 0) return Topic.FRIEND;
        if (special && random.nextInt(100) < 40) return Topic.OWN;
        // Of what reaches here, rolls under 30 go to the part of the day. A child then plays on
        // 30–74, speaks of spirits on 75–89 and says AGAIN on 90–99. Anyone else picks one of four
        // topics on 30–69 (10% each), WISDOM on 70–89 and AGAIN on 90–99.
        int roll = random.nextInt(100);
        if (roll < 30) return ofThePart(moment.part(), child);
        return child
                ? (roll < 75 ? Topic.PLAY : roll < 90 ? Topic.SPIRITS : Topic.AGAIN)
                : roll < 70 ? new Topic[]{Topic.SPIRITS, Topic.RIVER, Topic.FOREST, Topic.HOME}[random.nextInt(4)]
                        : roll < 90 ? Topic.WISDOM : Topic.AGAIN;
    }

    /** What a gift calls for; anything not wanted is refused. */
    private static Topic thanks(Gift gift) {
        return switch (gift) {
            // Any gift not named here, SPOILED included, is refused.
            case FOOD, FOOD_KEPT -> Topic.THANKS_FOOD;
            case CLOTH -> Topic.THANKS_CLOTH;
            case WATER, GOLD -> Topic.THANKS;
            default -> Topic.REFUSE;
        };
    }

    private static Topic ofThePart(Part part, boolean child) {
        // A child plays through the first three parts and speaks of spirits at dusk. Any other
        // part is NIGHT for everyone.
        return switch (part) {
            case DAWN -> child ? Topic.PLAY : Topic.MORNING;
            case WORK -> child ? Topic.PLAY : Topic.WORK;
            case SHADE -> child ? Topic.PLAY : Topic.NOON;
            case DUSK -> child ? Topic.SPIRITS : Topic.DUSK;
            default -> Topic.NIGHT;
        };
    }

    /** Topics to fall back on once the chosen one is spent. */
    public static final List<Topic> SMALL_TALK = List.of(
            Topic.AGAIN, Topic.MORNING, Topic.WORK, Topic.NOON, Topic.DUSK, Topic.NIGHT,
            Topic.SPIRITS, Topic.RIVER, Topic.FOREST, Topic.WISDOM, Topic.HOME, Topic.PLAY, Topic.OWN);
}

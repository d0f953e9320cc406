/*
 * Draws a repeatable schedule of ground events for each hour of game time, seeded from the hour
 * and the world seed, and reports how hard the ground moves. around picks the latest started event
 * among three sources: the drawn schedule, the quake set when a wormhole opens, and the one
 * TaonasAlarm gives for the stored alarm time. Only the last hour drawn is cached, in a volatile
 * field that another hour's request replaces.
 */
package io.github.branelia.lantea.core.praclarush;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

public final class PraclarushQuakes {
    public static final long HOUR = 72_000;

    public static final double QUIET_LEAST = 160.0;
    public static final double QUIET_MEAN = 600.0;
    public static final double QUIET_MOST = 3_600.0;

    public static final double QUAKES = 0.4;
    public static final double TREMORS = 0.3;

    public static final int VOICES = 4;

    private static final double RISE = 0.15;
    public static final int LONGEST_QUAKE = 110;

    private static volatile Drawn drawn;
    private static volatile Event woken;
    private static volatile long alarm = Long.MIN_VALUE;

    private PraclarushQuakes() {
    }

    public enum Kind { QUAKE, TREMOR, RUMBLE }

    public record Event(Kind kind, long start, int length, double strength, int voice) {
        /**
         * The strength rises linearly over the first 15% of the length, then falls with power 1.5.
         * For a quake of length 100 and strength 0.8, u 0.1 gives about 0.533, and u 0.575 gives
         * 0.8 times 0.5^1.5, about 0.283.
         */
        public double at(double gameTime) {
            double u = (gameTime - start) / length;
            if (kind == Kind.RUMBLE || u < 0 || u > 1) {
                return 0;
            }
            double shape = u < RISE
                ? u / RISE
                : Math.pow(1 - (u - RISE) / (1 - RISE), 1.5);
            return strength * shape;
        }

        public long end() {
            return start + length;
        }
    }

    private record Drawn(long hour, List<Event> events) {
    }

    public static List<Event> hour(long hour) {
        Drawn last = drawn;
        if (last != null && last.hour() == hour) {
            return last.events();
        }

        SplittableRandom random = new SplittableRandom(
            hour * -7_046_029_254_386_353_131L + PraclarushWorld.SEED
        );

        List<Event> events = new ArrayList<>();
        // Events start before the hour ends but may run past it, which is why drawnAround also
        // searches the previous hour.
        long end = (hour + 1) * HOUR;
        long at = hour * HOUR + quiet(random);
        while (at < end) {
            Event event = draw(random, at);
            events.add(event);
            at = event.end() + quiet(random);
        }

        List<Event> fixed = List.copyOf(events);
        drawn = new Drawn(hour, fixed);
        return fixed;
    }

    private static long quiet(SplittableRandom random) {
        // The gap is exponential with mean 600 plus a floor of 160, capped at 3600; a draw of 1 -
        // 1/e adds 600 for a gap of 760.
        double share = -Math.log(1 - random.nextDouble()) * QUIET_MEAN;
        return Math.round(Math.min(QUIET_MOST, QUIET_LEAST + share));
    }

    private static Event draw(SplittableRandom random, long start) {
        double roll = random.nextDouble();
        int voice = random.nextInt(VOICES);
        // Kinds split as 40% quakes of length 50 to 110, 30% tremors of 60 to 160, and the rest
        // one-long rumbles, for which at always gives 0.
        if (roll < QUAKES) {
            return new Event(Kind.QUAKE, start, 50 + random.nextInt(61),
                0.4 + random.nextDouble() * 0.6, voice);
        }
        if (roll < QUAKES + TREMORS) {
            return new Event(Kind.TREMOR, start, 60 + random.nextInt(101),
                0.3 + random.nextDouble() * 0.5, voice);
        }
        return new Event(Kind.RUMBLE, start, 1, 0.5 + random.nextDouble() * 0.5, voice);
    }

    public static Event around(double gameTime) {
        Event last = drawnAround(gameTime);
        Event gate = woken;
        if (gate != null
            && gate.start() <= gameTime
            && (last == null || gate.start() >= last.start())) {
            last = gate;
        }

        Event waking = TaonasAlarm.quakeAround(alarm, gameTime);
        if (waking != null && (last == null || waking.start() >= last.start())) {
            last = waking;
        }
        return last;
    }

    public static void alarm(long since) {
        alarm = since;
    }

    public static long alarm() {
        return alarm;
    }

    private static Event drawnAround(double gameTime) {
        // floorDiv puts negative times in the correct hour.
        long hour = Math.floorDiv((long) Math.floor(gameTime), HOUR);
        for (long h = hour; h >= hour - 1; h--) {
            List<Event> events = hour(h);
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i).start() <= gameTime) {
                    return events.get(i);
                }
            }
        }
        return null;
    }

    public static void wormholeOpened(long openedAt, long seed) {
        // floorMod keeps the voice in 0..VOICES-1 even for a negative seed.
        woken = new Event(Kind.QUAKE, openedAt, LONGEST_QUAKE, 1, Math.floorMod(seed, VOICES));
    }

    public static double heave(double gameTime) {
        Event event = around(gameTime);
        return event != null && event.kind() == Kind.QUAKE ? event.at(gameTime) : 0;
    }

    public static double shiver(double gameTime) {
        Event event = around(gameTime);
        return event == null ? 0 : event.at(gameTime);
    }
}

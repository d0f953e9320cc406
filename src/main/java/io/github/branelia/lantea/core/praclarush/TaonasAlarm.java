package io.github.branelia.lantea.core.praclarush;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Praclar Rush's alarms: the timings, quakes, cave-ins and darkness, as pure numbers. The world only does what
 * this says.
 */
public final class TaonasAlarm {
    private TaonasAlarm() {}

    /** Marks an alarm that has not started (or a calm that has not happened). */
    public static final long NONE = Long.MIN_VALUE;

    /** Ticks of alarm until its fury is full. */
    public static final double WORST_AFTER = 60 * 60;

    // poison -----------------------------------------------------------------------------------------

    /** Ticks of alarm before the air turns toxic. */
    public static final int TOXIC_AFTER = 140;
    /** How often the toxicity lands after that first grace, in ticks. */
    public static final int HARM_EVERY = 160;
    /** The harm per hurt. */
    public static final float HARM = 1f;
    public static final int POISON_STEP = 25;
    public static final int POISON_HELD = 49;
    /** At or below this many ticks of poison left, it counts as running low. */
    public static final int POISON_LOWEST = POISON_STEP + 1;
    /** Ticks breathed before slowness arrives, and before the heavier slowness. */
    public static final int SLOW_AFTER = 30 * 20;
    public static final int SLOWER_AFTER = 90 * 20;

    // crumbling --------------------------------------------------------------------------------------

    public static final double CRUMBLE_REACH = 8.0;
    public static final double CRUMBLE_HEIGHT = 10.0;

    // lightning --------------------------------------------------------------------------------------

    public static final double LIGHTNING_SELDOM = 500;
    public static final double LIGHTNING_OFTEN = 120;

    // the anchor -------------------------------------------------------------------------------------

    public static final double LOCK_LOST = 0.35;
    public static final double LOCK_FAILS = 0.08;
    public static final int RELOCK_LEAST = 30;
    public static final int RELOCK_MOST = 50;

    // the stairs -------------------------------------------------------------------------------------

    public static final int STAIRS_TOP = 7;
    public static final int STAIRS_STEPS = 4;

    // collapses --------------------------------------------------------------------------------------

    public static final int SCAR_AFTER = 20;

    // darkness ---------------------------------------------------------------------------------------

    /** Ticks after the calm for the darkness to clear. */
    public static final double CLEARS_IN = 600;
    /** The darkness at full fury. */
    public static final double DARKEST = 0.45;

    // quakes -----------------------------------------------------------------------------------------

    /** The gap between quakes, shortening minute by minute; the last one holds for good. */
    private static final long[] STRETCHES = {320L, 260L, 200L, 160L};
    private static final long MINUTE = 1200L;
    private static final int QUAKE_SHORTEST = 60;
    private static final int QUAKE_LONGEST = 110;

    public static boolean toxic(long since, long gameTime) {
        // The NONE check must come first, because subtracting Long.MIN_VALUE would overflow.
        return since != NONE && gameTime - since >= TOXIC_AFTER;
    }

    public static boolean harmsNow(long since, long gameTime) {
        // Hurts fall exactly on ticks 140, 300, 460 and so on after the alarm starts. A tick that
        // is never checked is a hurt missed.
        return toxic(since, gameTime) && (gameTime - since - TOXIC_AFTER) % HARM_EVERY == 0L;
    }

    public static boolean poisonRunsLow(int ticksLeft) {
        return ticksLeft <= POISON_LOWEST;
    }

    /** The slowness amplifier for this much breathing, or -1 for none. */
    public static int slowness(int breathed) {
        // Amplifier 1 from 1800 ticks breathed, 0 from 600, and none below that.
        return breathed >= SLOWER_AFTER ? 1 : breathed >= SLOW_AFTER ? 0 : -1;
    }

    /** How far the alarm has run toward its worst, from 0 to 1. */
    public static double fury(long since, double gameTime) {
        if (since == NONE) {
            return 0.0;
        }
        // Clamped both ways, so a time before since gives 0, and 1800 ticks in gives 0.5.
        return Math.max(0.0, Math.min(1.0, (gameTime - since) / WORST_AFTER));
    }

    /**
     * The quake that has most recently begun at this time, or {@code null} when no alarm is running. The first
     * quake opens the alarm; after it, one quake falls somewhere in each stretch.
     */
    public static PraclarushQuakes.Event quakeAround(long since, double gameTime) {
        if (since == NONE || gameTime < since) {
            return null;
        }
        PraclarushQuakes.Event first = new PraclarushQuakes.Event(PraclarushQuakes.Kind.QUAKE, since, QUAKE_LONGEST,
                1.0, Math.floorMod(mix(since), PraclarushQuakes.VOICES));
        long start = first.end();
        long index = 0L;
        for (int minute = 0; minute < STRETCHES.length; minute++) {
            long stretch = STRETCHES[minute];
            // Integer division sets the count: 1200 / 320 gives 3 quakes over 960 ticks, 1200 /
            // 260 gives 4 over 1040, and 1200 / 200 gives 6. The last stretch, 160, repeats
            // without end.
            long count = minute + 1 < STRETCHES.length ? MINUTE / stretch : Long.MAX_VALUE;
            long end = count == Long.MAX_VALUE ? Long.MAX_VALUE : start + count * stretch;
            if (gameTime < end) {
                // Both j = k and j = k - 1 are tried because a quake sits at a random offset
                // inside its stretch, so the quake in the current stretch may not have begun yet.
                // Before the first quake ends, k is negative and the loop does not run.
                long k = (long) Math.floor((gameTime - start) / stretch);
                for (long j = k; j >= Math.max(0L, k - 1L); j--) {
                    PraclarushQuakes.Event event = quake(since, index + j, start + j * stretch, stretch,
                            start + j * stretch - since);
                    if (event.start() <= gameTime) {
                        return event;
                    }
                }
                // nothing has begun yet in this minute: fall back to the last quake of the minute before
                return k <= 0L && minute > 0
                        ? quake(since, index - 1L, start - STRETCHES[minute - 1], STRETCHES[minute - 1],
                        start - STRETCHES[minute - 1] - since) : first;
            }
            index += count;
            start = end;
        }
        return first;
    }

    private static PraclarushQuakes.Event quake(long since, long index, long stretchStart, long stretch, double age) {
        // The same since and index always give the same quake, so any quake can be recomputed at
        // any tick without being stored.
        long h = mix(since * 31L + index);
        // Length runs from 60 to 110 ticks inclusive. Start is offset by less than the stretch
        // minus 110, so every quake ends inside its own stretch. Each field reads different bits
        // of the one hash.
        int length = QUAKE_SHORTEST + (int) Math.floorMod(h, QUAKE_LONGEST - QUAKE_SHORTEST + 1L);
        long room = Math.max(1L, stretch - QUAKE_LONGEST);
        long start = stretchStart + Math.floorMod(h >>> 17, room);
        // later quakes are never weak
        double least = 0.6 + 0.3 * Math.max(0.0, Math.min(1.0, age / WORST_AFTER));
        // The floor rises from 0.6 at the alarm's start to 0.9 at full fury, and strength lies
        // between that floor and 1.
        double strength = least + (1.0 - least) * (h >>> 33 & 0xffffL) / 65535.0;
        int voice = Math.floorMod(h >>> 51, PraclarushQuakes.VOICES);
        return new PraclarushQuakes.Event(PraclarushQuakes.Kind.QUAKE, start, length, strength, voice);
    }

    /** A 64-bit mixing hash, so the quakes are fixed by the alarm's start alone. */
    private static long mix(long x) {
        long h = (x + PraclarushWorld.SEED) * -7046029254386353131L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        return h ^ h >>> 29;
    }

    /** The world blocks that fall in over the tunnel; always the same ones. */
    public static List<int[]> caveIn() {
        List<int[]> blocks = new ArrayList<>();
        // With a fixed seed the same blocks fall every time. Changing the loop bounds or the order
        // of the draws reshuffles which ones fall.
        Random random = new Random(6460911L);
        for (int bx = 20; bx <= 22; bx++) {
            int floor = TaonasLayout.tunnelFloor(bx);
            int centre = TaonasLayout.tunnelCentre(bx);
            for (int bz = centre - 2; bz <= centre + 2; bz++) {
                // Each of the five cells across the tunnel caves at floor + 5 with chance 0.55,
                // and of those, 0.4 also cave at floor + 6.
                if (random.nextDouble() < 0.55) {
                    blocks.add(world(bx, floor + 5, bz));
                    if (random.nextDouble() < 0.4) {
                        blocks.add(world(bx, floor + 6, bz));
                    }
                }
            }
        }
        return blocks;
    }

    /** The world blocks the lava breaks through at this step. */
    public static List<int[]> lavaBreaks(int step) {
        List<int[]> blocks = new ArrayList<>();
        int bx = 17;
        int floor = TaonasLayout.tunnelFloor(bx);
        int centre = TaonasLayout.tunnelCentre(bx);
        for (int bz = centre - 1; bz <= centre + 1; bz++) {
            blocks.add(world(bx, floor, bz));
        }
        // floorMod keeps negative steps in range, cycling through route cells 7 to 10. Each step
        // breaks the cell and the block under it.
        int[] cell = TaonasLayout.routeCell(STAIRS_TOP + Math.floorMod(step, STAIRS_STEPS));
        blocks.add(world(cell[0], cell[1] - 1, cell[2]));
        blocks.add(world(cell[0], cell[1], cell[2]));
        return blocks;
    }

    /** Layout coordinates to world coordinates. */
    private static int[] world(int bx, int y, int bz) {
        // pieces() applies these same offsets inline, so the two must change together.
        return new int[]{TaonasLayout.ORIGIN_X + bx, TaonasLayout.ORIGIN_Y + y, TaonasLayout.ORIGIN_Z + bz};
    }

    /** The darkness over the place: growing with the fury, then fading out after the calm. */
    public static double darkness(long since, long calmedAt, double darkAtCalm, double gameTime) {
        if (since != NONE) {
            return DARKEST * fury(since, gameTime);
        }
        if (calmedAt == NONE) {
            return 0.0;
        }
        // The darkness held at the calm fades linearly, so 300 ticks after the calm half of it
        // remains.
        double left = 1.0 - (gameTime - calmedAt) / CLEARS_IN;
        return left <= 0.0 ? 0.0 : darkAtCalm * left;
    }

    /** One piece of the bridge: its deck blocks, its pier, and its middle. */
    public record Piece(int index, List<int[]> deck, int pierX, int pierZ, int deckY, double x, double y, double z) {}

    public static List<Piece> pieces() {
        int[] head = TaonasLayout.bridgeHead();
        int y = TaonasLayout.ORIGIN_Y + head[1];
        int z0 = TaonasLayout.ORIGIN_Z + head[2];
        int[][] decks = {{32, 33, 34}, {26, 27, 28, 29}, {21, 22, 23, 24}};
        // There is one pier per deck, matched by index, so both arrays must keep the same length.
        int[] piers = {33, 28, 23};
        List<Piece> pieces = new ArrayList<>();
        for (int i = 0; i < decks.length; i++) {
            List<int[]> deck = new ArrayList<>();
            double middle = 0.0;
            for (int dx : decks[i]) {
                int x = TaonasLayout.ORIGIN_X + dx;
                deck.add(new int[]{x, y, z0});
                deck.add(new int[]{x, y, z0 + 1});
                middle += x;
            }
            // x is the mean of the deck columns plus 0.5 for the block centre, so the first piece
            // gives -106.5. z0 + 1.0 lies midway across the two deck rows.
            pieces.add(new Piece(i, deck, TaonasLayout.ORIGIN_X + piers[i], z0, y,
                    middle / decks[i].length + 0.5, y + 0.5, z0 + 1.0));
        }
        return pieces;
    }
}

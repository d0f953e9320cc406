package io.github.branelia.lantea.core.brotherhood;

/**
 * Timing and judgement of the magic-square trial: the lines through the
 * centre are judged one after another, and each either sums to fifteen
 * or ends the trial.
 */
public final class BrotherhoodTrial {

    private BrotherhoodTrial() {}

    public static final int WAIT = 30;
    /** Ticks a pressed seat takes to sink or rise. */
    public static final int PRESS = 8;

    public static final float DEPTH = 0.025F;

    /** Inlay states. */
    public static final int INLAY_OFF = 0, INLAY_LIT = 1, INLAY_DULL = 2;

    public static final int HOLD = 20;

    /** Ticks from arming to the first line's turn, and between turns. */
    public static final int LINE = 15, FIRST_LINE = 20;

    public static final int SETTLE = 6;
    /** Ticks a failing line stays lit before it goes dull. */
    public static final int FLASH = 12;
    public static final int VERDICT = 28;

    public static final int FIRST_HIT = 30;
    /** Ticks of holding until {@link #rising} and {@link #grip} are full. */
    public static final int CLOSE = 32;
    public static final int LET_GO = 6;
    public static final int SECOND_HIT = 50;
    public static final int DYING = 70;
    public static final float HIT_HEALTH = 4.0F;
    public static final int POISON = 80;

    public static final int SINK = 10;

    /** Height {@link #rising} climbs to before the hold completes. */
    public static final float RISEN = 0.85F;
    /** Share of {@link #CLOSE} before {@link #grip} starts. */
    private static final float GRIP_FROM = 0.7F;

    /** The four lines through the centre seat, in the order they are judged. */
    private static final int[][] LINES = {{3, 4, 5}, {1, 4, 7}, {0, 4, 8}, {2, 4, 6}};
    /**
     * Four lines, judged at ticks 20, 35, 50 and 65 after arming.
     */
    public static final int LINE_COUNT = LINES.length;

    /** A copy of the seats in line {@code line}. */
    public static int[] line(int line) { return LINES[line].clone(); }

    /** Whether the numbers laid on line {@code line} sum to fifteen. */
    public static boolean fifteen(int[] laid, int line) {
        int s = 0;
        // laid is indexed by seat, 0 to 8.
        for (int p : LINES[line]) s += laid[p];
        return s == 15;
    }

    /** How many lines, in judging order, sum to fifteen before the first that doesn't. */
    public static int lit(int[] laid) {
        int i = 0;
        while (i < LINES.length && fifteen(laid, i)) i++;
        return i;
    }

    /** Tick, counted from arming, at which the verdict lands. */
    public static int verdict(int[] laid) {
        int lit = lit(laid);
        // With every line passed there is no failing line, so the last turn is used: 65 + WAIT =
        // 95; a failing first line gives 20 + VERDICT = 48.
        int settled = Math.min(lit, LINE_COUNT - 1);
        return turn(settled) + (lit == LINE_COUNT ? WAIT : VERDICT);
    }

    /** Tick, counted from arming, at which line {@code line} is judged. */
    public static int turn(int line) { return FIRST_LINE + line * LINE; }

    /**
     * Whether line {@code line} is showing: a passed line from its turn on,
     * the failing line only for {@link #FLASH} ticks after its turn.
     */
    public static boolean shows(int[] laid, int line, float since) {
        int lit = lit(laid);
        if (line < lit) return since >= turn(line);
        if (line != lit || since < turn(line)) return false;
        return since < turn(line) + FLASH;
    }

    /**
     * How far seat {@code p} is pressed down at time {@code since}: seats of
     * passed lines sink and stay down, seats of the failing line sink and
     * rise again once its flash is over.
     */
    public static float sunk(int[] laid, int p, float since) {
        int lit = lit(laid);
        // Taking the maximum keeps a seat shared with a passed line down while the failing line
        // rises.
        float sink = 0;
        for (int l = 0; l <= Math.min(lit, LINE_COUNT - 1); l++) {
            float k = since - turn(l);
            // The centre seat is in every line.
            if (k < 0 || !holds(l, p)) continue;
            if (l < lit) {
                // Full depth PRESS ticks after the turn, rising quadratically.
                sink = Math.max(sink, falling(k / PRESS));
            } else {
                // Down after 8 ticks, held until FLASH, then back up over PRESS ticks; e.g. k=16
                // gives 0.5.
                sink = Math.max(sink, k < FLASH
                        ? falling(k / PRESS)
                        : eased(1 - (k - FLASH) / PRESS));
            }
        }
        return sink;
    }

    /**
     * The inlay state of seat {@code p} at time {@code since}: lit for a
     * passed line, lit then dull for the failing line, else off.
     */
    public static int inlay(int[] laid, int p, float since) {
        int lit = lit(laid);
        for (int i = 0; i < lit; i++) {
            // Passed lines are checked first, so a seat also in the failing line stays lit instead
            // of going dull.
            if (holds(i, p) && since >= turn(i)) return INLAY_LIT;
        }
        // lit == LINE_COUNT means no line failed.
        if (lit < LINE_COUNT && holds(lit, p) && since >= turn(lit)) {
            return since < turn(lit) + FLASH ? INLAY_LIT : INLAY_DULL;
        }
        return INLAY_OFF;
    }

    private static boolean holds(int line, int p) {
        for (int q : LINES[line]) if (q == p) return true;
        return false;
    }

    /** Clamped quadratic ease-in. */
    private static float falling(float u) { u = Math.max(0, Math.min(1, u)); return u * u; }

    /** Clamped smoothstep. */
    private static float eased(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    /** Ticks until shutting: shorter after a pass. */
    public static int shutFor(boolean passed) {
        return passed ? HOLD : DYING;
    }

    /** Height after {@code held} ticks: climbs linearly to {@link #RISEN}, full at {@link #CLOSE}. */
    public static float rising(float held) {
        if (held >= CLOSE) return 1;
        // Linear, e.g. held=16 gives 0.425; it jumps from near 0.85 to 1 at CLOSE.
        float t = Math.max(0, held) / CLOSE;
        return RISEN * t;
    }

    /**
     * Grip after {@code held} ticks: nothing before {@link #GRIP_FROM} of
     * {@link #CLOSE}, then eased up to one half, full at {@link #CLOSE}.
     */
    public static float grip(float held) {
        if (held >= CLOSE) return 1;
        // Starts at held 22.4 (0.7 of 32), reaches nearly 0.5 just before CLOSE, then jumps to 1.
        float t = Math.max(0, held / CLOSE - GRIP_FROM) / 0.3F;
        return 0.5F * t * t * (3 - 2 * t);
    }
}

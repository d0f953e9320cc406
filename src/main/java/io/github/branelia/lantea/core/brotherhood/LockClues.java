package io.github.branelia.lantea.core.brotherhood;

import java.util.ArrayList;
import java.util.List;

/**
 * The clues on the lock. Clues are read off the seed's square, and a set is drawn that
 * pins every number to its seat; of several drawings the shortest is kept.
 */
public final class LockClues {

    private LockClues() {}

    public enum Kind {
        /** Number {@code a} sits in row {@code b} (0 top, 1 middle, 2 bottom). */
        ROW,
        /** Number {@code a} sits in column {@code b} (0 left, 1 middle, 2 right). */
        COLUMN,
        /** Number {@code a} sits in corner cell {@code b}. */
        CORNER,
        /** {@code a} sits immediately left of {@code b}. */
        LEFT_OF,
        /** {@code a} sits immediately above {@code b}. */
        BEYOND,
        /** The grid is a star square. */
        RULE
    }

    /** The clue that the grid is a star square. */
    public static final Clue RULE = new Clue(Kind.RULE, 0, 0);

    public record Clue(Kind kind, int a, int b) {

        /** Whether this clue holds on a grid. */
        public boolean holds(int[] grid) {
            return switch (kind) {
                // Seats are read row by row, 0..8, so the row is index / 3 and the column is index
                // % 3.
                case ROW -> MagicSquares.indexOf(grid, a) / 3 == b;
                case COLUMN -> MagicSquares.indexOf(grid, a) % 3 == b;
                case CORNER -> MagicSquares.indexOf(grid, a) == b;
                case LEFT_OF, BEYOND -> next(kind, MagicSquares.indexOf(grid, a),
                        MagicSquares.indexOf(grid, b));
                case RULE -> StarSquares.isStar(grid);
            };
        }
    }

    private static final long SALT = 0xc1e5eedb2074e85L;
    /** How many drawings are tried. */
    private static final int DRAWS = 4;
    /**
     * In every 3×3 magic square five sits in the centre, so it needs no clue and no seat mask.
     */
    private static final int[] NUMBERS = {1, 2, 3, 4, 6, 7, 8, 9}; // every number but five
    /**
     * 495 is binary 111101111: bits 0 to 8 with bit 4, the centre, cleared.
     */
    private static final int OUTER = 495; // one bit per seat, every seat but the centre

    /**
     * The clues for a seed: several drawings from its own random stream, and the one with
     * the fewest clues is kept.
     */
    public static List<Clue> of(long seed) {
        int[] square = BrotherhoodLock.square(seed);
        // One stream serves all draws, so each drawing shuffles differently.
        var random = new java.util.SplittableRandom(BrotherhoodLock.mix(seed ^ SALT));
        List<Clue> best = null;
        for (int draw = 0; draw < DRAWS; draw++) {
            // truths is rebuilt every time because draw shuffles its list in place.
            List<Clue> drawn = draw(truths(square), random);
            // Strictly fewer, so on a tie the earliest drawing is kept.
            if (best == null || drawn.size() < best.size()) best = drawn;
        }
        return best;
    }

    /**
     * One drawing: in shuffled order, a clue is kept only when it narrows the seats still
     * open, until every number has one seat left; then, in another shuffled order, every
     * clue the rest can do without is dropped.
     */
    private static List<Clue> draw(List<Clue> candidates, java.util.SplittableRandom random) {
        shuffle(candidates, random);
        List<Clue> chosen = new ArrayList<>();
        // With no clues every number keeps 8 seats, so this starts at 64.
        int open = open(chosen);
        for (Clue clue : candidates) {
            // Eight numbers with one seat each leave exactly 8 open seats.
            if (open == NUMBERS.length) break;
            chosen.add(clue);
            int narrowed = open(chosen);
            // A clue that adds nothing, or leads to a contradiction (MAX_VALUE), is taken back
            // off.
            if (narrowed < open) open = narrowed;
            else chosen.remove(chosen.size() - 1);
        }
        List<Clue> order = new ArrayList<>(chosen);
        shuffle(order, random);
        for (Clue clue : order) {
            List<Clue> without = new ArrayList<>(chosen);
            without.remove(clue);
            // At least one clue is always kept, and each clue gets one try at being dropped.
            if (!without.isEmpty() && solves(without)) chosen = without;
        }
        return List.copyOf(chosen);
    }

    public static int leaves(List<Clue> clues) {
        // An empty list holds on every star square.
        return (int) StarSquares.ALL.stream()
                .filter(square -> clues.stream().allMatch(clue -> clue.holds(square))).count();
    }

    // The reasoning: each number keeps a bit mask of the seats it may still take. The
    // position clues cut the masks once, then the rules are applied until nothing changes.

    public static boolean solves(List<Clue> clues) {
        int[] seats = reason(clues);
        if (seats == null) return false;
        for (int n : NUMBERS) if (Integer.bitCount(seats[n]) != 1) return false;
        return true;
    }

    private static int open(List<Clue> clues) {
        int[] seats = reason(clues);
        if (seats == null) return Integer.MAX_VALUE;
        int open = 0;
        for (int n : NUMBERS) open += Integer.bitCount(seats[n]);
        return open;
    }

    private static int[] reason(List<Clue> clues) {
        // Index 10 - n stays within 1..9 for every number; index 0 is never used either.
        int[] seats = new int[10]; // index 5 means nothing and is never asked for
        for (int n : NUMBERS) seats[n] = OUTER;
        for (Clue clue : clues) {
            switch (clue.kind()) {
                // Row b is three bits from seat 3b: row 1 gives 7 << 3 = 56, seats 3, 4 and 5.
                case ROW -> seats[clue.a()] &= 7 << (clue.b() * 3);
                // 73 is binary 001001001, seats 0, 3 and 6; shifting by b picks column b.
                case COLUMN -> seats[clue.a()] &= 73 << clue.b();
                case CORNER -> seats[clue.a()] &= 1 << clue.b();
                default -> {}
            }
        }
        for (boolean changed = true; changed; ) {
            int before = total(seats);
            // Every line through the centre sums to fifteen with five in the middle, so n and 10 -
            // n face each other across it.
            for (int n : NUMBERS) seats[n] &= across(seats[10 - n]);
            for (Clue clue : clues) {
                if (clue.kind() != Kind.LEFT_OF && clue.kind() != Kind.BEYOND) continue;
                // Each side keeps only the seats that still have a partner seat for the other
                // number.
                seats[clue.a()] = standing(clue.kind(), seats[clue.a()], seats[clue.b()], true);
                seats[clue.b()] = standing(clue.kind(), seats[clue.b()], seats[clue.a()], false);
            }
            // A number down to one seat takes that seat away from every other number.
            for (int n : NUMBERS) {
                if (Integer.bitCount(seats[n]) == 1) {
                    for (int m : NUMBERS) if (m != n) seats[m] &= ~seats[n];
                }
            }
            // A seat only one number can still take is given to that number.
            for (int seat = 0; seat < 9; seat++) {
                if (seat == 4) continue;
                int only = 0, takers = 0;
                for (int n : NUMBERS) if ((seats[n] >> seat & 1) == 1) { only = n; takers++; }
                if (takers == 1) seats[only] = 1 << seat;
            }
            // An empty mask means the clues contradict each other.
            for (int n : NUMBERS) if (seats[n] == 0) return null;
            // Masks only ever narrow, so the loop ends once a pass removes nothing.
            changed = total(seats) < before;
        }
        return seats;
    }

    private static int total(int[] seats) {
        int total = 0;
        for (int n : NUMBERS) total += Integer.bitCount(seats[n]);
        return total;
    }

    /** The seats opposite the given ones through the centre. */
    private static int across(int seats) {
        int out = 0;
        for (int seat = 0; seat < 9; seat++) {
            if ((seats >> seat & 1) == 1) out |= 1 << (8 - seat);
        }
        return out;
    }

    private static int standing(Kind kind, int these, int others, boolean first) {
        int kept = 0;
        for (int s = 0; s < 9; s++) {
            if ((these >> s & 1) == 0) continue;
            for (int t = 0; t < 9; t++) {
                if ((others >> t & 1) == 1 && (first ? next(kind, s, t) : next(kind, t, s))) {
                    kept |= 1 << s;
                    break;
                }
            }
        }
        return kept;
    }

    private static boolean next(Kind kind, int a, int b) {
        // indexOf gives -1 for a missing number, which never counts as next to anything.
        if (a < 0 || b < 0) return false;
        // LEFT_OF: same row, b one column right (seat 3 is left of 4). Otherwise same column, b
        // one row down (seat 1 is above 4).
        return kind == Kind.LEFT_OF ? a / 3 == b / 3 && a % 3 + 1 == b % 3
                : a % 3 == b % 3 && a / 3 + 1 == b / 3;
    }

    /** Every clue that holds on the square, saying nothing about five. */
    private static List<Clue> truths(int[] square) {
        List<Clue> all = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            int n = square[i];
            if (n == 5) continue;
            all.add(new Clue(Kind.ROW, n, i / 3));
            all.add(new Clue(Kind.COLUMN, n, i % 3));
            if (i == 0 || i == 2 || i == 6 || i == 8) all.add(new Clue(Kind.CORNER, n, i));
            // Pairs that involve five are left out, as five has no clue.
            if (i % 3 < 2 && square[i + 1] != 5)
                all.add(new Clue(Kind.LEFT_OF, n, square[i + 1]));
            if (i / 3 < 2 && square[i + 3] != 5)
                all.add(new Clue(Kind.BEYOND, n, square[i + 3]));
        }
        return all;
    }

    private static <T> void shuffle(List<T> list, java.util.SplittableRandom random) {
        // Fisher–Yates in place, driven only by the given stream.
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T swap = list.get(i);
            list.set(i, list.get(j));
            list.set(j, swap);
        }
    }
}

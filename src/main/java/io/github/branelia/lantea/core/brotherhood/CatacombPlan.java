/*
 * Builds a seeded plan of an underground complex inside a fixed box, storing a block code and a
 * zone code for every cell, plus lists of candles, skulls, lichens, webs, bones, spikes and ledge
 * treads. The constructor runs draw(), whose steps must stay in order: the abyss is hollowed
 * first, then the way in, galleries, bridge, dome fill, spiral ledge, maze, flooded crawl and
 * drops, spire cave, climbing way back, pit exit, the wall shell and finally the decorations. Most
 * openings go through dig, which only opens untouched LAND, so the first step to open a cell keeps
 * its zone; carve and put overwrite instead. A layout that leaves the frame or fails a shape check
 * throws IllegalStateException, which draw(seed, draw) turns into null. of(seed) keeps redrawing
 * with a fresh random stream until CatacombWalk.fault returns an empty result.
 */
package io.github.branelia.lantea.core.brotherhood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

/**
 * Instances come only from of and draw, because the private constructor runs the whole generation
 * and may throw.
 */
public final class CatacombPlan {

    /**
     * Frame bounds: x from X0 to X1, z from Z0 to Z1, y from Y0 up to the surface at 0. L1, L2 and
     * L3 are the floor heights of the three main levels, reached by the way in, the ledge and the
     * drops.
     */
    public static final int X0 = -4, X1 = 58, Z0 = -27, Z1 = 25, Y0 = -66, L1 = -12, L2 = -28, L3 = -49;
    public static final int PIT = -62;
    /**
     * Tops of the rock that dome lays into the abyss: DOME where z is -4 or more, SCREE where z is
     * -8 or less, with steps between.
     */
    private static final int SCREE = -57, DOME = -41;
    public static final int DOOR_X = 22, DOOR_Z = -12;
    public static final int TRENCH = 5;
    static final int CX = 38;
    /**
     * Half-widths of the abyss ellipse along x and z; the wobble in inAbyss scales them by 0.85 to
     * 1.15.
     */
    private static final double RX = 9.0, RZ = 11.0;
    static final int SPIRE_Z = 5;
    /**
     * One above the flattened spire top at L3; dress keeps this cell free.
     */
    public static final int GRAVE_X = CX + 1, GRAVE_Y = L3 + 1, GRAVE_Z = SPIRE_Z;

    private static final int DRAWS = 200;
    private static final long SALT = 0x2C7E90B45D18F36BL;

    /**
     * Block codes. Anything ranked BRICK or above counts as solid footing or roof in ledgeDown,
     * dress, corner and stands; WATER and LOW rank below it.
     */
    public static final byte LAND = 0, OPEN = 1, WATER = 2, LOW = 3, BRICK = 4, ROCK = 5, ROUGH = 6, DOOR = 7;

    /**
     * Zone codes, recording which step opened a cell; shell picks wall stone by them. Some calls
     * pass block constants as zones: OPEN has the value of WAY and BRICK that of MAZE.
     */
    static final byte NOWHERE = 0, WAY = 1, GALLERY = 2, ABYSS = 3, MAZE = 4, SUMP = 5, DEEP = 6, BACK = 7, CAVE = 8;

    /**
     * A record, so equal coordinates compare equal, which the niche and taken sets rely on.
     */
    public record Cell(int x, int y, int z) {
        Cell to(int dx, int dy, int dz) { return new Cell(x + dx, y + dy, z + dz); }
    }

    /**
     * Every candle made here is lit, with a count from 2 to 4.
     */
    public record Candle(Cell at, int count, boolean lit) {}
    public record Lichen(Cell at, int dx, int dz) {}
    /**
     * dx and dz point from the skull back towards the passage it was reached from.
     */
    public record Skull(Cell at, int dx, int dz) {}

    /**
     * blocks and zones are parallel arrays addressed by index; a cell still LAND keeps zone 0,
     * which is NOWHERE.
     */
    private final byte[] blocks;
    private final byte[] zones;
    private final List<Candle> candles = new ArrayList<>();
    private final List<Skull> skulls = new ArrayList<>();
    private final List<Lichen> lichens = new ArrayList<>();
    private final List<Cell> webs = new ArrayList<>();
    private final List<Cell> bones = new ArrayList<>();
    private final List<Cell> spikes = new ArrayList<>();
    /**
     * Brick treads of the spiral ledge in path order from the top; hole treads are left out.
     */
    private final List<Cell> ledge = new ArrayList<>();

    private final SplittableRandom random;

    /**
     * Phase offsets for the two wobble terms of inAbyss, set once at the start of draw so every
     * call in one plan sees the same wall.
     */
    private final double[] phase = new double[2];
    /**
     * Counts every maze dead end, including those past the sixth that get no skull.
     */
    private int deadEnds;
    /**
     * crawlAndDrops adds 21: 8 for the entry shaft, 10 for the tunnel columns and 3 for the far
     * shaft.
     */
    private int swim;

    private CatacombPlan(SplittableRandom random) {
        // 63 × 53 × 67 = 223,713 cells.
        this.blocks = new byte[(X1 - X0 + 1) * (Z1 - Z0 + 1) * (0 - Y0 + 1)];
        this.zones = new byte[blocks.length];
        this.random = random;
        // All generation runs here, so a thrown exception means no object is returned.
        draw();
    }

    /**
     * Tries draws 0 to 199 and returns the first one that was laid out and whose fault result is
     * empty. If none passes, the last draw is returned even though it failed the check; only when
     * that last draw was null does it fall back to draw(0, 0). Earlier non-null draws are not
     * kept.
     */
    public static CatacombPlan of(long seed) {
        CatacombPlan plan = null;
        for (int draw = 0; draw < DRAWS; draw++) {
            plan = draw(seed, draw);
            if (plan != null && CatacombWalk.fault(plan).isEmpty()) return plan;
        }
        return plan == null ? draw(0, 0) : plan;
    }

    // A draw that cannot be laid out within the frame yields null.
    static CatacombPlan draw(long seed, int draw) {
        try {
            // The draw index is multiplied by a fixed constant and XORed with the seed and SALT,
            // so each index gets its own stream and a given seed and index reproduce it.
            return new CatacombPlan(new SplittableRandom(seed ^ SALT ^ draw * 0x9E3779B97F4A7C15L));
        } catch (IllegalStateException apart) {
            return null;
        }
    }

    public static boolean inFrame(int x, int y, int z) {
        return x >= X0 && x <= X1 && z >= Z0 && z <= Z1 && y >= Y0 && y <= 0;
    }

    private static int index(int x, int y, int z) {
        // Flattens x, then z, then y, with y varying fastest: (X0, Y0 + 1, Z0) maps to 1 and (X0,
        // Y0, Z0 + 1) to 67.
        return ((x - X0) * (Z1 - Z0 + 1) + (z - Z0)) * (0 - Y0 + 1) + (y - Y0);
    }

    public byte block(int x, int y, int z) {
        // Outside the frame everything reads as LAND, so neighbour checks at the edge need no
        // bounds tests.
        return inFrame(x, y, z) ? blocks[index(x, y, z)] : LAND;
    }

    byte zone(int x, int y, int z) {
        return inFrame(x, y, z) ? zones[index(x, y, z)] : LAND;
    }

    boolean open(int x, int y, int z) {
        // Above the surface only the strip over the way in's mouth (x up to 5, z from -1 to 1)
        // counts as open; below it only OPEN blocks do, so WATER and LOW are not open.
        if (y > 0) return x <= 5 && Math.abs(z) <= 1;
        return block(x, y, z) == OPEN;
    }

    // Floor height of the way in at the given x.
    public static int way(int x) {
        // Level at 0 up to x 0, one down per block to -5 at x 5, level to x 9, then one down per
        // block until held at L1 from x 16; way(12) = -8.
        if (x <= 0) return 0;
        if (x <= 5) return -x;
        if (x <= 9) return -5;
        return Math.max(L1, -5 - (x - 9));
    }

    public static boolean step(int x) {
        // True at x 1 to 5 and 10 to 16, where the floor is one lower than at x - 1; the level run
        // 6 to 9 gives false.
        return x >= 1 && x <= 16 && way(x) < way(x - 1);
    }

    /**
     * The plan's own lists are returned, so callers see and can change them.
     */
    public List<Candle> candles() { return candles; }
    public List<Skull> skulls() { return skulls; }
    public List<Lichen> lichens() { return lichens; }
    public List<Cell> webs() { return webs; }
    public List<Cell> bones() { return bones; }
    public List<Cell> spikes() { return spikes; }
    List<Cell> ledge() { return ledge; }
    int deadEnds() { return deadEnds; }
    int swim() { return swim; }

    /**
     * Only a LAND cell is opened and given the zone; opened, water, brick or rock cells are left
     * alone, so later digs never undo placed stone. Outside the frame it throws, rejecting the
     * whole draw.
     */
    private void dig(int x, int y, int z, byte zone) {
        if (!inFrame(x, y, z)) throw new IllegalStateException("out of the frame");
        int i = index(x, y, z);
        if (blocks[i] == LAND) {
            blocks[i] = OPEN;
            zones[i] = zone;
        }
    }

    /**
     * Digs tall cells resting on floor; the floor cell itself is untouched.
     */
    private void up(int x, int floor, int z, int tall, byte zone) {
        for (int y = floor + 1; y <= floor + tall; y++) dig(x, y, z, zone);
    }

    /**
     * Unlike dig, overwrites any block and zone and does no frame check; used where rock laid
     * earlier must be cut back.
     */
    private void carve(int x, int y, int z, byte zone) {
        blocks[index(x, y, z)] = OPEN;
        zones[index(x, y, z)] = zone;
    }

    /**
     * Sets only the block code; the zone stays as it was.
     */
    private void put(int x, int y, int z, byte block) {
        blocks[index(x, y, z)] = block;
    }

    private void hall(int x0, int x1, int z0, int z1, int floor, int tall, byte zone) {
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                up(x, floor, z, tall, zone);
    }

    /**
     * True inside an ellipse around (CX, 0) with half-widths RX and RZ, scaled by two sine terms
     * of the angle that shift with y. Above y -13 the section shrinks along a quarter circle: at y
     * -12, t is 1/9 and the scale about 0.994; from y -4 up, t reaches 1 and nothing is inside.
     */
    private boolean inAbyss(int x, int y, int z) {
        double angle = Math.atan2(z, x - CX);
        double size = 1.0;
        if (y > -13) {
            double t = (y + 13) / (double) (-12 - -21);
            size = t >= 1 ? 0 : Math.sqrt(1 - t * t);
        }
        double rough = 1 + 0.09 * Math.sin(3 * angle + phase[0] + y * 0.11)
                + 0.06 * Math.sin(5 * angle + phase[1] - y * 0.17);
        return Math.hypot((x - CX) / RX, z / RZ) < size * rough;
    }

    private void draw() {
        // Drawn before any inAbyss call, so the whole plan uses one wall shape.
        phase[0] = random.nextDouble() * 7;
        phase[1] = random.nextDouble() * 7;

        // Hollowing the abyss first lets it own the ABYSS zone of every cell it covers.
        for (int x = CX - 12; x <= CX + 12; x++)
            for (int z = -14; z <= 14; z++)
                for (int y = Y0 + 5; y < -3; y++)
                    if (inAbyss(x, y, z)) dig(x, y, z, ABYSS);

        // The order matters: maze needs the ledge's foot, crawlAndDrops the maze's far cell, spire
        // and wayBack the row where the drops end, and shell and dress need every opening in
        // place.
        wayIn();
        galleries();
        bridge();
        dome();
        Cell foot = ledgeDown();
        int[] end = maze(foot);
        int[] deep = crawlAndDrops(end[0], end[1]);
        spire(deep[0], deep[1]);
        wayBack(deep[1]);
        outOfThePit();
        shell();
        dress();
    }

    /**
     * Three wide at z -1 to 1: for x up to 5 it is open from the floor to y 0, from 6 to 9 three
     * high, beyond that four. The zone OPEN has the value of WAY, so shell walls it with brick.
     */
    private void wayIn() {
        for (int x = 0; x <= 16; x++) {
            int floor = way(x);
            for (int z = -1; z <= 1; z++) {
                for (int y = floor + 1; y <= (x > 9 ? floor + 4 : x > 5 ? floor + 3 : 0); y++) dig(x, y, z, OPEN);
            }
        }
    }

    private void galleries() {
        // Main gallery along z -1 to 1 from x 17 to 28, meeting the way in at x 16 and overlapping
        // the bridge's start at 26.
        hall(17, 28, -1, 1, L1, 3, GALLERY);

        hall(18, 20, -14, -2, L1, 3, GALLERY);

        // A chapel three times in four, otherwise a longer corridor ending in a side room; the
        // fourth candle matches the choice.
        boolean chapel = random.nextInt(4) > 0;
        if (chapel) {
            hall(20, 22, 2, 2, L1, 3, GALLERY);
            hall(18, 24, 3, 9, L1, 4, GALLERY);
        } else {
            hall(20, 22, 2, 12, L1, 3, GALLERY);
            hall(23, 26, 10, 12, L1, 3, GALLERY);
        }

        if (random.nextBoolean()) {
            hall(21, 25, -8, -6, L1, 3, GALLERY);
            hall(23, 25, -13, -9, L1, 3, GALLERY);
        }
        if (random.nextBoolean()) hall(10, 17, -13, -12, L1, 3, GALLERY);
        else hall(13, 17, -9, -7, L1, 3, GALLERY);

        candles.add(new Candle(new Cell(19, L1 + 1, 1), 3, true));
        candles.add(new Candle(new Cell(26, L1 + 1, -1), 2, true));
        candles.add(new Candle(new Cell(18, L1 + 1, -10), 2, true));
        candles.add(new Candle(chapel ? new Cell(24, L1 + 1, 9) : new Cell(20, L1 + 1, 12), 3, true));

        candles.add(new Candle(new Cell(8, -4, 1), 2, true));
        candles.add(new Candle(new Cell(8, -4, -1), 3, true));

        // Niche bases are gallery cells at both standing heights with x + z even, so every other
        // cell along a row.
        List<Cell> tried = new ArrayList<>();
        for (int x = 10; x <= 27; x++)
            for (int z = -14; z <= 12; z++)
                for (int y = L1 + 1; y <= L1 + 2; y++)
                    if (zone(x, y, z) == GALLERY && Math.floorMod(x + z, 2) == 0) tried.add(new Cell(x, y, z));
        Set<Cell> niches = new HashSet<>();
        for (Cell c : tried) {
            for (int[] d : SIDES) {
                Cell n = c.to(d[0], 0, d[1]);
                // A niche cell must lie at x 27 or less, still be LAND, and pass a 60 percent
                // roll; the roll is made only once the first two tests pass.
                if (n.x() > 27 || block(n.x(), n.y(), n.z()) != LAND || random.nextInt(10) >= 6) continue;
                // Two more LAND cells straight behind it and LAND on both flanks keep rock round
                // the niche.
                boolean clear = block(n.x() + d[0], n.y(), n.z() + d[1]) == LAND
                        && block(n.x() + 2 * d[0], n.y(), n.z() + 2 * d[1]) == LAND;
                for (int s : new int[] {-1, 1}) {
                    byte side = block(n.x() + s * d[1], n.y(), n.z() + s * d[0]);
                    clear &= side == LAND;
                }
                // The set drops a niche reached again from another neighbour; 80 percent of new
                // niches get a skull pointing back into the gallery.
                if (clear && niches.add(n) && random.nextInt(10) < 8) skulls.add(new Skull(n, -d[0], -d[1]));
            }
        }
        // Digging after the scan means every check above saw the galleries without niches.
        for (Cell n : niches) dig(n.x(), n.y(), n.z(), GALLERY);
    }

    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private void bridge() {
        // Gap widths are a permutation of 1 to 3: {1, 3, 2} one time in three, else one of the
        // other two equally.
        int[] gaps = random.nextInt(3) == 0 ? new int[] {1, 3, 2}
                : random.nextBoolean() ? new int[] {2, 3, 1} : new int[] {2, 1, 3};
        int[] at = {32 + random.nextInt(2), 37, 42 + random.nextInt(2)};

        // For x 29 to 46 the air above the deck is dug as ABYSS, changing only cells the abyss
        // left as LAND.
        for (int x = 26; x <= 50; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = L1 + 1; y <= L1 + 4; y++)
                    if (x > 28 && x < 47) dig(x, y, z, ABYSS);
            }

            boolean gone = false;
            // x lies in a gap when at[g] ≤ x < at[g] + gaps[g]; with at[0] = 32 and gaps[0] = 2, x
            // 32 and 33 get no deck.
            for (int g = 0; g < 3; g++) gone |= x >= at[g] && x < at[g] + gaps[g];
            if (gone) continue;
            put(x, L1, 0, BRICK);
            // Six in ten deck blocks get a brick beneath; side bricks at z ±1 line x below 30 and
            // above 46, and one in three cells from 34 + gaps[0] to 36.
            if (random.nextInt(10) < 6) put(x, L1 - 1, 0, BRICK);
            if (x < 30 || x > 46 || (x >= 34 + gaps[0] && x < at[1] && random.nextInt(3) == 0))
                for (int z : new int[] {-1, 1}) put(x, L1, z, BRICK);
        }

        hall(47, 52, -2, 2, L1, 3, GALLERY);
        for (int x = 47; x <= 52; x++)
            for (int z = -2; z <= 2; z++)
                put(x, L1, z, BRICK);
        candles.add(new Candle(new Cell(48, L1 + 1, 1), 3, true));
    }

    private Cell ledgeDown() {
        // 384 samples of an angle starting at -0.35 rad and turning by π to 1.1π in the negative
        // direction, with a height falling 16 from L1.
        double turn = Math.PI * (1.0 + random.nextDouble() * 0.10);
        int n = 384;

        List<int[]> path = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double t = -0.35 - i / (double) n * turn;
            int y = L1 + (int) Math.round(-16 * (i / (double) n));
            int[] c = null;
            // Searches inwards from 1.5 times the ellipse radius in steps of 0.02 and keeps the
            // first cell inside the abyss, the outermost, so the path hugs the wall. The height is
            // capped at L1 - 2 so the narrowing top does not pull it inwards; no hit throws.
            for (double r = 1.5; r > 0.5; r -= 0.02) {
                int x = (int) Math.round(CX + RX * Math.cos(t) * r);
                int z = (int) Math.round(RZ * Math.sin(t) * r);
                if (inAbyss(x, Math.min(y, L1 - 2), z)) { c = new int[] {x, z}; break; }
            }
            if (c == null) throw new IllegalStateException("no wall");
            if (path.isEmpty() || !Arrays.equals(path.get(path.size() - 1), c)) path.add(c);
        }

        List<int[]> way = new ArrayList<>();
        way.add(path.get(0));
        // Joins samples by unit steps, x first then z, so the path is 4-connected.
        for (int[] c : path) {
            int[] last = way.get(way.size() - 1);
            while (!Arrays.equals(last, c)) {
                last = last[0] != c[0]
                        ? new int[] {last[0] + Integer.signum(c[0] - last[0]), last[1]}
                        : new int[] {last[0], last[1] + Integer.signum(c[1] - last[1])};
                way.add(last);
            }
        }
        // Cut out loops where the traced path comes back to a cell it already passed.
        Map<Long, Integer> met = new HashMap<>();
        List<int[]> straight = new ArrayList<>();
        for (int[] c : way) {
            // x fills the high 32 bits and z the low; & binds tighter than ^, so z is masked
            // before the XOR.
            long key = (long) c[0] << 32 ^ c[1] & 0xffffffffL;
            Integer before = met.get(key);
            // On a revisit, straight is trimmed back to just after the earlier visit and the
            // trimmed cells are forgotten, removing the loop.
            if (before != null) {
                while (straight.size() > before + 1) {
                    int[] gone = straight.remove(straight.size() - 1);
                    met.remove((long) gone[0] << 32 ^ gone[1] & 0xffffffffL);
                }
            } else {
                met.put(key, straight.size());
                straight.add(c);
            }
        }
        way = straight;
        n = way.size();
        // This also keeps n - 8 positive for the hole placement below.
        if (n < 24) throw new IllegalStateException("too short a ledge");

        // Two falls of 4, at 28 to 36 and 68 to 76 percent of the way; with eight single steps the
        // total drop is 16, from L1 to L2.
        int firstFall = (int) (n * (0.28 + random.nextDouble() * 0.08));
        int secondFall = (int) (n * (0.68 + random.nextDouble() * 0.08));
        int[] heights = new int[n];
        int y = L1, done = 0;
        for (int i = 0; i < n; i++) {
            if (i == firstFall || i == secondFall) y -= 4;
            int want = (int) Math.round(8 * (i / (n - 1.0)));
            // want climbs from 0 to 8 over the path, and a step due on a fall index moves to the
            // next index. For n = 101, want = round(0.08 i), so single steps fall at i = 7, 19, 32
            // and so on.
            if (want > done && i != firstFall && i != secondFall) { y--; done++; }
            heights[i] = y;
        }
        // The last tread is pinned to L2; if the one before stands more than one higher, the draw
        // is rejected.
        heights[n - 1] = L2;
        if (heights[n - 2] - L2 > 1) throw new IllegalStateException("a step too high at the ledge's foot");

        Set<Integer> gone = new HashSet<>();
        // Up to four holes of one or two treads in 80 tries. The window from two before to one
        // after must avoid both ends, both falls and anything within two of an earlier hole, and
        // every step in it must match the step into from, so holes sit on straight runs.
        for (int tries = 0, holes = 0; tries < 80 && holes < 4; tries++) {
            int span = 1 + random.nextInt(2);
            // from ranges from 3 to n - 6.
            int from = 3 + random.nextInt(n - 8);
            boolean fits = true;
            for (int i = from - 2; i <= from + span + 1; i++) {
                fits &= i >= 1 && i < n - 1 && i != firstFall && i != secondFall && !gone.contains(i)
                        && !gone.contains(i - 2) && !gone.contains(i + 2);
                fits &= i < 1 || i >= n || (way.get(i)[0] - way.get(i - 1)[0] == way.get(from)[0] - way.get(from - 1)[0]
                        && way.get(i)[1] - way.get(i - 1)[1] == way.get(from)[1] - way.get(from - 1)[1]);
            }
            // A jump over the hole may land at most one lower.
            if (!fits || heights[from - 1] - heights[from + span] > 1) continue;
            for (int i = from; i < from + span; i++) gone.add(i);
            holes++;
        }

        for (int i = 0; i < n; i++) {
            int x = way.get(i)[0], z = way.get(i)[1];
            // Headroom is 4, or 7 after a fall of 4, reaching three above the tread before. The
            // three cells over the tread are then cleared of any block ranked BRICK or above.
            up(x, heights[i], z, i > 0 && heights[i - 1] - heights[i] > 1 ? 7 : 4, ABYSS);
            for (int k = 1; k <= 3; k++) {
                if (block(x, heights[i] + k, z) >= BRICK) put(x, heights[i] + k, z, OPEN);
            }
            // Hole treads are dug but get no brick and are not listed in ledge.
            if (gone.contains(i)) continue;
            put(x, heights[i], z, BRICK);
            ledge.add(new Cell(x, heights[i], z));
            // Half the treads get a brick beneath, only where that cell is open or LAND.
            if (random.nextBoolean() && (block(x, heights[i] - 1, z) == OPEN || block(x, heights[i] - 1, z) == LAND)) {
                put(x, heights[i] - 1, z, BRICK);
            }
        }

        // Once seven treads have passed since the last success a niche with two candles is tried;
        // since starts at 6 so index 2 qualifies at once. Holes and the last three treads are
        // skipped.
        int since = 6;
        for (int i = 2; i < n - 3; i++) {
            if (++since < 7 || gone.contains(i)) continue;
            if (niche(way.get(i)[0], heights[i] + 1, way.get(i)[1], ABYSS, 2)) since = 0;
        }

        // Links the ledge head to the bridge landing: one row at the head's z up to x 46, then the
        // band from min(z, -2) to max(z, -1) for x 47 to 49, bricked where needed.
        int[] head = way.get(0);
        for (int x = head[0]; x <= 49; x++)
            for (int z = Math.min(head[1], -2); z <= Math.max(head[1], -1); z++) {
                if (x < 47 && z != head[1]) continue;
                up(x, L1, z, 3, GALLERY);
                if (block(x, L1, z) == OPEN || block(x, L1, z) == LAND) put(x, L1, z, BRICK);
            }

        return new Cell(way.get(n - 1)[0], L2, way.get(n - 1)[1]);
    }

    /**
     * Tries the sides in SIDES order and digs the first neighbour walled by LAND above, below,
     * beyond and on both flanks, with a lit candle of count. Returns false and changes nothing if
     * no side qualifies.
     */
    private boolean niche(int x, int y, int z, byte zone, int count) {
        for (int[] d : SIDES) {
            int nx = x + d[0], nz = z + d[1];
            boolean rock = block(nx, y, nz) == LAND && block(nx, y - 1, nz) == LAND
                    && block(nx, y + 1, nz) == LAND && block(nx + d[0], y, nz + d[1]) == LAND;
            for (int s : new int[] {-1, 1}) rock &= block(nx + s * d[1], y, nz + s * d[0]) == LAND;
            if (!rock) continue;
            dig(nx, y, nz, zone);
            candles.add(new Candle(new Cell(nx, y, nz), count, true));
            return true;
        }
        return false;
    }

    private int[] maze(Cell foot) {
        // Column i sits at x = 4 + 4i (4 to 24) and row j at z = ez - 12 + 4j, centred on the
        // foot's z.
        int cols = 6, rows = 7;
        int ez = foot.z();

        // Rows span ez ± 12 with rock beyond, so ez must lie from -1 to 9.
        if (ez + 13 > Z1 - 3 || ez - 13 < -14) throw new IllegalStateException("the ledge comes down too far round");

        // Entry corridor from the maze's east side at x 25 to the foot, two high; its zone BRICK
        // has the value of MAZE, and the floor gets DEEP, which as a block code equals ROUGH.
        for (int x = 25; x <= foot.x(); x++) {
            if (x < foot.x()) up(x, L2, ez, 2, BRICK);
            put(x, L2, ez, DEEP);
        }
        // Going west from the foot, the first x whose cells at z ± 1 are LAND two high gets a
        // facing pair of candle alcoves; only column x of the corridor is relabelled GALLERY, the
        // other two keep their zone.
        for (int x = foot.x() - 1; x >= 26; x--) {
            if (block(x, L2 + 1, ez - 1) != LAND || block(x, L2 + 1, ez + 1) != LAND
                    || block(x, L2 + 2, ez - 1) != LAND || block(x, L2 + 2, ez + 1) != LAND) continue;
            for (int z : new int[] {ez - 1, ez + 1}) {
                dig(x, L2 + 1, z, GALLERY);
                candles.add(new Candle(new Cell(x, L2 + 1, z), 4, true));
            }
            for (int at = x; at >= x - 2; at--)
                for (int y = L2 + 1; y <= L2 + 2; y++) zones[index(at, y, ez)] = at == x ? GALLERY : zones[index(at, y, ez)];
            break;
        }

        // Grow a random spanning tree over the maze grid, starting from the side the ledge comes down.
        List<int[]> open = new ArrayList<>();
        Map<Integer, Integer> from = new HashMap<>();
        Map<Integer, Integer> depth = new HashMap<>();
        Set<Long> links = new LinkedHashSet<>();
        // Column 5, beside the entry corridor, middle row 3: key i * rows + j = 38.
        int start = (cols - 1) * rows + rows / 2;
        open.add(new int[] {cols - 1, rows / 2});
        depth.put(start, 0);
        int far = -1, farDepth = -1;
        while (!open.isEmpty()) {
            // Six times in ten the newest open cell grows, otherwise a random one.
            int q = random.nextInt(10) < 6 ? open.size() - 1 : random.nextInt(open.size());
            int[] a = open.get(q);

            List<int[]> next = new ArrayList<>();
            for (int[] d : SIDES) {
                int i = a[0] + d[0], j = a[1] + d[1];
                // depth doubles as the visited set.
                if (i < 0 || i >= cols || j < 0 || j >= rows || depth.containsKey(i * rows + j)) continue;
                next.add(new int[] {i, j});
            }
            // A cell with no unvisited neighbour is closed; the loop ends once all 42 cells are in
            // the tree.
            if (next.isEmpty()) { open.remove(q); continue; }
            int[] b = next.get(random.nextInt(next.size()));
            int ka = a[0] * rows + a[1], kb = b[0] * rows + b[1];
            from.put(kb, ka);
            depth.put(kb, depth.get(ka) + 1);
            links.add(link(ka, kb));
            // far is the deepest cell, by tree distance from the start, in the two western columns
            // at x 4 and 8.
            if (b[0] <= 1 && depth.get(kb) > farDepth) { far = kb; farDepth = depth.get(kb); }
            open.add(b);
        }

        // Two extra links to the cell one column east (k + rows) make loops; the column is drawn
        // below cols - 1 so it stays in the grid, and a link already present is absorbed by the
        // set.
        for (int i = 0; i < 2; i++) {
            int k = random.nextInt(cols - 1) * rows + random.nextInt(rows);
            links.add(link(k, k + rows));
        }

        Map<Integer, Integer> ways = new HashMap<>();
        // Each link is a straight corridor between two centres sharing a row or column, with zone
        // value MAZE. Four in ten are squeezed: inner cells get a LOW block on top, while centres
        // keep full height.
        for (long link : links) {
            int a = (int) (link >> 32), b = (int) link;
            ways.merge(a, 1, Integer::sum);
            ways.merge(b, 1, Integer::sum);
            boolean squeeze = random.nextInt(10) < 4;
            int x0 = mazeX(a / rows), z0 = mazeZ(a % rows, ez);
            int x1 = mazeX(b / rows), z1 = mazeZ(b % rows, ez);
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    up(x, L2, z, 2, BRICK);

                    boolean ends = (x == x0 && z == z0) || (x == x1 && z == z1);
                    if (squeeze && !ends) put(x, L2 + 2, z, LOW);
                }
        }

        // Dead ends have one link and are neither far nor start; all are counted, but only the
        // first six in key order get a skull pointing at the single neighbour. Key 10 linked to 17
        // gives a skull at column 1 pointing +1 on x.
        for (int key : depth.keySet()) {
            if (ways.getOrDefault(key, 0) != 1 || key == far || key == start) continue;
            deadEnds++;
            if (deadEnds > 6) continue;
            int near = -1;
            // Finds the neighbour by scanning every link for one containing key.
            for (long link : links) near = (int) (link >> 32) == key ? (int) link
                    : (int) link == key ? (int) (link >> 32) : near;
            skulls.add(new Skull(new Cell(mazeX(key / rows), L2 + 1, mazeZ(key % rows, ez)),
                    Integer.signum(near / rows - key / rows), Integer.signum(near % rows - key % rows)));
        }
        // far = 10 is column 1, row 3, so the niche and the crawl start at x 8, z ez.
        niche(mazeX(far / rows), L2 + 1, mazeZ(far % rows, ez), MAZE, 3);
        return new int[] {mazeX(far / rows), mazeZ(far % rows, ez)};
    }

    private static int mazeX(int i) { return 4 + i * 4; }
    private static int mazeZ(int j, int ez) { return ez - 12 + j * 4; }

    /**
     * Order-free key for a link, smaller key in the high half; keys stay below 42, so the int cast
     * of the low half returns the larger key.
     */
    private static long link(int a, int b) {
        return (long) Math.min(a, b) << 32 | Math.max(a, b);
    }

    /**
     * Water shaft down from L2 to L2 - 7, a two-high flooded tunnel nine blocks east, and a shaft
     * up to a dry gap at L2 - 4 and L2 - 3. dig runs before each put so LAND cells get the SUMP
     * zone before becoming WATER.
     */
    private int[] crawlAndDrops(int x0, int z) {
        for (int y = L2 - 7; y <= L2; y++) { dig(x0, y, z, SUMP); put(x0, y, z, WATER); swim++; }
        int x1 = x0 + 9;
        for (int x = x0; x <= x1; x++) {
            for (int y = L2 - 7; y <= L2 - 6; y++) { dig(x, y, z, SUMP); put(x, y, z, WATER); }
            swim++;
        }
        for (int y = L2 - 7; y <= L2 - 5; y++) { dig(x1, y, z, SUMP); put(x1, y, z, WATER); swim++; }
        for (int y = L2 - 7; y <= L2 - 1; y++) { dig(x0 + 1, y, z, SUMP); put(x0 + 1, y, z, WATER); }
        for (int y = L2 - 7; y <= L2 - 5; y++) { dig(x1 - 1, y, z, SUMP); put(x1 - 1, y, z, WATER); }
        dig(x1, L2 - 4, z, SUMP);
        dig(x1, L2 - 3, z, SUMP);

        // Lichen at x0, x0 + 3, x0 + 6 and x0 + 9 on alternate tunnel walls: +1 on z, then -1, +1,
        // -1.
        for (int x = x0; x <= x1; x += 3)
            lichens.add(new Lichen(new Cell(x, L2 - 6, z), 0, Math.floorMod(x - x0, 2) == 0 ? 1 : -1));
        lichens.add(new Lichen(new Cell(x0, L2 - 3, z), -1, 0));
        niche(x1 + 1, L2 - 4, z, DEEP, 2);

        // Each drop is two cells on the current floor, then the floor falls 4 and a 7-high column
        // spans both levels. From L2 - 5 four drops end at L2 - 21, which is L3.
        int floor = L2 - 5, x = x1 + 1;
        for (int drop = 0; drop < 4; drop++) {
            for (int k = 0; k < 2; k++) up(x++, floor, z, 3, DEEP);
            floor -= 4;
            up(x, floor, z, 7, DEEP);
        }
        for (int at = x; at <= 20; at++) up(at, floor, z, 2, DEEP);
        return new int[] {x, z};
    }

    /**
     * Ellipse round (CX - 1, SPIRE_Z) with half-widths 8 on x and 6 on z, above PIT, under a roof
     * at L3 + 2 on the rim rising to L3 + 6 in the middle.
     */
    private static boolean inCave(int x, int y, int z) {
        double out = Math.hypot((x - CX + 1) / 8.0, (z - SPIRE_Z) / 6.0);
        return y > PIT && out < 1 && y <= L3 + 2 + 4 * Math.sqrt(1 - out * out);
    }

    // Fills the abyss below the dome ceiling, which steps down towards the scree on the north side.
    private void dome() {
        // Only cells still OPEN and zoned ABYSS become ROCK. For z = -6, x = 38 the top is DOME -
        // 9 + clamp(3, 6) = -47.
        for (int x = X0; x <= X1; x++)
            for (int z = -14; z <= 14; z++) {

                int top = SCREE;
                if (z >= -4) top = DOME;
                else if (z == -5) top = DOME - 3 + clamp(x - 35, 3);
                else if (z == -6) top = DOME - 9 + clamp(41 - x, 6);
                else if (z == -7) top = DOME - 16 + clamp(x - 34, 7);
                for (int y = Y0 + 5; y <= top; y++)
                    if (block(x, y, z) == OPEN && zone(x, y, z) == ABYSS) put(x, y, z, ROCK);
            }
    }

    /**
     * Limits of to the range 0 to most.
     */
    private static int clamp(int of, int most) { return Math.max(0, Math.min(most, of)); }

    private void spire(int x, int z) {

        // Hall at L3 across x 20 to 26, from the drops' row (or -3) to SPIRE_Z + 2.
        hall(20, 26, Math.min(z, -3), Math.max(z, SPIRE_Z + 2), L3, 3, DEEP);

        // carve, because dome has already filled this part of the abyss with rock that dig would
        // not open.
        for (int cx = CX - 9; cx <= CX + 7; cx++)
            for (int cz = SPIRE_Z - 6; cz <= SPIRE_Z + 6; cz++)
                for (int y = Y0 + 5; y <= L3 + 6; y++)
                    if (inCave(cx, y, cz)) carve(cx, y, cz, CAVE);

        // Rock spire round (CX, SPIRE_Z) up to L3: radius 2.6 in its top two layers, lower down
        // 0.06 wider per block below L3 with a ±0.5 sine wobble.
        for (int y = Y0 + 5; y <= L3; y++) {
            double wide = y >= L3 - 1 ? 2.6 : 2.6 + (L3 - y) * 0.06 + 0.5 * Math.sin(y * 0.9);
            for (int sx = CX - 5; sx <= CX + 5; sx++)
                for (int sz = SPIRE_Z - 5; sz <= SPIRE_Z + 5; sz++)
                    if (Math.hypot(sx - CX, sz - SPIRE_Z) < wide) put(sx, y, sz, ROCK);
        }

        // A 5 by 5 space four high is cut above L3, leaving the spire top at L3.
        for (int sx = CX - 2; sx <= CX + 2; sx++)
            for (int sz = SPIRE_Z - 2; sz <= SPIRE_Z + 2; sz++)
                for (int y = L3 + 1; y <= L3 + 4; y++) carve(sx, y, sz, CAVE);

        // Path from x CX - 11 to CX - 2, starting 1 to 3 below SPIRE_Z on z, jogging one row at
        // bend and returning to SPIRE_Z at back, 3 or 4 further east.
        int pz = SPIRE_Z - 1 - random.nextInt(3);
        int bend = CX - 9 + random.nextInt(2);
        int back = bend + 3 + random.nextInt(2);
        for (int px = CX - 11; px <= CX - 2; px++) {
            if (px == bend || px == back) {
                int to = px == bend ? pz + (random.nextBoolean() ? 1 : -1) : SPIRE_Z;
                // At a turn the whole z run between the rows is cut so the path stays connected.
                for (int at = Math.min(pz, to); at <= Math.max(pz, to); at++) path(px, at);
                pz = to;
            }
            path(px, pz);
        }

        for (int[] c : new int[][] {{CX + 1, SPIRE_Z + 2}, {CX + 1, SPIRE_Z - 2}, {CX + 2, SPIRE_Z + 1}, {CX + 2, SPIRE_Z - 1}}) {
            put(c[0], L3, c[1], ROCK);
            candles.add(new Candle(new Cell(c[0], L3 + 1, c[1]), 4, true));
        }
    }

    /**
     * Floors the passage with brick unless that cell is already ROCK.
     */
    private void path(int x, int z) {
        for (int y = L3 + 1; y <= L3 + 3; y++) carve(x, y, z, CAVE);
        if (block(x, L3, z) != ROCK) put(x, L3, z, BRICK);
    }

    /**
     * Along DOOR_X at L3 the corridor is zoned DEEP north of DOOR_Z and DOOR from there south to
     * -22; at DOOR_Z it is two high and both cells become DOOR blocks.
     */
    private void wayBack(int z) {
        int x = DOOR_X;
        int south = Math.min(z, -3);
        for (int at = south; at >= -22; at--)
            up(x, L3, at, at == DOOR_Z ? 2 : 3, at > DOOR_Z ? DEEP : DOOR);
        for (int y = L3 + 1; y <= L3 + 2; y++) put(x, y, DOOR_Z, DOOR);
        niche(x, L3 + 2, DOOR_Z + 2, DEEP, 3);

        // A square loop walked round and round, climbing until it reaches the galleries.
        List<int[]> loop = new ArrayList<>();
        // 26 cells round the rectangle x DOOR_X - 8 to DOOR_X, z -22 to -17.
        for (int k = 1; k <= 8; k++) loop.add(new int[] {x - k, -22});
        for (int k = 1; k <= 5; k++) loop.add(new int[] {x - 8, -22 + k});
        for (int k = 1; k <= 8; k++) loop.add(new int[] {x - 8 + k, -17});
        for (int k = 1; k <= 5; k++) loop.add(new int[] {x, -17 - k});

        int y = L3, steps = 0;
        int[] at = loop.get(0);
        List<int[]> blind = new ArrayList<>();
        // Steps rise one except where steps % 13 is 3, 4 or 9, so a 26-step lap climbs 20, well
        // over the 3-cell headroom, and laps never meet. L3 to L1 + 3 takes 40 rises, 52 steps;
        // then it walks level until it stands at (19, -17).
        while (y < L1 + 3 || at[0] != 19 || at[1] != -17) {
            at = loop.get(steps % loop.size());
            boolean flat = y >= L1 + 3 || steps % 13 == 3 || steps % 13 == 4 || steps % 13 == 9;
            if (!flat) y++;
            up(at[0], y, at[1], 3, DOOR);
            // Level steps at steps % 13 == 3 below the top become spots for blind spurs.
            if (flat && steps % 13 == 3 && y < L1 + 3) blind.add(new int[] {at[0], y, at[1]});
            steps++;
        }

        int ends = 0;
        for (int[] b : blind) {
            // Spurs lead away from the loop: along x from the west or east side, otherwise along
            // z; those with dz +1, from the z -17 row, are skipped.
            int out = b[0] <= x - 8 ? -1 : b[0] >= x ? 1 : 0;
            int dz = out != 0 ? 0 : b[2] <= -22 ? -1 : 1;
            // far is drawn for every spot, before the skip test; at most four spurs, and a quarter
            // of the remaining spots are skipped.
            int far = 2 + random.nextInt(2);
            if (ends >= 4 || dz > 0 || random.nextInt(4) == 0) continue;
            // The spur plus one cell past it, four high and three wide, must be in the frame and
            // LAND; only the flanks of its first cell are excused.
            boolean clear = true;
            for (int k = 1; k <= far + 1; k++)
                for (int h = 0; h <= 3; h++)
                    for (int s = -1; s <= 1; s++) {
                        int cx = b[0] + out * k + (out == 0 ? s : 0);
                        int cz = b[2] + dz * k + (out == 0 ? 0 : s);
                        clear &= inFrame(cx, b[1] + h, cz) && (block(cx, b[1] + h, cz) == LAND
                                || (k == 1 && s != 0));
                    }
            if (!clear) continue;
            for (int k = 1; k <= far; k++) up(b[0] + out * k, b[1], b[2] + dz * k, 2, DOOR);
            skulls.add(new Skull(new Cell(b[0] + out * far, b[1] + 1, b[2] + dz * far), -out, -dz));
            ends++;
        }

        // From where the climb stops, links to z -13 and then x 19, and a shaft at (19, -13) from
        // L1 up to two above the climb's floor, opening into the gallery wing at x 18 to 20.
        for (int cz = Math.min(at[1], -13); cz <= Math.max(at[1], -13); cz++) up(at[0], y, cz, 2, DOOR);
        for (int cx = Math.min(at[0], 19); cx <= Math.max(at[0], 19); cx++) up(cx, y, -13, 2, DOOR);
        up(19, L1, -13, (y - L1) + 2, DOOR);
    }

    private void outOfThePit() {

        // Passage on the scree at z -8 from x 27 to CX - 1, then a stair at x 26 climbing 8 from
        // SCREE to L3 while z runs from -8 to -16.
        for (int at = 27; at <= CX - 1; at++) up(at, SCREE, -8, 3, DOOR);
        for (int k = 0; k <= 8; k++) up(DOOR_X + 4, SCREE + k, -8 - k, 3, DOOR);

        for (int at = DOOR_X + 1; at <= DOOR_X + 3; at++) up(at, L3, -16, 3, DOOR);

        // Pit corridor at z 0, three high above PIT, cut through the dome's rock; cells already
        // open keep their zone.
        for (int x = 27; x <= CX; x++)
            for (int y = PIT + 1; y <= PIT + 3; y++)
                if (block(x, y, 0) != OPEN) carve(x, y, 0, DEEP);
        int y = PIT, x = 27;
        // Stair from (27, PIT) west one block per rise: 13 steps to L3, ending at x 14, then a
        // corridor along z 2 to DOOR_X - 2.
        while (y < L3) { x--; y++; up(x, y, 0, 3, DEEP); }
        up(x, L3, 1, 3, DEEP);
        for (int at = x; at <= DOOR_X - 2; at++) up(at, L3, 2, 2, DEEP);
    }

    // Walls every open cell in with stone that suits its zone.
    private void shell() {

        // Stone is queued during the scan and laid afterwards; the LAND recheck when laying lets
        // the first queued stone win where a cell borders several zones.
        List<int[]> laid = new ArrayList<>();
        for (int x = X0; x <= X1; x++)
            for (int z = Z0; z <= Z1; z++)
                for (int y = Y0; y <= 0; y++) {
                    byte here = block(x, y, z);
                    if (here != OPEN && here != WATER && here != LOW) continue;
                    byte zone = zone(x, y, z);
                    // Brick for WAY and GALLERY, rock for ABYSS and CAVE, rough stone for every
                    // other zone.
                    byte stone = zone == WAY || zone == GALLERY ? BRICK : zone == ABYSS || zone == CAVE ? ROCK : ROUGH;
                    for (int[] d : new int[][] {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
                        int nx = x + d[0], ny = y + d[1], nz = z + d[2];
                        // Any other neighbour outside the frame means an opening reaches the edge,
                        // and the draw is rejected.
                        if (ny > 0 || open(nx, ny, nz)) continue;
                        if (!inFrame(nx, ny, nz)) throw new IllegalStateException("open at the frame's edge");
                        if (block(nx, ny, nz) == LAND) laid.add(new int[] {nx, ny, nz, stone});
                    }
                }
        for (int[] l : laid) if (block(l[0], l[1], l[2]) == LAND) put(l[0], l[1], l[2], (byte) l[3]);
    }

    private void dress() {
        // Candles and skulls must stand on an OPEN cell above a block ranked BRICK or above.
        candles.removeIf(candle -> !stands(candle.at()));
        skulls.removeIf(skull -> block(skull.at().x(), skull.at().y(), skull.at().z()) != OPEN
                || block(skull.at().x(), skull.at().y() - 1, skull.at().z()) < BRICK);
        Set<Cell> taken = new HashSet<>();
        candles.forEach(candle -> taken.add(candle.at()));
        skulls.forEach(skull -> taken.add(skull.at()));

        taken.add(new Cell(CX + 1, L3 + 1, SPIRE_Z));
        // Cells below y -6 are visited once each and the first matching rule wins, so each cell
        // gets at most one new item; every roll is made only after the rule's other tests pass.
        for (int x = X0; x <= X1; x++)
            for (int z = Z0; z <= Z1; z++)
                for (int y = Y0; y < -6; y++) {
                    Cell c = new Cell(x, y, z);
                    if (block(x, y, z) != OPEN || taken.contains(c)) continue;
                    byte zone = zone(x, y, z);
                    boolean roof = block(x, y + 1, z) >= BRICK;
                    boolean floor = block(x, y - 1, z) >= BRICK;

                    // Spikes on the dome top for z -3 or more, on the scree for z below -8, and on
                    // the cave floor at Y0 + 5 for z above SPIRE_Z - 4, on a solid floor, 9 in 20.
                    if (((zone == ABYSS && y == DOME + 1 && z >= -3) || (zone == ABYSS && y == SCREE + 1 && z < -8)
                            || (zone == CAVE && y == Y0 + 5 && z > SPIRE_Z - 4)) && floor && random.nextInt(20) < 9) {
                        spikes.add(c);
                    } else if (roof && !floor && block(x, y - 2, z) == OPEN && (zone == GALLERY || zone == BACK)
                            && random.nextInt(24) == 0) {
                        webs.add(c);
                    } else if (floor && !roof && zone == GALLERY && x < 28 && z != 0 && corner(x, y, z)
                            && random.nextInt(5) == 0) {
                        bones.add(c);
                    } else if (floor && y == Y0 + 5 && (zone == DEEP || zone == CAVE) && x < CX - 4 && x > CX - 10 && z == 0
                            && random.nextInt(9) == 0) {
                        skulls.add(new Skull(c, -1, 0));
                    }
                }
    }

    /**
     * Solid on an x side and on a z side.
     */
    private boolean corner(int x, int y, int z) {
        return (block(x - 1, y, z) >= BRICK || block(x + 1, y, z) >= BRICK)
                && (block(x, y, z - 1) >= BRICK || block(x, y, z + 1) >= BRICK);
    }

    private boolean stands(Cell c) {
        return block(c.x(), c.y(), c.z()) == OPEN && block(c.x(), c.y() - 1, c.z()) >= BRICK;
    }
}

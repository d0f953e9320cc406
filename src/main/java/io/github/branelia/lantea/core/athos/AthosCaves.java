/*
 * Builds a fixed cave complex in local coordinates and returns it as lists of blocks, path steps,
 * fallen-tree blocks and shaft columns. The same class also holds static per-column terrain
 * helpers: signed distance, mound height, hollow depth, ramp and soil choice. Every public list
 * method creates a fresh instance and runs lay. lay collects carved air cells, wraps them in a
 * shell of wall and floor blocks, then overwrites chosen cells with decor. One seeded Random is
 * drawn in a fixed order, so repeated calls give the same plan.
 */
package io.github.branelia.lantea.core.athos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Чертёж пещер Афоса: залы, рельеф над ними, тропа, упавшее дерево и
 * шахты. Координаты локальные, от {@link #ORIGIN_X}/{@link #ORIGIN_Z}.
 */
public final class AthosCaves {

    /**
     * Расстояние со знаком до прямоугольника области: внутри — минус
     * глубина до ближайшей стороны, снаружи — расстояние до него.
     */
    public static double outside(final double x, final double z) {
        // Inside the rectangle dx and dz are both zero, so the depth branch runs. For example
        // (0,0) is 25 from both x sides, 47 from MIN_Z and 18 from MAX_Z, so it returns -18.
        // (30,0) has dx=5 and dz=0, so it returns 5. A point on a side returns zero.
        final double dx = Math.max(0.0, Math.max(MIN_X - x, x - MAX_X));
        final double dz = Math.max(0.0, Math.max(MIN_Z - z, z - MAX_Z));
        return dx == 0 && dz == 0
                ? -Math.min(Math.min(x - MIN_X, MAX_X - x),
                Math.min(z - MIN_Z, MAX_Z - z))
                : Math.hypot(dx, dz);
    }

    /**
     * One block of the plan: a local cell and its block-state string.
     */
    public record Placed(int x, int y, int z, String state) {
    }

    /** Все блоки комплекса одним списком. */
    public static List<Placed> build() {
        // Each call lays a fresh instance, and the fixed seed makes the result identical every
        // time, so lists from build, footpath, fallenTree and shafts match each other.
        final AthosCaves caves = new AthosCaves();
        caves.lay();
        final List<Placed> out = new ArrayList<>(caves.blocks.size());
        // Iteration follows LinkedHashMap insertion order: a cell keeps the position of its first
        // put even when later steps overwrite its state.
        caves.blocks.forEach((c, s) -> out.add(new Placed(c.x, c.y, c.z, s)));
        return out;
    }

    /** Тропа до входа. */
    public static List<Step> footpath() {
        final AthosCaves caves = new AthosCaves();
        caves.lay();
        // Returns the instance's own list, and the whole plan is laid just to produce it.
        return caves.path;
    }

    /** Блок упавшего дерева и точка, к которой он привязан. */
    public record Lying(int x, int y, int z, int atX, int atZ, String state) {
    }

    /** Упавшее дерево: корневой ком и ствол. */
    public static List<Lying> fallenTree() {
        final AthosCaves caves = new AthosCaves();
        caves.lay();
        // Root-ball blocks carry the ball centre (6,9) as atX/atZ, while trunk blocks carry their
        // own column.
        return caves.tree;
    }

    /** Колонка, где нужно пробить шахту к поверхности. */
    public record Shaft(int x, int z) {
    }

    /**
     * Returns twelve columns in the order lay adds them: the four cells of each of the two wells,
     * then the four of the 2×2 opening above the middle hall.
     */
    public static List<Shaft> shafts() {
        final AthosCaves caves = new AthosCaves();
        caves.lay();
        return caves.shafts;
    }

    public record Step(int x, int z, String state) {
    }

    /**
     * Origin of local coordinates in world blocks; nearPath subtracts it and byColumnChunk adds
     * it.
     */
    public static final int ORIGIN_X = 600;
    public static final int ORIGIN_Z = -165;

    /**
     * Lowest air layer of the halls and passages. Floor blocks go one below, at FLOOR-1, while
     * carpets, torches and pillars start at this layer.
     */
    public static final int FLOOR = -4;

    public static final int ROOMS_MIN_X = -17;
    public static final int ROOMS_MAX_X = 17;
    public static final int ROOMS_MIN_Z = -38;
    public static final int ROOMS_MAX_Z = -3;
    public static final int SHAFT_FROM = 3;

    /**
     * Outer rectangle used by outside. MAX_Z also marks where nearPath starts counting.
     */
    public static final int MIN_X = -25;
    public static final int MAX_X = 25;
    public static final int MIN_Z = -47;
    public static final int MAX_Z = 18;

    public static final double EASE = 12.0;

    /**
     * Local z where the footpath begins; lay walks from here back toward the entrance at z=-2.
     */
    public static final int PATH_FROM_Z = 129;

    public static final int NECKLACE_X = 5;
    public static final int NECKLACE_Y = FLOOR + 1;
    public static final int NECKLACE_Z = -15;
    public static final String NECKLACE_FACING = "west";

    static final String AIR = "minecraft:air";
    static final String CARVING = "lantea:athos_carving";

    /**
     * The ramp starts past this z. In surface its top is capped at floor + z - 3, so it rises one
     * block per step outward.
     */
    static final int RAMP_FROM = 3;

    static String carving(final int part) {
        return CARVING + "[facing=south,part=" + part + "]";
    }

    /** Блок с вариантом, зависящим от положения. */
    static String marked(final String block, final String facing, final int x, final int y, final int z) {
        // The variant reduces 7x+3y+13z with floorMod so negative coordinates still give 0..3. For
        // example (9,-2,-35) sums to -398, which gives variant 2.
        return "lantea:" + block + "[facing=" + facing + ",variant=" + Math.floorMod(x * 7 + y * 3 + z * 13, 4) + "]";
    }

    public static int pathX(final int z) {
        // A sine wiggle around x=-1 with amplitude 3, rounded, so results lie in -4..2. z=0 gives
        // -1 and z=9 gives 2.
        return (int) Math.round(-1.0 + 3.0 * Math.sin(z * 0.18));
    }

    /** Рядом ли мировая точка с тропой. */
    public static boolean nearPath(final int x, final int z) {
        // Converts world z to local z and compares x after subtracting ORIGIN_X. Only the stretch
        // from MAX_Z to PATH_FROM_Z counts, so steps that footpath lays nearer the entrance, down
        // to z=-2, are not reported.
        final int lz = z - ORIGIN_Z;
        if (lz >= MAX_Z && lz <= PATH_FROM_Z) {
            return Math.abs(x - ORIGIN_X - pathX(lz)) <= 2;
        }
        return false;
    }

    public static int mound(final int localX, final int localZ) {
        // Terrain height is the higher of the hill over the halls and the bank near the entrance.
        return Math.max(hill(localX, localZ), bank(localX, localZ));
    }

    /** Насколько углублена ложбина перед входом: от 0 до 1. */
    public static double hollow(final int x, final int z) {
        // edge fades from 0 at |x|=6 to 1 at |x|=11, and back fades from 0 at z=3 to 1 at z=6. For
        // example (8,4) gives edge 0.4 and back 1/3, so depth is 0.6. Depth is full wherever |x|≤6
        // and z≤3.
        if (x >= -11 && x <= 11 && z >= -3 && z <= 6) {
            final double edge = Math.max(0.0, (Math.abs(x) - 6) / 5.0);
            final double back = Math.max(0.0, (z - 3) / 3.0);
            return Math.max(0.0, 1.0 - Math.max(edge, back));
        }
        return 0.0;
    }

    public static boolean onRamp(final int x, final int z) {
        // The ramp is three columns wide, centred on pathX, for local z 4..18.
        return z > RAMP_FROM && z <= MAX_Z && Math.abs(x - pathX(z)) <= 1;
    }

    public static int surface(final int x, final int z, int top, final int floor) {
        // The hollow pulls top toward floor by the fraction dig, and the ramp can only lower it
        // further. For example, with top 10 and floor -4 at (0,0), dig is 1 and the result is -4.
        // On the ramp at (2,10) hollow is 0, so the cap -4+10-3 gives 3.
        final double dig = hollow(x, z);
        if (dig > 0.0) {
            top = (int) Math.round(top - (top - floor) * dig);
        }
        if (onRamp(x, z)) {
            top = Math.min(top, floor + z - RAMP_FROM);
        }
        return top;
    }

    /** Детерминированный хэш колонки в диапазоне 0..99. */
    private static int mix(final int x, final int z, final int salt) {
        // The same x, z and salt always give the same value, and the salt keeps the topsoil and
        // hollowFloor picks unrelated for one column. Multiplications wrap around, and floorMod
        // still keeps the result in 0..99.
        int h = x * 73856093 ^ z * 19349663 ^ salt * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        return Math.floorMod(h, 100);
    }

    public static String topsoil(final int x, final int z) {
        // Hash values 0–61 give grass, 62–73 coarse dirt, 74–89 podzol and 90–99 rooted dirt.
        final int h = mix(x, z, 1);
        return h < 62 ? "minecraft:grass_block"
                : h < 74 ? "minecraft:coarse_dirt" : h < 90 ? "minecraft:podzol" : "minecraft:rooted_dirt";
    }

    public static String hollowFloor(final int x, final int z) {
        // Hash values 0–39 give coarse dirt, 40–69 grass, 70–84 rooted dirt and 85–99 gravel.
        final int h = mix(x, z, 2);
        return h < 40 ? "minecraft:coarse_dirt"
                : h < 70 ? "minecraft:grass_block" : h < 85 ? "minecraft:rooted_dirt" : "minecraft:gravel";
    }

    static int hill(final int x, final int z) {
        // A round hill of radius 21 centred on z=-24, height 7.5. Where it rises above 0.8, a ±0.6
        // sine ripple roughens it. At (0,-24) the ripple is zero and 7.5 rounds to 8.
        final double b = bump(x, z, 0.0, -24.0, 21.0, 21.0, 7.5, 0.6);
        return (int) Math.round(b > 0.8 ? b + 0.6 * Math.sin(x * 0.7) * Math.cos(z * 0.5) : b);
    }

    static int bank(final int x, final int z) {
        // The bump has an x radius of 99, so along does the real x fading, reaching 0 at |x|=24.
        // At (0,9) the bank is 4.2, which rounds to 4.
        final double along = Math.max(0.0, 1.0 - Math.pow(x / 24.0, 4.0));
        return (int) Math.round(bump(x, z, 0.0, 9.0, 99.0, 7.5, 4.2, 1.1) * along);
    }

    /** Эллиптический бугор высоты {@code h} с центром (cx, cz); {@code p} задаёт крутизну. */
    private static double bump(final double x, final double z, final double cx, final double cz,
                               final double rx, final double rz, final double h, final double p) {
        // r2 is the squared distance scaled by the radii. Outside the ellipse the result is 0; at
        // the centre it is h.
        final double r2 = Math.pow((x - cx) / rx, 2.0) + Math.pow((z - cz) / rz, 2.0);
        return r2 >= 1.0 ? 0.0 : h * Math.pow(1.0 - r2, p);
    }

    /**
     * Grid key; record equality lets freshly made Cell instances find entries in blocks and air.
     */
    private record Cell(int x, int y, int z) {
    }

    private final Map<Cell, String> blocks = new LinkedHashMap<>();
    /**
     * Filled by room before any block is placed; the shell is derived from it.
     */
    private final Set<Cell> air = new HashSet<>();
    private final List<Step> path = new ArrayList<>();
    private final List<Lying> tree = new ArrayList<>();
    private final List<Shaft> shafts = new ArrayList<>();

    // Фиксированное зерно: чертёж всегда одинаков.
    private final Random random = new Random(1612L);

    private AthosCaves() {
    }

    private void put(final int x, final int y, final int z, final String state) {
        blocks.put(new Cell(x, y, z), state);
    }

    private String get(final int x, final int y, final int z) {
        // Returns null for cells that were never placed, and the hanging-roots scan relies on
        // that.
        return blocks.get(new Cell(x, y, z));
    }

    @SafeVarargs
    private String pick(final Map.Entry<String, Integer>... weighted) {
        // Sums the weights, then subtracts each weight from one roll until it goes negative. For
        // example, weights 40/30/30 with roll 55 pass dirt (15 left) and stop at coarse dirt. Each
        // call draws once from the shared Random, so adding or reordering picks changes every
        // later choice. An empty argument list makes total zero, and nextInt(0) throws
        // IllegalArgumentException.
        int total = 0;
        for (final Map.Entry<String, Integer> w : weighted) {
            total += w.getValue();
        }
        int roll = random.nextInt(total);
        for (final Map.Entry<String, Integer> w : weighted) {
            roll -= w.getValue();
            if (roll < 0) return w.getKey();
        }
        return weighted[weighted.length - 1].getKey();
    }

    private static Map.Entry<String, Integer> w(final String state, final int weight) {
        return Map.entry(state, weight);
    }

    private String wall() {
        return pick(
                w("minecraft:stone_bricks", 32),
                w("minecraft:cracked_stone_bricks", 20),
                w("minecraft:mossy_stone_bricks", 10),
                w("minecraft:polished_andesite", 22),
                w("minecraft:andesite", 10),
                w("minecraft:stone", 6)
        );
    }

    private String earth() {
        return pick(w("minecraft:dirt", 40), w("minecraft:coarse_dirt", 30), w("minecraft:rooted_dirt", 30));
    }

    /**
     * Adds the inclusive box to air only; blocks are written later in lay.
     */
    private void room(final int x0, final int x1, final int z0, final int z1, final int y0, final int y1) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) air.add(new Cell(x, y, z));
            }
        }
    }

    private void lay() {
        // Carved space runs from the entrance cell at z=-3 north to the big hall at z -36..-22.
        // Side halls are reached through one-wide passages at x=±9.
        room(0, 0, -3, -3, -4, -3);
        room(-1, 1, -11, -4, -4, -2);
        room(-5, 5, -20, -12, -4, -1);
        room(-1, 1, -21, -21, -4, -1);
        room(-8, 8, -36, -22, -4, 1);
        room(-9, -9, -30, -28, -4, -2);
        room(-15, -10, -34, -24, -4, -2);
        room(9, 9, -30, -28, -4, -2);
        room(10, 15, -34, -24, -4, -2);

        // Five one-cell alcoves on each outer side wall, at odd z from -33 to -25.
        for (int z = -33; z <= -25; z += 2) {
            room(-16, -16, z, z, -4, -3);
            room(16, 16, z, z, -4, -3);
        }

        // Each well is a 2×2 layer of air at y=2, above the big hall's top air at y=1, and each of
        // its columns is recorded as a shaft.
        final int[][] wells = {{-5, -30}, {4, -30}};
        for (final int[] well : wells) {
            for (int dx = 0; dx <= 1; dx++) {
                for (int dz = 0; dz <= 1; dz++) {
                    room(well[0] + dx, well[0] + dx, well[1] + dz, well[1] + dz, 2, 2);
                    shafts.add(new Shaft(well[0] + dx, well[1] + dz));
                }
            }
        }

        for (int dx = 4; dx <= 5; dx++) {
            for (int dz = -19; dz <= -18; dz++) {
                // A 2×2 column of air at y 0..2 above the middle hall, whose air ends at y=-1.
                room(dx, dx, dz, dz, 0, 2);
                shafts.add(new Shaft(dx, dz));
            }
        }

        // Оболочка: всё, что касается воздуха, кроме мест перед входом и выше y = 2.
        final Set<Cell> shell = new HashSet<>();
        // Diagonal neighbours are included so edges and corners get walls too. The y<3 limit stops
        // the shell below the well layer, so nothing caps the shafts from above.
        for (final Cell c : air) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        final Cell n = new Cell(c.x + dx, c.y + dy, c.z + dz);
                        if (!air.contains(n) && n.z <= -3 && n.y < 3) shell.add(n);
                    }
                }
            }
        }

        // Порядок HashSet не постоянен; сортируем, чтобы случайные выборы шли всегда одинаково.
        final List<Cell> ordered = new ArrayList<>(shell);
        // Sorts by x, then y, then z.
        ordered.sort((a, b) -> a.x != b.x ? Integer.compare(a.x, b.x)
                : a.y != b.y ? Integer.compare(a.y, b.y)
                : Integer.compare(a.z, b.z));
        for (final Cell c : ordered) {
            // A floor cell is a shell cell directly under lowest-layer air. The middle hall (z
            // -20..-12) and the side halls (|x|>9) get earthy floors; the rest get brick. Because
            // && binds tighter than ||, the z range is a single clause.
            if (c.y == FLOOR - 1 && air.contains(new Cell(c.x, c.y + 1, c.z))) {
                if (c.z >= -20 && c.z <= -12 || c.x < -9 || c.x > 9) {
                    put(c.x, c.y, c.z,
                            pick(w("minecraft:coarse_dirt", 45), w("minecraft:gravel", 25), w("minecraft:dirt", 15),
                                    w("minecraft:rooted_dirt", 15)));
                } else {
                    put(c.x, c.y, c.z,
                            pick(w("minecraft:stone_bricks", 40), w("minecraft:cracked_stone_bricks", 25),
                                    w("minecraft:polished_andesite", 20), w("minecraft:coarse_dirt", 15)));
                }
                continue;
            }
            // Every remaining shell cell, ceilings included, becomes wall.
            put(c.x, c.y, c.z, wall());
        }

        // Written after the shell, so these entries follow the shell in build order; later puts
        // still replace them.
        for (final Cell c : air) blocks.put(c, "minecraft:air");

        // Передняя стена у входа, выше к середине.
        for (int x = -7; x <= 7; x++) {
            // The top depends on |x|: 2 for ≤4, 1 for 5–6 and 0 for 7. For example x=5 fills y
            // -4..1. Cells already carved, such as the entrance at x=0, are left open.
            final int top = Math.abs(x) <= 4 ? 2 : Math.abs(x) <= 6 ? 1 : 0;
            for (int y = FLOOR; y <= top; y++) {
                if (!air.contains(new Cell(x, y, -3))) put(x, y, -3, wall());
            }
        }
        for (final int x : new int[]{-4, 4}) {
            // At x=±4 a hole is cut through the front wall at y=-2, with polished andesite one
            // block behind it at z=-4.
            put(x, -2, -3, "minecraft:air");
            put(x, -2, -4, "minecraft:polished_andesite");
        }
        // This row sits directly above the entrance opening, whose air ends at y=-3.
        for (int x = -1; x <= 1; x++) put(x, -2, -3, "minecraft:polished_andesite");

        // Колонны в большом зале.
        for (final int px : new int[]{-4, 4}) {
            for (final int pz : new int[]{-26, -32}) {
                // Each pillar fills y -4..1, the big hall's full air height, with chiseled bricks
                // at both ends.
                for (int y = FLOOR; y < 2; y++) {
                    put(px, y, pz,
                            y != FLOOR && y != 1 ? "minecraft:polished_andesite" : "minecraft:chiseled_stone_bricks");
                }
            }
        }

        for (int x = -3; x <= 3; x++) {
            // Part numbers run 0..20 from the bottom left, as part = x+3 + 7(y+3); for example
            // x=3, y=-1 gives 20. The carving sits on the big hall's back wall at z=-37.
            for (int y = -3; y <= -1; y++) put(x, y, -37, carving(x + 3 + 7 * (y - FLOOR - 1)));
        }

        for (int z = -35; z <= -23; z += 2) {
            // Skips z=-29, the only odd z in -30..-28, where the side passages at x=±9 open.
            if (z < -30 || z > -28) {
                put(-9, -2, z, marked("athos_relief", "east", -9, -2, z));
                put(9, -2, z, marked("athos_relief", "west", 9, -2, z));
            }
        }
        for (final int x : new int[]{-7, -5, 5, 7}) {
            put(x, -2, -21, marked("athos_relief", "north", x, -2, -21));
        }
        for (final int z : new int[]{-19, -16, -13}) {
            put(-6, -2, z, marked("athos_relief", "east", -6, -2, z));
            put(6, -2, z, marked("athos_relief", "west", 6, -2, z));
        }

        // These glyphs sit above the passage at z=-21, whose air ends at y=-1.
        for (int x = -2; x <= 2; x++) put(x, 0, -21, marked("athos_glyphs", "north", x, 0, -21));
        for (int z = -31; z <= -27; z++) {
            // These glyphs sit at y=-1, above the side passages, whose air ends at y=-2.
            put(-9, -1, z, marked("athos_glyphs", "east", -9, -1, z));
            put(9, -1, z, marked("athos_glyphs", "west", 9, -1, z));
        }

        for (final int x : new int[]{-2, 2}) {
            put(x, -1, -20, "minecraft:stone_brick_stairs[facing=south]");
            put(x, -2, -20, "minecraft:stone_brick_stairs[facing=south]");
        }

        for (int z = -33; z <= -25; z += 2) {
            // Two picks per alcove, west then east, which fixes the order of random draws.
            put(-16, FLOOR, z, pick(w("minecraft:brown_carpet", 60), w("minecraft:light_gray_carpet", 40)));
            put(16, FLOOR, z, pick(w("minecraft:brown_carpet", 60), w("minecraft:light_gray_carpet", 40)));
        }
        for (final int[] c : new int[][]{{-13, -26}, {-12, -31}, {-14, -33}}) {
            put(c[0], FLOOR, c[1], "minecraft:brown_carpet");
        }

        // Осыпь земли в углу восточного зала.
        for (int x = 11; x <= 16; x++) {
            for (int z = -34; z <= -30; z++) {
                for (int y = FLOOR; y <= -2; y++) {
                    // The pile rises toward high x and low z: y-FLOOR may not exceed
                    // 0.6(x-10)+0.3(-29-z). At (16,-34) the limit is 5.1, so all of y -4..-2
                    // fills. At (11,-30) it is 0.9, so only y=-4 fills. The x range reaches 16, so
                    // the pile overwrites alcove and shell cells there.
                    if (y - FLOOR <= (x - 10) * 0.6 + (-29 - z) * 0.3) put(x, y, z, earth());
                }
            }
        }

        for (int x = 16; x <= 19; x++) {
            for (int y = FLOOR; y <= FLOOR + 1; y++) {
                // Two layers of dirt spill along z=-26 through x 16..19, past the side hall's edge
                // at x=15.
                put(x, y, -26, pick(w("minecraft:dirt", 50), w("minecraft:rooted_dirt", 50)));
            }
        }

        for (final int[] c : new int[][]{{4, 0, -19}, {5, 0, -19}, {5, 0, -18}, {4, 0, -18}, {5, 1, -19}, {3, 0, -19}, {5, 0, -17}}) {
            // A heap under the 2×2 opening above the middle hall; the y offsets are relative to
            // FLOOR.
            put(c[0], FLOOR + c[1], c[2], earth());
        }

        // Свисающие корни: в случайных колонках под первым сплошным потолком.
        for (int i = 0; i < 26; i++) {
            // Picks x in -8..8 and z in -36..-12.
            final int x = random.nextInt(17) - 8;
            final int z = random.nextInt(25) - 36;
            // Scans down from y=1 and places roots in the first air cell under a recorded block
            // that is not air and not carving; null above means nothing was placed there. If the
            // same column comes up twice, the earlier roots count as the block above, so the
            // strand grows one block longer.
            for (int y = 1; y >= FLOOR; y--) {
                final String above = get(x, y + 1, z);
                if ("minecraft:air".equals(get(x, y, z))
                        && above != null && !"minecraft:air".equals(above)
                        && !above.startsWith("lantea:athos_carving")) {
                    put(x, y, z, "minecraft:hanging_roots");
                    break;
                }
            }
        }

        for (final int[] well : wells) {
            // Places one mangrove root on each side of the 2×2 well at y=2. For the well at
            // (-5,-30) these are (-6,-30), (-3,-29), (-5,-31) and (-4,-28).
            for (final int[] d : new int[][]{{-1, 0}, {2, 1}, {0, -1}, {1, 2}}) {
                put(well[0] + d[0], 2, well[1] + d[1], "minecraft:mangrove_roots");
            }
        }

        put(-1, FLOOR + 1, -6, "minecraft:wall_torch[facing=east]");
        put(1, FLOOR + 1, -10, "minecraft:wall_torch[facing=west]");
        put(-5, FLOOR + 1, -14, "minecraft:wall_torch[facing=east]");

        // Корневой ком упавшего дерева: эллипс в плоскости y–z, толщиной в два блока.
        final int px = 6;
        final int pz = 9;
        for (int y = 0; y < 7; y++) {
            for (int z = pz - 4; z <= pz + 4; z++) {
                // The ellipse has semi-axis 2.8 in y (7.84 = 2.8²) around y=2.2 and 3.6 in z
                // (12.96 = 3.6²). For example y=0, z=9 scores about 0.617, which is inside.
                if (Math.pow(y - 2.2, 2.0) / 7.84 + Math.pow(z - pz, 2.0) / 12.96 <= 1.0) {
                    for (int x = px; x <= px + 1; x++) {
                        // Only the second layer, x=7, draws here to drop about 45% of its blocks;
                        // that draw comes before pick, so it shifts every later choice.
                        if (x == px + 1 && random.nextDouble() < 0.45) continue;
                        tree.add(new Lying(x, y, z, px, pz,
                                pick(w("minecraft:rooted_dirt", 35), w("minecraft:mangrove_roots", 45),
                                        w("minecraft:dirt", 20))));
                    }
                }
            }
        }
        // Ствол: опускается от кома и прерывается над пандусом.
        for (int x = px - 1; x >= -20; x--) {
            // z drifts by round(0.12 per block), and lift falls from 3 at x=5 to 1 from x=3
            // onward. x=-20 lands at z=12, y=1. At z=9 pathX is 2, so x 1..3 are skipped as ramp
            // cells.
            final int z = pz + (int) Math.round((px - 1 - x) * 0.12);
            final int lift = Math.max(1, 3 - (px - 1 - x));
            if (onRamp(x, z)) continue;

            tree.add(new Lying(x, lift, z, x, z, "minecraft:dark_oak_log[axis=x]"));
            // сучья
            if (x == -3 || x == -9 || x == -14) {
                // Each branch is one vertical log above the trunk, at three fixed x.
                tree.add(new Lying(x, lift + 1, z, x, z, "minecraft:dark_oak_log[axis=y]"));
            }
        }

        for (int z = PATH_FROM_Z; z >= -2; z--) {
            // Each z keeps a step with chance 0.8. The second nextDouble is drawn only for kept
            // steps, so the draw sequence depends on earlier results.
            if (random.nextDouble() < 0.8) path.add(new Step(pathX(z), z,
                    random.nextDouble() < 0.7 ? "minecraft:dirt_path" : "minecraft:coarse_dirt"));
        }
    }

    /** Группирует блоки по чанкам мира: ключ — chunkX в старших 32 битах, chunkZ в младших. */
    public static Map<Long, List<Placed>> byColumnChunk(final List<Placed> plan) {
        final Map<Long, List<Placed>> out = new HashMap<>();
        for (final Placed p : plan) {
            // Shift binds tighter than & and |, so the key is (chunkX << 32) | (chunkZ & mask).
            // The mask stops a negative chunkZ from sign-extending over chunkX. For example local
            // (0,0) is world (600,-165), which is chunk (37,-11), giving key 37<<32 | 0xFFFFFFF5.
            final long key = (long) Math.floorDiv(ORIGIN_X + p.x, 16) << 32
                    | Math.floorDiv(ORIGIN_Z + p.z, 16) & 0xFFFFFFFFL;
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
        }
        return out;
    }
}

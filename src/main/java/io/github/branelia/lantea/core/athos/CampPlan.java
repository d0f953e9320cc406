package io.github.branelia.lantea.core.athos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The camp in the clearing: domed tents, canvas lean-tos, a cooking shelter, screens,
 * furnishings and a watch platform.
 * <p>
 * The plan is computed fully in memory and is pure data ({@link #placed()}): every block
 * state is keyed by its packed position, later placements overwrite earlier ones unless
 * placed with {@code putIfFree}, and anything over the lake is dropped at the end.
 */
public final class CampPlan {

    /** A domed tent. {@code x/z} centre, {@code door} the side its mouth faces. */
    public record Tent(String id, int x, int z, double r, char door,
                       double wall, double top, int people) {}
    /** A rectangular canvas lean-to. {@code door} names the side that bears the door. */
    public record Ridge(String id, int x0, int x1, int z0, int z1, char door) {}
    /** One resolved block: where it stands, and as what state. */
    public record Placed(int x, int y, int z, String state) {}

    // Teyla's tent is the largest; the rest are numbered homes with their occupant counts.
    public static final List<Tent> TENTS = List.of(
            new Tent("teyla",    1, -15, 5.5, 'S', 2.5, 5.5, 1),
            new Tent("t1",     -23, -9, 3.5, 'S', 2.0, 4.0, 2),
            new Tent("t2",     -20, 10, 3.0, 'N', 2.0, 3.5, 2),
            new Tent("t3",     -11, -11, 4.0, 'S', 2.0, 4.5, 3),
            new Tent("t4",     -9, 9, 3.5, 'N', 2.0, 4.0, 3),
            new Tent("t5",     12, -9, 3.5, 'S', 2.0, 4.0, 3),
            new Tent("t6",     13, 11, 4.0, 'N', 2.0, 4.5, 3),
            new Tent("t7",     25, -10, 3.0, 'S', 2.0, 3.5, 2),
            new Tent("t8",     23, 8, 3.5, 'N', 2.0, 4.0, 2),
            new Tent("t9",    -27, -35, 3.5, 'S', 2.0, 4.0, 2),
            new Tent("t10",      0, -38, 4.0, 'S', 2.0, 4.5, 3),
            new Tent("t11",    23, -34, 3.5, 'S', 2.0, 4.0, 2),
            new Tent("t12",   -25, 34, 3.5, 'N', 2.0, 4.0, 3),
            new Tent("t13",     0, 36, 4.0, 'N', 2.0, 4.5, 3),
            new Tent("t14",    26, 31, 3.0, 'N', 2.0, 3.5, 2));

    public static final List<Ridge> RIDGES = List.of(
            new Ridge("store", -6,  6, 15, 21, 'N'),     // stores: bales, barrels, pots
            new Ridge("weave", -29, -17, -23, -17, 'N'), // the loom tent
            new Ridge("hides", 30, 38, 12, 18, 'N'));    // the hide tent

    /** The cooking shelter, {x0, x1, z0, z1}. */
    static final int[] COOK = {8, 16, -25, -20};

    // The clearing is an ellipse with these half-axes; only ground inside it is dressed.
    public static final double CLEARING_RX = 58, CLEARING_RZ = 46;
    static final double SQUARE_R = 6;

    /** Lanes as polylines; the last entry of each holds the lane width. */
    private static final double[][][] LANES = {
        {{-58, 1.5}, {-40, 0.5}, {-14, -1.0}, {0, 0.0}, {14, 1.0}, {46, -1.0}, {4.0}},   // the long main way
        {{1, -9.5}, {0, 0.0}, {-1, 15.0}, {3.0}},                                        // spur through the square to the stores
        {{-38, 0.5}, {-37, -18.0}, {-30, -28.0}, {-14, -30.0}, {0, -31.0}, {14, -30.0}, {28, -27.0}, {36, -16.0}, {38, -1.0}, {3.0}}, // loop past the negative-z tents
        {{-38, 0.5}, {-37, 16.0}, {-30, 26.0}, {-14, 28.0}, {0, 29.0}, {14, 28.0}, {28, 24.0}, {36, 14.0}, {38, -1.0}, {3.0}},         // loop past the positive-z tents
        {{0, -31}, {0, -34}, {2.0}},                                                     // -> t10
        {{-27, -31.5}, {-27, -29}, {2.0}},                                               // -> t9
        {{23, -30.5}, {23, -28.5}, {2.0}},                                               // -> t11
        {{0, 29}, {0, 32}, {2.0}},                                                       // -> t13
        {{-25, 30.5}, {-25, 27.5}, {2.0}},                                               // -> t12
        {{26, 28}, {26, 25.5}, {2.0}},                                                   // -> t14
        {{-23, -5.5}, {-22, -1}, {2.0}},                                                 // -> t1
        {{-20, 7.0}, {-21, 1}, {2.0}},                                                   // -> t2
        {{-11, -7}, {-10, -1}, {2.0}},                                                   // -> t3
        {{-9, 5.5}, {-8, 1}, {2.0}},                                                     // -> t4
        {{12, -5.5}, {11, 1}, {2.0}},                                                    // -> t5
        {{13, 7}, {14, 1}, {2.0}},                                                       // -> t6
        {{25, -7}, {24, 0}, {2.0}},                                                      // -> t7
        {{23, 4.5}, {23, 0}, {2.0}},                                                     // -> t8
        {{-23, -17}, {-23, -12.5}, {2.0}},                                               // -> the weave lean-to
        {{6.5, -15}, {12, -16}, {12, -20}, {2.0}},                                       // Teyla's tent -> the cooking shelter
        {{34, 12}, {36, 6.0}, {2.0}},                                                    // -> the hide tent
    };

    /** Flimsy partition screens {from x, z, to x, z}. */
    private static final int[][][] SCREENS = {
        {{19, -16}, {25, -16}}, {{19, 17}, {25, 17}},
        {{-15, 15}, {-9, 15}}, {{-5, -24}, {1, -24}}, {{-13, -41}, {-8, -42}},
        {{9, 40}, {14, 39}}, {{32, -38}, {38, -30}}};

    /** Braziers scattered through the camp. */
    private static final int[][] BRAZIERS = {
        {-31, 3}, {-17, -3}, {-6, 3}, {6, -3}, {17, 3}, {31, -3},
        {-4, 16}, {4, 16}, {-23, -15}, {-20, -27}, {8, -28}, {31, -23},
        {-20, 25}, {8, 26}, {32, 20}, {-39, -9}, {-39, 9}};
    /** Work-tables, barrels and wood piles. */
    private static final int[][] TABLES = {
        {-16, -5}, {16, 5}, {7, -5}, {-7, 6}, {12, -18}, {-12, -27}, {18, 25}, {-31, 21}};
    private static final int[][] BARRELS = {
        {-15, 5}, {18, -5}, {8, 6}, {-28, -5}, {29, 5}, {-9, -33}, {10, 33}, {30, -31}};
    private static final int[][] WOODPILES = {
        {-34, 24}, {18, -22}, {-10, 24}, {-36, -26}, {14, -40}};
    /** Hide racks {x, z, axis: 1=x 0=z}. */
    private static final int[][] RACKS = {{-33, 30, 1}, {-46, -20, 0}, {34, -40, 1}, {40, 22, 0}, {-5, 42, 1}};
    /** The watch platform {x0, x1, z0, z1}. */
    private static final int[] BANNER = {38, 41, -8, -6};

    private static final String[] HIDES = {"brown", "white", "light_gray", "brown", "black"};
    private static final String[] FURS = {"brown", "white", "orange", "brown"};
    /**
     * poppy and dandelion are listed twice, so each is drawn twice as often as the other blooms.
     */
    private static final String[] BLOOMS = {
        "poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy", "allium", "dandelion", "poppy"};

    private final Map<Long, String> blocks = new LinkedHashMap<>();
    // Fixed seed: the camp looks the same every run.
    private final Random random = new Random(1402);

    private static final String AIR = "minecraft:air";

    private CampPlan() {}

    /** Assemble the whole camp. The ground goes in first, so tents, ridges and
     *  furnishings placed afterwards overwrite it. */
    public static CampPlan build() {
        var plan = new CampPlan();
        plan.ground();
        plan.square();
        // Tents go in before the ridges, so where a lean-to overlaps a tent the lean-to wins.
        for (var tent : TENTS) plan.dome(tent);
        for (var ridge : RIDGES) plan.ridge(ridge);
        plan.cookShelter();
        plan.screens();
        plan.things();
        plan.banner();
        // After every other placement, so each bar sees its final neighbours; the lake filter
        // below still runs after it.
        plan.connectBars();
        // Nothing is placed over the lake.
        plan.blocks.keySet().removeIf(key -> CampLake.owns(unpackX(key), unpackZ(key)));
        return plan;
    }

    public List<Placed> placed() {
        var out = new ArrayList<Placed>(blocks.size());
        // In first-insertion order: overwriting a key keeps its original slot in the
        // LinkedHashMap.
        blocks.forEach((key, state) -> out.add(
                new Placed(unpackX(key), unpackY(key), unpackZ(key), state)));
        return Collections.unmodifiableList(out);
    }

    /** The planned state at a position, or null if nothing is planned there. */
    public String at(int x, int y, int z) {
        // A carved cell returns "minecraft:air", not null; null means nothing was ever planned
        // there. The scans in dome() and teylasTent() rely on telling the two apart.
        return blocks.get(pack(x, y, z));
    }

    /** How far a column lies outside the clearing ellipse: negative inside, 0 on its
     *  edge, positive beyond it. */
    public static double outside(double x, double z) {
        double e = Math.sqrt((x / CLEARING_RX) * (x / CLEARING_RX)
                + (z / CLEARING_RZ) * (z / CLEARING_RZ));
        // One unit of the ellipse norm scales to 52: the centre gives -52, (58, 0) gives 0 and
        // (116, 0) gives 52. lakeLevels compares this value directly with CampLake.outside.
        return (e - 1.0) * 104 / 2.0;
    }

    /** Whether this column belongs to the lake or lies further outside the clearing than
     *  outside the lake. */
    public static boolean lakeLevels(int x, int z) {
        // True where the lake claims the column, or where the lake's own outside measure is
        // smaller than the clearing's.
        return CampLake.owns(x, z) || CampLake.outside(x, z) < outside(x, z);
    }

    /** Total number of people living in the tents. */
    public static int people() {
        // 36 with the tents as listed.
        return TENTS.stream().mapToInt(Tent::people).sum();
    }

    // -------------------------------------------------------------------- helpers

    // 26 bits x, 26 bits z, 12 bits y, each sign-extended on unpacking.
    private static long pack(int x, int y, int z) {
        // Each coordinate is masked to its field, so x and z must lie in -2^25..2^25-1 and y in
        // -2048..2047; values beyond that wrap and share keys with other positions.
        return ((long) (x & 0x3FF_FFFF) << 38) | ((long) (z & 0x3FF_FFFF) << 12) | (y & 0xFFF);
    }

    private static int unpackX(long key) {
        // x holds the topmost 26 bits, so the arithmetic shift alone restores its sign.
        return (int) (key >> 38);
    }

    private static int unpackY(long key) {
        // Shifting the 12 y bits to the top and back with the arithmetic >> sign-extends them, so
        // y = -1, packed as 0xFFF, unpacks to -1 again.
        return (int) ((key << 52) >> 52);
    }

    private static int unpackZ(long key) {
        // The left shift drops the x bits; the arithmetic shift right then sign-extends z and
        // discards y.
        return (int) ((key << 26) >> 38);
    }

    private void put(int x, int y, int z, String state) {
        blocks.put(pack(x, y, z), state);
    }

    /** Only where nothing is planned yet -- never clobbers an earlier placement. */
    private void putIfFree(int x, int y, int z, String state) {
        blocks.putIfAbsent(pack(x, y, z), state);
    }

    private boolean free(int x, int y, int z) {
        var s = blocks.get(pack(x, y, z));
        return s == null || s.equals(AIR);
    }

    private static String mc(String name) {
        return "minecraft:" + name;
    }

    /** Distance from (x,z) to the lane's polyline; the lane's last entry holds its width, not a point. */
    static double laneDistance(double x, double z, double[][] lane) {
        double best = Double.MAX_VALUE;
        // i + 2 < length stops before the width entry, so only segments between real points are
        // measured; a lane with fewer than two points yields Double.MAX_VALUE and is never
        // reached.
        for (int i = 0; i + 2 < lane.length; i++) {
            double ax = lane[i][0], az = lane[i][1];
            double bx = lane[i + 1][0] - ax, bz = lane[i + 1][1] - az;
            // t is the projection onto the segment, clamped to 0..1, so past either end the
            // distance is to that endpoint. Consecutive points must differ, as the divisor is the
            // segment's squared length.
            double t = Math.max(0, Math.min(1, ((x - ax) * bx + (z - az) * bz) / (bx * bx + bz * bz)));
            best = Math.min(best, Math.hypot(x - ax - t * bx, z - az - t * bz));
        }
        return best;
    }

    /** On any lane, or on the central square. */
    public static boolean onLane(int x, int z) {
        // The extra half block takes in cells up to 6.5 from the origin.
        if (Math.hypot(x, z) <= SQUARE_R + 0.5) return true;
        for (var lane : LANES) {
            double width = lane[lane.length - 1][0];
            // Half the width either side of the centre line: the main way's 4.0 covers cells
            // within 2 of it.
            if (laneDistance(x, z, lane) <= width / 2) return true;
        }
        return false;
    }

    // ----------------------------------------------------------------- the ground

    private void ground() {
        int rx = (int) Math.ceil(CLEARING_RX);
        int rz = (int) Math.ceil(CLEARING_RZ);
        for (int x = -rx; x <= rx; x++) {
            for (int z = -rz; z <= rz; z++) {
                if (outside(x, z) > 0.0) continue;          // beyond the clearing
                if (CampLake.owns(x, z)) continue;           // the lake's own ground
                if (onLane(x, z)) {
                    // Every draw from the seeded generator shifts all later ones, so adding,
                    // removing or reordering a draw anywhere in build() reshuffles the whole camp.
                    int roll = random.nextInt(100);
                    put(x, -1, z, roll < 50 ? mc("coarse_dirt") : roll < 78 ? mc("packed_mud") : mc("rooted_dirt"));
                    continue;
                }
                if (nearTent(x, z, 2.5) && random.nextInt(100) < 55) {
                    put(x, -1, z, mc("coarse_dirt"));
                    continue;
                }
                put(x, -1, z, mc("grass_block"));
                // Drawn before the tent check below, so the sequence is consumed the same way
                // whether or not the cell is then skipped.
                int roll = random.nextInt(100);
                int flowers = nearTent(x, z, 4.5) ? 16 : 5;
                if (nearTent(x, z, 1.0)) continue;
                // Flowers on the first 16 (near a tent) or 5 of 100 rolls, short grass on the next
                // 10.
                if (roll < flowers) {
                    putIfFree(x, 0, z, mc(BLOOMS[random.nextInt(BLOOMS.length)]));
                } else if (roll < flowers + 10) {
                    putIfFree(x, 0, z, mc("short_grass"));
                }
            }
        }
    }

    /** Within the given margin of any tent or lean-to. */
    private static boolean nearTent(int x, int z, double margin) {
        for (var t : TENTS) {
            if (Math.hypot(x - t.x(), z - t.z()) <= t.r() + margin) return true;
        }
        for (var r : RIDGES) {
            if (x >= r.x0() - margin && x <= r.x1() + margin
                    && z >= r.z0() - margin && z <= r.z1() + margin) return true;
        }
        return false;
    }

    /** The cobbled pad at the heart, with a lit campfire on it. */
    private void square() {
        put(0, 0, 0, mc("campfire[lit=true,facing=north]"));
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                put(dx, -1, dz, mc("cobblestone"));
                put(dx, 0, dz, mc("cobblestone_slab[type=bottom]"));
            }
        }
        // Log benches on all four sides of the fire.
        for (int s : new int[] {-1, 1}) {
            for (int t : new int[] {-1, 1}) {
                put(4 * s, 0, 2 * t, mc("stripped_spruce_log[axis=z]"));
                put(4 * s, 0, 3 * t, mc("stripped_spruce_log[axis=z]"));
                put(2 * s, 0, 4 * t, mc("stripped_spruce_log[axis=x]"));
                put(3 * s, 0, 4 * t, mc("stripped_spruce_log[axis=x]"));
            }
        }
    }

    // ---------------------------------------------------------------- the tents

    /** Radius of the dome at a height: the full radius up to the wall height, then an
     *  elliptical taper to the top; negative at and above the top. */
    private static double radiusAt(Tent t, double h) {
        if (h <= t.wall()) return t.r();
        double f = (h - t.wall()) / (t.top() - t.wall());
        // For Teyla's tent (wall 2.5, top 5.5) at h = 4, f = 0.5 and the radius is 5.5 *
        // sqrt(0.75), about 4.76. The -1 makes inside() false for every column at and above the
        // top.
        return f >= 1 ? -1 : t.r() * Math.sqrt(1 - f * f);
    }

    /** Inside the tent's dome. */
    static boolean inside(Tent t, int x, int y, int z) {
        if (y < 0) return true;                    // the floor
        // Each cell is sampled a quarter above its base, with a quarter block of slack on the
        // radius. For t2 (r 3, wall 2, top 3.5) at y = 2 the limit is about 2.96 + 0.25.
        return Math.hypot(x - t.x(), z - t.z()) <= radiusAt(t, y + 0.25) + 0.25;
    }

    private boolean doorway(Tent t, int x, int y, int z) {
        boolean big = t.id().equals("teyla");
        int half = big ? 1 : 0;
        int high = big ? 3 : 2;
        // Only N and S are told apart here: any door other than 'S' counts the half toward smaller
        // z. Interior cells are air anyway, so the opening only cuts through shell cells.
        boolean outSide = t.door() == 'S' ? z > t.z() : z < t.z();
        // Teyla's tent gets a 3-wide, 3-high opening; the others 1 wide and 2 high.
        return outSide && Math.abs(x - t.x()) <= half && y < high;
    }

    /** The unit direction a tent's mouth points. */
    private static int[] out(Tent t) {
        return switch (t.door()) { case 'N' -> new int[]{0, -1}; case 'W' -> new int[]{-1, 0};
                                   case 'E' -> new int[]{1, 0}; default -> new int[]{0, 1}; };
    }

    private void dome(Tent t) {
        int reach = (int) Math.ceil(t.r()) + 2;
        int top = (int) Math.ceil(t.top()) + 1;
        for (int x = t.x() - reach; x <= t.x() + reach; x++) {
            for (int z = t.z() - reach; z <= t.z() + reach; z++) {
                double d = Math.hypot(x - t.x(), z - t.z());
                double a = Math.atan2(z - t.z(), x - t.x());
                for (int y = 0; y <= top; y++) {
                    if (!inside(t, x, y, z)) continue;
                    // A cell is shell when any side neighbour or the one above lies outside; the
                    // cell below is not tested.
                    boolean shell = !inside(t, x + 1, y, z) || !inside(t, x - 1, y, z)
                            || !inside(t, x, y, z + 1) || !inside(t, x, y, z - 1)
                            || !inside(t, x, y + 1, z);
                    if (!shell || doorway(t, x, y, z)) {
                        // Air is written explicitly so it overwrites flowers and grass from
                        // ground(), and so later scans can tell carved cells from unplanned ones.
                        put(x, y, z, AIR);
                        continue;
                    }
                    String state;
                    // Walls are the outer 1.2 blocks of the rim below the wall height; above that
                    // the dome is roof.
                    boolean wall = y < t.wall() - 0.01 && d > t.r() - 1.2;
                    if (y == 0 && wall) {
                        // The low wall's base course is stone.
                        state = random.nextInt(10) < 4 ? mc("mossy_cobblestone") : mc("cobblestone");
                    } else if (wall) {
                        // Plank walls with uprights every so often.
                        boolean post = Math.abs(Math.sin(a * 4)) < 0.22;
                        state = post ? mc("stripped_spruce_log[axis=y]") : mc("spruce_planks");
                    } else if (!inside(t, x, y + 1, z) && d < 1.2) {
                        state = mc("spruce_trapdoor[half=top,facing=north,open=false]");  // smokeflap
                    } else if (Math.abs(Math.sin(a * 2)) < 0.2 || Math.abs(Math.cos(a * 2)) < 0.2) {
                        state = mc("stripped_spruce_log[axis=y]");   // the seams down the dome
                    } else {
                        state = random.nextInt(100) < 15 ? mc("light_gray_wool") : mc("white_terracotta");
                    }
                    put(x, y, z, state);
                }
                // Plank floor under the whole tent.
                if (inside(t, x, 0, z)) put(x, -1, z, mc("spruce_planks"));
            }
        }
        // The door goes in before the carpets, so its cells are no longer air and get no carpet.
        door(t);
        // Fur carpets on the free floor cells, clear of the doorway.
        for (int x = t.x() - reach; x <= t.x() + reach; x++) {
            for (int z = t.z() - reach; z <= t.z() + reach; z++) {
                // Only cells still exactly air take carpet, which keeps the door and any
                // floor-level shell blocks.
                if (!inside(t, x, 0, z) || !AIR.equals(at(x, 0, z))) continue;
                if (doorway(t, x, 0, z)) continue;
                // floorMod keeps the index non-negative for negative coordinates; 0..10 plus 0 or
                // 1 gives 0..11, folded onto the four furs.
                put(x, 0, z, mc(FURS[(Math.floorMod(x * 7 + z * 3, 11) + random.nextInt(2))
                        % FURS.length] + "_carpet"));
            }
        }
        // One lantern hung from the highest air cell directly under the roof.
        for (int y = top; y >= 1; y--) {
            // Scanning down from top, the first air cell with a planned non-air block above is the
            // one just under the roof; the null check passes over cells above the dome that were
            // never planned.
            if (AIR.equals(at(t.x(), y, t.z())) && !AIR.equals(at(t.x(), y + 1, t.z()))
                    && at(t.x(), y + 1, t.z()) != null) {
                put(t.x(), y, t.z(), mc("lantern[hanging=true]"));
                break;
            }
        }
        // A barrel and a pot at the back, away from the door.
        int back = t.door() == 'S' ? -1 : 1;
        // The back lies toward smaller z for a south door, larger otherwise. For Teyla's tent (z
        // -15, r 5.5) the barrel and pot sit at z = -19, overwriting the carpet there.
        int bz = t.z() + back * ((int) Math.floor(t.r()) - 1);
        put(t.x() - 1, 0, bz, mc("barrel[facing=up]"));
        put(t.x() + 1, 0, bz, mc("decorated_pot[facing=" + (back < 0 ? "south" : "north") + "]"));
        // Last, so its placements overwrite the generic furnishings wherever they meet.
        if (t.id().equals("teyla")) teylasTent(t);
    }

    /** The mouth on the tent's door side: a closed door, a porch of posts and slabs,
     *  a mat, a lantern post on one side and a barrel with a flower pot on the other. */
    private void door(Tent t) {
        int[] o = out(t);
        int ox = o[0], oz = o[1];    // unit vector out the door
        boolean big = t.id().equals("teyla");
        // The closed door on the dome's edge (walk out from the centre to the wall).
        int ex = t.x(), ez = t.z();
        // Steps out from the centre until the next floor cell would be outside, stopping on the
        // last inside cell: for Teyla's tent at (1, -15), r 5.5, door S, that is (1, -10), and the
        // porch cell is (1, -9).
        while (inside(t, ex + ox, 0, ez + oz)) { ex += ox; ez += oz; }
        String facing = ox > 0 ? "east" : ox < 0 ? "west" : (oz < 0 ? "north" : "south");
        put(ex, 0, ez, mc("spruce_door[facing=" + facing + ",half=lower,hinge=left,open=false]"));
        put(ex, 1, ez, mc("spruce_door[facing=" + facing + ",half=upper,hinge=left,open=false]"));
        if (big) {   // two uprights and a lintel framing the door
            for (int s = -1; s <= 1; s += 2) {
                // (oz, -ox) points across the door, so s = -1 and 1 put the uprights either side
                // of it.
                for (int y = 0; y <= 2; y++) put(ex + oz * s, y, ez - ox * s, mc("stripped_spruce_log[axis=y]"));
            }
            put(ex, 2, ez, mc("stripped_spruce_log[axis=" + (ox != 0 ? "z" : "x") + "]"));
        }
        int side = big ? 2 : 1;
        int px = ex + ox, pz = ez + oz;     // the cell just outside the door
        // Porch posts either side, a slab roof over door and porch, and a mat between.
        for (int s = -side; s <= side; s += 2 * side) {
            for (int y = 0; y <= 2; y++) put(px + oz * s, y, pz - ox * s, mc("stripped_spruce_log[axis=y]"));
        }
        for (int s = -side; s <= side; s++) {
            put(px + oz * s, 3, pz - ox * s, mc("spruce_slab[type=bottom]"));
            put(ex + oz * s, 3, ez - ox * s, mc("spruce_slab[type=bottom]"));
            // The mat covers only the cells between the posts.
            if (Math.abs(s) < side) put(px + oz * s, 0, pz - ox * s, mc("brown_carpet"));
        }
        // A lantern on a fence post beside one porch post.
        int lx = px + oz * (side + 1), lz = pz - ox * (side + 1);
        // putIfFree keeps the lantern post and the barrel from replacing blocks of tents placed
        // earlier; a flower or short grass left by ground() on the cell also counts as taken.
        putIfFree(lx, 0, lz, mc("spruce_fence"));
        if (mc("spruce_fence").equals(at(lx, 0, lz))) {
            putIfFree(lx, 1, lz, mc("spruce_fence"));
            putIfFree(lx, 2, lz, mc("lantern[hanging=false]"));
        }
        int bx = px - oz * (side + 1), bz = pz + ox * (side + 1);      // the other side: barrel + flower pot
        putIfFree(bx, 0, bz, mc("barrel[facing=up]"));
        putIfFree(bx + ox, 0, bz + oz, mc("flower_pot"));
    }

    /** Extras for Teyla's tent: more lanterns, a candle-lit counter, a barrel and a pot,
     *  and wall banners. */
    private void teylasTent(Tent t) {
        // Two more hanging lanterns either side of the centre.
        for (int dx = -3; dx <= 3; dx += 6) {
            // Teyla's tent has top = ceil(5.5) + 1 = 7, so this scan starts at the dome's highest
            // planned layer.
            for (int y = 7; y >= 2; y--) {
                String above = at(t.x() + dx, y + 1, t.z());
                if (AIR.equals(at(t.x() + dx, y, t.z())) && above != null && !AIR.equals(above)) {
                    put(t.x() + dx, y, t.z(), mc("lantern[hanging=true]")); break;
                }
            }
        }
        // A low counter at the centre with candles on it.
        for (int dx = -1; dx <= 1; dx++) {
            put(t.x() + dx, 0, t.z(), mc("dark_oak_slab[type=top]"));
            put(t.x() + dx, 1, t.z(), dx == 0 ? mc("orange_candle[candles=3,lit=true]")
                                              : mc("white_candle[candles=2,lit=true]"));
        }
        // Barrel and pot either side, off the counter.
        put(t.x() - 2, 0, t.z() + 2, mc("barrel[facing=up]"));
        put(t.x() + 2, 0, t.z() + 2, mc("decorated_pot[facing=south]"));
        // Red banners on the back wall, each hung on the first wall block found behind the centre line.
        for (int dx = -2; dx <= 2; dx += 2) {
            int x = t.x() + dx;
            // The scan runs from the centre toward smaller z, the back of this south-door tent,
            // which is why the banners face south. Each banner takes the first air cell at y = 2
            // whose -z neighbour is planned and not air, within 8 cells.
            for (int z = t.z(); z > t.z() - 8; z--) {
                String behind = at(x, 2, z - 1);
                if (AIR.equals(at(x, 2, z)) && behind != null && !AIR.equals(behind)) {
                    put(x, 2, z, mc("red_wall_banner[facing=south]")); break;
                }
            }
        }
    }

    // --------------------------------------------------------------- the ridges

    /** A gabled canvas lean-to: cobble-based long walls, plank gable ends, a ridge log,
     *  a plank floor with carpet, one lantern and furnishings by kind. */
    private void ridge(Ridge r) {
        String canvas = mc("white_terracotta");
        int depth = r.z1() - r.z0();
        int mid = r.z0() + depth / 2;
        for (int x = r.x0(); x <= r.x1(); x++) {
            for (int z = r.z0(); z <= r.z1(); z++) {
                // off is the distance to the nearer long wall, and the roof climbs one block per
                // step inward. For the store (z 15..21, depth 6) the roof stands at 1, 2, 3, 4, 3,
                // 2, 1.
                int off = Math.min(z - r.z0(), r.z1() - z);   // 0 on the long walls
                int roof = off == 0 ? 1 : 1 + off;            // rises toward the middle
                roof = Math.min(roof, 1 + depth / 2);
                boolean end = x == r.x0() || x == r.x1();
                for (int y = 0; y <= (1 + depth / 2); y++) {
                    boolean wall = (off == 0 && y <= 1);
                    // && binds tighter than ||: the roof surface where off > 0, plus the top
                    // course of the long walls.
                    boolean cover = y == roof && off > 0 || (off == 0 && y == 1);
                    boolean gable = end && y <= roof;
                    if (wall || (gable && y <= 1)) {
                        boolean corner = end && off == 0;
                        put(x, y, z, y == 0 ? mc("cobblestone")
                                : corner ? mc("stripped_spruce_log[axis=y]") : mc("spruce_planks"));
                    } else if (gable) {
                        put(x, y, z, mc("spruce_planks"));
                    } else if (cover) {
                        // Only the peak row, at 1 + depth/2, gets the ridge log; the slopes are
                        // canvas.
                        put(x, y, z, roof == (1 + depth / 2)
                                ? mc("stripped_spruce_log[axis=x]") : canvas);
                    } else if (y < roof) {
                        // Air below the roof clears whatever an earlier step left inside the
                        // lean-to.
                        put(x, y, z, AIR);    // headroom
                    }
                }
            }
        }
        // Doorway in the door-side wall.
        int dz = r.door() == 'N' ? r.z0() : r.z1();
        int dx = (r.x0() + r.x1()) / 2;
        String facing = r.door() == 'N' ? "north" : "south";
        put(dx, 0, dz, mc("spruce_door[facing=" + facing + ",half=lower,hinge=left,open=false]"));
        put(dx, 1, dz, mc("spruce_door[facing=" + facing + ",half=upper,hinge=left,open=false]"));
        // Plank floor, carpeted inside except in front of the door.
        for (int x = r.x0(); x <= r.x1(); x++) {
            for (int z = r.z0(); z <= r.z1(); z++) put(x, -1, z, mc("spruce_planks"));
        }
        for (int x = r.x0() + 1; x < r.x1(); x++) {
            for (int z = r.z0() + 1; z < r.z1(); z++) {
                // Within the floor ranges this skips only the cell just inside the door.
                if (x != dx || Math.abs(z - dz) > 1) put(x, 0, z, mc("brown_carpet"));
            }
        }
        // The row just inside the wall opposite the door.
        int far = r.door() == 'N' ? r.z1() - 1 : r.z0() + 1;
        switch (r.id()) {
            case "store" -> {
                for (int x = r.x0() + 1; x < r.x1(); x += 2) {
                    put(x, 0, far, (x - r.x0() - 1) % 4 == 0 ? mc("hay_block[axis=y]") : mc("barrel[facing=up]"));
                }
                put(r.x0() + 1, 0, mid, mc("decorated_pot[facing=north]"));
                put(r.x1() - 1, 0, mid, mc("decorated_pot[facing=north]"));
            }
            case "weave" -> {
                put(r.x0() + 2, 0, far, mc("loom[facing=north]"));
                put(r.x0() + 4, 0, far, mc("loom[facing=north]"));
                put(r.x1() - 2, 0, far, mc("white_wool"));
                put(r.x1() - 3, 0, far, mc("light_gray_wool"));
            }
            default -> {   // hides: a cauldron, a barrel and a wool store
                put(r.x0() + 2, 0, far, mc("cauldron"));
                put(r.x0() + 4, 0, far, mc("barrel[facing=up]"));
                put(r.x1() - 2, 0, far, mc("brown_wool"));
            }
        }
        // Hung one below the ridge log: for the store at y = 3 under the log at 4.
        put(dx, depth / 2, mid, mc("lantern[hanging=true]"));
    }

    // ------------------------------------------------------- the cooking shelter

    /** An open shelter: four corner posts under a slab roof, over a campfire, a cauldron,
     *  a barrel and a slab counter. */
    private void cookShelter() {
        int x0 = COOK[0], x1 = COOK[1], z0 = COOK[2], z1 = COOK[3];
        // Four corner posts, no walls.
        for (int x : new int[] {x0, x1}) {
            for (int z : new int[] {z0, z1}) {
                for (int y = 0; y <= 2; y++) put(x, y, z, mc("spruce_log[axis=y]"));
            }
        }
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            // The slab roof overhangs the posts by one on every side.
            for (int z = z0 - 1; z <= z1 + 1; z++) put(x, 3, z, mc("spruce_slab[type=bottom]"));
        }
        // Integer division truncates toward zero, so cz = -45 / 2 = -22.
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        put(cx, 0, cz, mc("campfire[lit=true,facing=south]"));
        put(cx + 2, 0, cz, mc("cauldron"));
        put(cx - 2, 0, cz, mc("barrel[facing=up]"));
        put(cx - 2, 0, cz + 1, mc("spruce_slab[type=top]"));
    }

    // ------------------------------------------------------------- the screens

    /** Each screen is a line of cells: posts at the ends and every fourth cell rise to 3,
     *  the panels between to 2 or 3, alternating copper sheets and wood every three cells. */
    private void screens() {
        for (var s : SCREENS) {
            // n is the longer axis span, so the line advances one cell per i. The two ends must
            // differ, or n is 0 and the division below gives NaN.
            int n = Math.max(Math.abs(s[1][0] - s[0][0]), Math.abs(s[1][1] - s[0][1]));
            for (int i = 0; i <= n; i++) {
                // The float cast interpolates instead of truncating; for the screen from (-13,
                // -41) to (-8, -42), i = 3 gives z = -41.6, rounded to -42.
                int x = Math.round(s[0][0] + (float) (s[1][0] - s[0][0]) * i / n);
                int z = Math.round(s[0][1] + (float) (s[1][1] - s[0][1]) * i / n);
                boolean post = i == 0 || i == n || i % 4 == 0;
                // Cells 3-5, 9-11 and so on are copper.
                boolean sheet = (i / 3) % 2 == 1;
                // Drawn for every cell, posts included, so the random sequence does not depend on
                // where the posts fall; high is 2 one time in three, otherwise 3.
                int high = 2 + (random.nextInt(3) == 0 ? 0 : 1);
                for (int y = 0; y < (post ? 3 : high); y++) {
                    put(x, y, z, post ? mc("stripped_spruce_log[axis=y]")
                            : sheet ? mc("waxed_exposed_cut_copper")
                            : random.nextInt(4) == 0 ? mc("stripped_spruce_wood[axis=y]") : mc("spruce_planks"));
                }
            }
        }
    }

    /** Scattered furnishings: braziers, work-tables, barrels, wood piles, hide racks. */
    private void things() {
        // Braziers: a campfire on a fence post.
        for (int[] b : BRAZIERS) {
            put(b[0], 0, b[1], mc("spruce_fence"));
            put(b[0], 1, b[1], mc("campfire[lit=true,facing=north]"));
        }
        // Work-tables: a two-slab top with trapdoor stools beside.
        for (int[] t : TABLES) {
            put(t[0], 0, t[1], mc("spruce_slab[type=top]"));
            put(t[0] + 1, 0, t[1], mc("spruce_slab[type=top]"));
            // Stools use putIfFree so they never replace something already on that cell.
            putIfFree(t[0] - 1, 0, t[1], mc("spruce_trapdoor[half=top,facing=east,open=false]"));
            putIfFree(t[0] + 2, 0, t[1], mc("spruce_trapdoor[half=top,facing=west,open=false]"));
        }
        for (int[] b : BARRELS) put(b[0], 0, b[1], mc("barrel[facing=up]"));
        // Wood piles, two logs wide and two high.
        for (int[] w : WOODPILES) {
            for (int dx = 0; dx <= 1; dx++) {
                for (int y = 0; y <= 1; y++) {
                    put(w[0] + dx, y, w[1], mc("spruce_log[axis=z]"));
                }
            }
        }
        // Hide racks: fence posts at both ends, the skins hung under a fence rail.
        for (int i = 0; i < RACKS.length; i++) {
            var r = RACKS[i];
            boolean alongX = r[2] == 1;
            for (int k = -2; k <= 2; k++) {
                int x = r[0] + (alongX ? k : 0), z = r[1] + (alongX ? 0 : k);
                if (Math.abs(k) == 2) {
                    put(x, 0, z, mc("spruce_fence"));
                    put(x, 1, z, mc("spruce_fence"));
                    put(x, 2, z, mc("spruce_fence"));
                } else {
                    put(x, 2, z, mc("spruce_fence")); // the top rail
                    // Rack i hangs HIDES[i + 1], HIDES[i + 2] and HIDES[i + 3], wrapped at the
                    // array's length, so neighbouring racks start on different hides.
                    put(x, 1, z, mc(HIDES[(i + k + 2) % HIDES.length] + "_wool")); // the skins
                }
            }
        }
    }

    /** The watch platform: iron-bar legs under a slab deck with barrels on it, a wool
     *  screen on one side, a barrel and a trapdoor at the foot. */
    private void banner() {
        int x0 = BANNER[0], x1 = BANNER[1], z0 = BANNER[2], z1 = BANNER[3];
        for (int x : new int[] {x0, x1}) {
            for (int z : new int[] {z0, z1}) {
                for (int y = 0; y <= 3; y++) put(x, y, z, mc("iron_bars"));   // legs
            }
        }
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) put(x, 4, z, mc("spruce_slab[type=bottom]"));   // deck
        }
        put(x0 + 1, 5, z0 + 1, mc("barrel[facing=up]"));
        put(x0 + 2, 5, z0 + 1, mc("barrel[facing=up]"));
        for (int x = x0 + 1; x < x1; x++) {                              // wool screen between the z1 legs
            for (int y = 1; y <= 3; y++) put(x, y, z1, mc(y == 2 ? "brown_wool" : "brown_wool"));
        }
        put(x0 + 1, 0, z1 + 1, mc("barrel[facing=up]"));
        put(x1 + 1, 0, z1, mc("spruce_trapdoor[half=bottom,facing=north,open=false]"));
    }

    /** Give every plain iron bar its connection state toward neighbouring bars, wool
     *  and planks. */
    private void connectBars() {
        // Collected apart and applied afterwards, so every neighbour test reads the states as they
        // stood before any bar changed; putAll over existing keys keeps their order.
        var fixed = new LinkedHashMap<Long, String>();
        blocks.forEach((key, state) -> {
            // Only bars still in the plain state are rewritten; bars already carrying connection
            // states are left alone.
            if (!state.equals(mc("iron_bars"))) return;
            int x = unpackX(key), y = unpackY(key), z = unpackZ(key);
            fixed.put(key, mc("iron_bars[north=" + joins(x, y, z - 1) + ",east=" + joins(x + 1, y, z)
                    + ",south=" + joins(x, y, z + 1) + ",west=" + joins(x - 1, y, z) + "]"));
        });
        blocks.putAll(fixed);
    }

    /** Does the cell hold something an iron bar should connect to? */
    private boolean joins(int x, int y, int z) {
        var s = blocks.get(pack(x, y, z));
        // A prefix match, so a bar connects to its neighbours whether or not they already carry
        // connection states.
        return s != null && (s.startsWith(mc("iron_bars")) || s.endsWith("_wool")
                || s.endsWith("_planks"));
    }
}

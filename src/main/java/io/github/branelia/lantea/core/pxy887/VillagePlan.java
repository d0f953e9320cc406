package io.github.branelia.lantea.core.pxy887;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.IntBinaryOperator;

/**
 * <p>The village layout as block states keyed by packed position, planned against an abstract
 * ground height function. For a given ground function the plan is always the same.
 */
public final class VillagePlan {

    /**
     * The ground height the plan is laid out for. Paths and greenery go only where the terrain
     * equals it, and the plinths, floors and jetty are placed relative to it.
     */
    public static final int GROUND = 74;
    /**
     * FLOOR is the top of a plinth and holds the house floor; STAND is the first block above it.
     */
    static final int FLOOR = GROUND + 1;
    static final int STAND = GROUND + 2;
    public static final int PLAZA_X = 50;
    public static final int PLAZA_Z = -95;
    static final double PLAZA_RADIUS = 9.0;

    private static final String AIR = "minecraft:air";

    /** One house. */
    public record House(String id, boolean longHouse, int x0, int x1, int z0, int z1,
                        char door, int at, int wall, boolean crest, int deck) {}

    /** A rectangle in world coordinates; x1/z1 exclusive. */
    public record Rect(int x0, int x1, int z0, int z1) {}

    /** One planned block: integer position and blockstate. */
    public record Placed(int x, int y, int z, String state) {}

    /** The long houses first, then the family houses. */
    public static final List<House> HOUSES = List.of(
        new House("great", true, 37, 63, -124, -110, 's', 50, 5, true, 4),
        new House("west",  true, 19, 31, -117, -91, 'e', -104, 5, false, 3),
        new House("south", true, 40, 62, -80, -68, 'n', 51, 5, false, 3),
        family("f1", 3, 10, -126, -117, 's'),
        family("f2", 66, 73, -131, -122, 's'),
        family("f3", 70, 79, -87, -80, 'w'),
        family("f4", 22, 29, -80, -71, 'n'),
        family("f5", 66, 73, -72, -63, 'n'),
        family("f6", 25, 32, -134, -125, 's'),
        family("f7", 0, 9, -96, -89, 'e'),
        family("f8", 28, 37, -66, -59, 'e'),
        family("f9", 44, 53, -63, -56, 'e'),
        family("f10", 36, 43, -139, -130, 's'),
        family("f11", 52, 59, -139, -130, 's')
    );

    static final Rect SMOKEHOUSE = new Rect(74, 80, -119, -113);
    static final Rect CARVING_SHED = new Rect(64, 73, -105, -99);
    static final Rect CACHE = new Rect(46, 50, -134, -130);

    /** Z of the jetty's centre line. */
    static final int JETTY_Z = -95;

    private static final double[][][] LANES = {
        {{12, -88}, {20, -86}, {32, -86}, {42, -91}},
        {{20, -86}, {15, -96}, {10, -100}, {6.5, -113}},
        {{59, -95}, {84, -95}},
        {{41, -100}, {34, -105}, {34, -118}, {28.5, -121}},
        {{59, -100}, {65, -108}, {69.5, -118}},
        {{65, -108}, {74, -112}},
        {{59, -90}, {66, -84}},
        {{57, -88}, {69.5, -75}},
        {{25.5, -86}, {25.5, -83}},
        {{34.5, -118}, {34.5, -126.5}, {64.5, -126.5}, {64.5, -108}},
        {{13, -92.5}, {16.8, -92.5}},
        {{32, -86}, {36, -78}, {39, -68}, {44, -65.5}, {56, -65.5}, {58, -59.5}},
        {{39, -68}, {41.5, -62.5}}
    };

    private static final int[][] FIRES = {{8, -107}, {60, -60}};
    private static final int[][] WOODPILES = {{16, -124}, {62, -66}};
    private static final int[][] HIDE_RACKS = {
        {38, -56, 1}, {62, -136, 0}, {15, -110, 0}, {63, -88, 1}, {14, -76, 1}};
    private static final int[][] FISH_RACKS = {{81, -110, 0}, {81, -103, 0}, {81, -84, 0}};
    private static final int[][] TREES = {
        {13, -134, 1}, {48, -142, 0}, {22, -60, 1}, {79, -58, 0},
        {-1, -82, 1}, {84, -126, 1}, {2, -100, 0}};
    private static final int[][] BERRIES = {{38, -136}, {82, -68}, {-1, -118}, {46, -59}};
    private static final int[][] FLOWERS = {
        {30, -59}, {63, -141}, {-2, -134}, {78, -133}, {14, -64}, {88, -76}, {52, -62}};

    private static final String[] HIDES = {"brown", "white", "red", "black", "light_gray"};
    private static final String[] MATS = {"red", "brown", "light_gray", "white"};
    private static final String[] BLOOMS = {"cornflower", "allium", "cornflower", "poppy",
        "dandelion", "oxeye_daisy", "azure_bluet"};

    private final IntBinaryOperator top;
    /**
     * The map is insertion-ordered. A position keeps the slot of its first put and later puts
     * replace only the state, which keeps placed() order repeatable.
     */
    private final Map<Long, String> blocks = new LinkedHashMap<>();
    /**
     * The seed is fixed and every choice draws from this one stream in build order, so adding,
     * removing or reordering any random call changes every later pick.
     */
    private final Random random = new Random(887L);

    private VillagePlan(IntBinaryOperator top) {
        this.top = top;
    }

    private static House family(String id, int x0, int x1, int z0, int z1, char door) {
        // Family houses have no door coordinate, crest or deck, and their walls are 4 high against
        // 5 for long houses.
        return new House(id, false, x0, x1, z0, z1, door, 0, 4, false, 0);
    }

    // ------------------------------------------------------------------ build

    public static VillagePlan build(IntBinaryOperator top) {
        // The order of these steps matters: later steps overwrite earlier blocks at the same
        // position. Lanes go first so buildings cover them. green() tests free() against
        // everything placed before it, and connectFences() must run last to see the final grid.
        VillagePlan plan = new VillagePlan(top);
        plan.lanesAndPlaza();
        for (House house : HOUSES) {
            if (house.longHouse()) plan.longHouse(house);
            else plan.familyHouse(house);
        }
        plan.smokehouse();
        plan.carvingShed();
        plan.cache();
        plan.jetty();
        plan.plazaAndFires();
        plan.racksAndWood();
        plan.green();
        plan.connectFences();
        return plan;
    }

    /** All placed blocks in deterministic generation order. */
    public List<Placed> placed() {
        // Returns a fresh read-only list on each call, in first-placement order.
        List<Placed> out = new ArrayList<>(blocks.size());
        blocks.forEach((key, state) -> out.add(new Placed(
            unpackX(key), unpackY(key), unpackZ(key), state)));
        return Collections.unmodifiableList(out);
    }

    /** Placed blocks grouped by chunk key. */
    public Map<Long, List<Placed>> byChunk() {
        // Chunk order in the map is unspecified, but each chunk's list keeps generation order.
        Map<Long, List<Placed>> out = new HashMap<>();
        for (Placed placed : placed()) {
            // Chunk x goes in the high 32 bits and chunk z in the low 32. >> rounds toward minus
            // infinity, so x = -1 falls in chunk -1 and z = -95 in chunk -6. The low half is
            // masked so a negative chunk z does not fill the high half with ones.
            long key = ((long) (placed.x() >> 4) << 32) | ((placed.z() >> 4) & 0xFFFFFFFFL);
            out.computeIfAbsent(key, k -> new ArrayList<>()).add(placed);
        }
        return out;
    }

    public int ground(int x, int z) {
        return top.applyAsInt(x, z);
    }

    /** The plan's own block at a position, or null for untouched terrain. */
    public String at(int x, int y, int z) {
        // Positions cleared by the plan return "minecraft:air", not null.
        return blocks.get(pack(x, y, z));
    }

    /** Bounding box as {minX, minY, minZ, maxX, maxY, maxZ}. */
    public int[] bounds() {
        // The box starts inverted. After build() the footings ensure there are blocks, so a real
        // box comes back.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (long key : blocks.keySet()) {
            int x = unpackX(key), y = unpackY(key), z = unpackZ(key);
            b[0] = Math.min(b[0], x);
            b[1] = Math.min(b[1], y);
            b[2] = Math.min(b[2], z);
            b[3] = Math.max(b[3], x);
            b[4] = Math.max(b[4], y);
            b[5] = Math.max(b[5], z);
        }
        return b;
    }

    private static long pack(int x, int y, int z) {
        // x and z take 26 bits each and y the low 12, so x and z must lie in -33554432..33554431
        // and y in -2048..2047; anything outside wraps onto another position. Example: z = -95 is
        // stored as 0x3FFFFA1 in bits 12..37.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static int unpackX(long key) {
        // x holds the top 26 bits, so the arithmetic shift alone recovers it with its sign.
        return (int) (key >> 38);
    }

    private static int unpackY(long key) {
        // Shifting the 12 y bits to the top and back with an arithmetic shift restores the sign,
        // so a packed -1 comes back as -1, not 4095.
        return (int) (key << 52 >> 52);
    }

    private static int unpackZ(long key) {
        // Pushes x's 26 bits off the top, then the arithmetic shift brings z back sign-extended;
        // key >> 12 alone would still carry x.
        return (int) (key << 26 >> 38);
    }

    // ------------------------------------------------------------------ voxels

    private void put(int x, int y, int z, String state) {
        blocks.put(pack(x, y, z), state);
    }

    private void putIfFree(int x, int y, int z, String state) {
        blocks.putIfAbsent(pack(x, y, z), state);
    }

    private static String mc(String name) {
        return "minecraft:" + name;
    }

    private static String log(String name, char axis) {
        return mc(name + "[axis=" + axis + "]");
    }

    private static String slab(String name, boolean upper) {
        return mc(name + "_slab[type=" + (upper ? "top" : "bottom") + "]");
    }

    private static String trapdoor(String facing, boolean upper, boolean open) {
        return mc("spruce_trapdoor[facing=" + facing + ",half="
            + (upper ? "top" : "bottom") + ",open=" + open + "]");
    }

    private static String stairs(String facing) {
        return mc("spruce_stairs[facing=" + facing + ",half=bottom,shape=straight]");
    }

    private String stone() {
        // 3 in 10 stones are mossy.
        return random.nextInt(10) < 3 ? mc("mossy_cobblestone") : mc("cobblestone");
    }

    /** Smooth mottling for moss patches, plus a few random extra spots. */
    private boolean moss(int u, int v, double seed) {
        double n = Math.sin(u * 0.61 + seed) + Math.sin(v * 1.17 + seed * 1.9)
            + 0.8 * Math.sin((u - v) * 0.37 + seed * 0.7);
        // The noise is a sum of three sines and passes 1.35 only in patches. Random is drawn only
        // where the noise misses, adding about 3% scattered spots.
        return n > 1.35 || random.nextInt(100) < 3;
    }

    // ------------------------------------------------------------------ frame

    /**
     * A house in its own coordinates: u runs along the ridge, v across it.
     */
    private static final class Frame {
        final int x0, x1, z0, z1;
        final boolean alongX, flipU, flipV;
        final int length, width;

        /** alongX says which world axis the ridge takes. */
        Frame(int x0, int x1, int z0, int z1, char door, boolean doorOnLongSide) {
            this.x0 = x0;
            this.x1 = x1;
            this.z0 = z0;
            this.z1 = z1;
            boolean northSouth = door == 'n' || door == 's';
            if (doorOnLongSide) {
                // the door is on a long side: the ridge runs parallel to the door wall
                alongX = northSouth;
                flipU = false;
                // With a long-side door the front wall is always v = width - 1, and +v points out
                // through it. 'n' and 'w' flip v to keep that true.
                flipV = door == 'n' || door == 'w';
            } else {
                alongX = !northSouth;
                // With a gable door the door end is always u = length - 1, and u >= length runs
                // outward, where the family porch goes. 'n' and 'w' flip u to keep that true.
                flipU = door == 'n' || door == 'w';
                flipV = false;
            }
            // Length and width come from the exclusive bounds. The great house, x 37..63 and z
            // -124..-110 with a south door, gets length 26 and width 14.
            length = alongX ? x1 - x0 : z1 - z0;
            width = alongX ? z1 - z0 : x1 - x0;
        }

        int x(int u, int v) {
            return alongX ? (flipU ? x1 - 1 - u : x0 + u) : (flipV ? x1 - 1 - v : x0 + v);
        }

        int z(int u, int v) {
            return alongX ? (flipV ? z1 - 1 - v : z0 + v) : (flipU ? z1 - 1 - u : z0 + u);
        }

        /**
         * Inverse of x()/z() along u only. world is an x when the ridge runs along x, otherwise a
         * z. Example: the west house (door 'e', z -117..-91) maps at = -104 to u = 13.
         */
        int u(int world) {
            return alongX ? (flipU ? x1 - 1 - world : world - x0)
                          : (flipU ? z1 - 1 - world : world - z0);
        }

        char axisU() {
            return alongX ? 'x' : 'z';
        }

        char axisV() {
            return alongX ? 'z' : 'x';
        }

        /** Turn a house-local horizontal direction into the world facing string. */
        String dir(String local) {
            // local is a sign followed by 'u' or 'v', such as "+u" or "-v", and a flipped axis
            // swaps the sign. Example: along x without a flip, "+u" is east.
            boolean plus = local.charAt(0) == '+';
            if (local.charAt(1) == 'u') {
                if (alongX) return plus != flipU ? "east" : "west";
                return plus != flipU ? "south" : "north";
            }
            if (alongX) return plus != flipV ? "south" : "north";
            return plus != flipV ? "east" : "west";
        }
    }

    private void put(Frame f, int u, int y, int v, String state) {
        put(f.x(u, v), y, f.z(u, v), state);
    }

    /** Roof height in half blocks over row v of a double pitch - the one rule every roof obeys. */
    private static int roofHalf(int top, int width, int v) {
        int r = v + 1;
        // Each row rises half a block toward the middle. At v = -1 and v = width, the overhang
        // rows, min(...) is 0 and the slab sits in the upper half at y = top. Example, width 14
        // and top 81: v = -1 gives 163 (y 81, upper), v = 0 gives 164 (y 82, lower), and v = 6 and
        // 7 both give 170 (y 85). So an even width has a two-row ridge.
        return 2 * top + 1 + Math.min(r, width + 1 - r);
    }

    /**
     * Lay a double-pitch roof over u0..u1: slab courses down both sides, spruce boards at the
     * ends and moss on the upper slabs, a spruce log ridge with an optional gap, and ridge poles
     * reaching past the ends. The roof overhangs the walls by one row on each side. Returns the
     * ridge height.
     */
    private int roof(Frame f, int top, int u0, int u1, int poleOut, int holeFrom, int holeTo,
                     double seed) {
        int w = f.width;
        int best = 0;
        for (int v = -1; v <= w; v++) {
            best = Math.max(best, roofHalf(top, w, v));
        }
        // Rows that reach the highest half become ridge logs instead of slabs.
        int ridgeY = best / 2;
        for (int v = -1; v <= w; v++) {
            int half = roofHalf(top, w, v);
            boolean ridge = half == best;
            int y = half / 2;
            boolean upper = (half & 1) == 1;
            for (int u = u0; u < u1; u++) {
                if (ridge) {
                    // When holeFrom == holeTo, no u falls in the gap and the ridge is unbroken.
                    if (u < holeFrom || u >= holeTo) {
                        put(f, u, y, v, log("spruce_log", f.axisU()));
                    }
                    continue;
                }
                // spruce boards at both ends of each course, dark oak between
                boolean board = u == u0 || u == u1 - 1;
                put(f, u, y, v, slab(board ? "spruce" : "dark_oak", upper));
                if (!board && upper && moss(u, v, seed)) {
                    put(f, u, y + 1, v, mc("moss_carpet"));
                }
            }
            if (ridge) {
                // ridge poles reaching out past the gable ends
                for (int u = u0 - poleOut + 1; u < u0; u++) {
                    put(f, u, y, v, log("spruce_log", f.axisU()));
                }
                for (int u = u1; u < u1 + poleOut - 1; u++) {
                    put(f, u, y, v, log("spruce_log", f.axisU()));
                }
            }
        }
        return ridgeY;
    }

    /** A plank wall column up to the roof line, leaving the given height ranges open. */
    private void wallColumn(Frame f, int u, int v, int from, int top, List<int[]> holes) {
        int half = roofHalf(top, f.width, v);
        // limit is the block y of this row's roof slab, so the planks stop just under it.
        int limit = half / 2;
        for (int y = from; y < limit; y++) {
            if (!inHole(y, holes)) {
                put(f, u, y, v, mc("spruce_planks"));
            }
        }
        // fill the block under an upper slab course - but never paint over the ridge logs
        if ((half & 1) == 1) {
            // An upper slab at limit is swapped here for full planks. That needs roof() to have
            // run before the walls, and the ridge test reads what roof() left.
            String there = at(f.x(u, v), limit, f.z(u, v));
            if (there == null || !there.contains("_log")) {
                put(f, u, limit, v, mc("dark_oak_planks"));
            }
        }
    }

    private static boolean inHole(int y, List<int[]> holes) {
        for (int[] hole : holes) {
            // Hole ranges are half-open: {77, 79} opens y 77 and 78, which are STAND + 1 and STAND
            // + 2, the rows window() fills with trapdoors.
            if (y >= hole[0] && y < hole[1]) return true;
        }
        return false;
    }

    /**
     * The plinth a house sits on: a ring of mixed stone two blocks high, cobblestone under a
     * plank floor inside.
     */
    private void footing(Frame f) {
        for (int u = 0; u < f.length; u++) {
            for (int v = 0; v < f.width; v++) {
                boolean edge = u == 0 || u == f.length - 1 || v == 0 || v == f.width - 1;
                if (edge) {
                    put(f, u, GROUND, v, stone());
                    put(f, u, FLOOR, v, stone());
                } else {
                    put(f, u, GROUND, v, mc("cobblestone"));
                    put(f, u, FLOOR, v, mc("spruce_planks"));
                }
            }
        }
    }

    /** A window opening lined with open trapdoors, a sill below and shutters beside it outside. */
    private void window(Frame f, int u0, int width, int v, String out) {
        // recess is the row one step outside the wall (v - 1 when out is -v). It holds the sill
        // and the side shutters.
        String in = out.equals("-v") ? "+v" : "-v";
        int recess = out.equals("-v") ? v - 1 : v + 1;
        for (int u = u0; u < u0 + width; u++) {
            for (int y = STAND + 1; y <= STAND + 2; y++) {
                put(f, u, y, v, trapdoor(f.dir(in), false, true));
            }
            put(f, u, STAND, recess, trapdoor(f.dir(in), true, false));
        }
        for (int u : new int[]{u0 - 1, u0 + width}) {
            for (int y = STAND + 1; y <= STAND + 2; y++) {
                put(f, u, y, recess, trapdoor(f.dir(out), false, true));
            }
        }
    }

    // ------------------------------------------------------------------ long houses

    /** A long house: the door on a long side, a deck before it and a hearth in the middle. */
    private void longHouse(House h) {
        Frame f = new Frame(h.x0(), h.x1(), h.z0(), h.z1(), h.door(), true);
        int length = f.length, w = f.width;
        int tw = STAND + h.wall();
        // at is the door's world coordinate along the ridge axis and becomes u here. Great house:
        // at 50 with x0 37 gives du = 13.
        int du = f.u(h.at());
        int gap = h.crest() ? 3 : 2;
        double seed = h.x0() * 0.37 + h.z0() * 0.11;

        footing(f);
        // The ridge gap is the two logs at length / 2 - 1 and length / 2, under the raised cap.
        int ridgeY = roof(f, tw, -1, length + 1, 3, length / 2 - 1, length / 2 + 1, seed);

        // posts every fifth u along both long walls, with a taller pair either side of the door
        int[] doorPosts = {du - gap, du + gap - 1};
        List<Integer> line = new ArrayList<>();
        line.add(0);
        for (int u = 5; u < length - 3; u += 5) line.add(u);
        line.add(length - 1);
        for (int v : new int[]{0, w - 1}) {
            List<Integer> posts = new ArrayList<>();
            for (int u : line) {
                // On the front wall, line posts within one column of a door post are dropped, and
                // the door posts are added in their place.
                if (v == w - 1 && (Math.abs(u - doorPosts[0]) <= 1 || Math.abs(u - doorPosts[1]) <= 1)) {
                    continue;
                }
                posts.add(u);
            }
            if (v == w - 1) {
                posts.add(doorPosts[0]);
                posts.add(doorPosts[1]);
            }
            for (int u : posts) {
                boolean door = v == w - 1 && (u == doorPosts[0] || u == doorPosts[1]);
                // the corner posts stand taller than the wall posts and get a slab cap
                boolean corner = u == 0 || u == length - 1;
                // Door posts reach the beam height tw + 4 and corners tw + 2. Plain posts end at
                // tw - 1 so the band at tw runs over them.
                int tall = door ? tw + 4 : corner ? tw + 2 : tw - 1;
                for (int y = STAND; y <= tall; y++) {
                    put(f, u, y, v, log("dark_oak_log", 'y'));
                }
                if (door || corner) {
                    put(f, u, tall + 1, v, slab("dark_oak", false));
                }
            }
        }
        // the great beam across the door opening
        for (int u = doorPosts[0] + 1; u < doorPosts[1]; u++) {
            put(f, u, tw + 4, w - 1, log("stripped_dark_oak_log", f.axisU()));
        }

        // posts in the gable ends, then a stripped spruce band round the wall top
        for (int u : new int[]{0, length - 1}) {
            for (int v = 4; v < w - 2; v += 4) {
                for (int y = STAND; y < tw; y++) {
                    put(f, u, y, v, log("dark_oak_log", 'y'));
                }
            }
        }
        for (int v : new int[]{0, w - 1}) {
            for (int u = 0; u < length; u++) {
                // The posts must already be in place so the band skips every position a post runs
                // through.
                String there = at(f.x(u, v), tw, f.z(u, v));
                if (there == null || !there.contains("dark_oak_log")) {
                    put(f, u, tw, v, log("stripped_spruce_log", f.axisU()));
                }
            }
        }
        for (int u : new int[]{0, length - 1}) {
            for (int v = 1; v < w - 1; v++) {
                put(f, u, tw, v, log("stripped_spruce_log", f.axisV()));
            }
        }

        // long walls: windowed on both sides, with the doorway in the front
        for (int v : new int[]{1, w - 2}) {
            boolean front = v == w - 2;
            // a window-pair every fifth u - but never across the front door
            List<Integer> windows = new ArrayList<>();
            for (int u = 2; u < length - 3; u += 5) {
                // Skips a pair whose second column would reach the gable rows.
                if (u + 1 >= length - 2) continue;
                // Keeps both window columns clear of the door posts and of the span between them.
                if (front && (!clearOfDoor(u, du, gap) || !clearOfDoor(u + 1, du, gap))) continue;
                windows.add(u);
            }
            for (int u = 1; u < length - 1; u++) {
                List<int[]> holes = new ArrayList<>();
                for (int win : windows) {
                    if (u >= win && u < win + 2) holes.add(new int[]{77, 79});
                }
                // The doorway is three high (y 76 to 78) and two columns wide; the lintel goes at
                // 79.
                if (front && u >= du - 1 && u < du + 1) holes.add(new int[]{STAND, 79});
                wallColumn(f, u, v, STAND, tw, holes);
            }
            for (int win : windows) {
                window(f, win, 2, v, front ? "+v" : "-v");
            }
        }
        // gables
        for (int u : new int[]{1, length - 2}) {
            for (int v = 2; v < w - 2; v++) {
                wallColumn(f, u, v, STAND, tw, List.of());
            }
        }

        // lintel over the doorway
        for (int u = du - 1; u < du + 1; u++) {
            put(f, u, 79, w - 2, log("stripped_dark_oak_log", f.axisU()));
        }

        // a raised cap over the gap in the ridge, standing on fence posts
        int ridgeRow = (w - 1) / 2;
        for (int u = length / 2 - 2; u < length / 2 + 2; u++) {
            for (int v = ridgeRow - 1; v <= ridgeRow + 2; v++) {
                put(f, u, ridgeY + 2, v, slab("dark_oak", false));
            }
        }
        for (int u : new int[]{length / 2 - 2, length / 2 + 1}) {
            for (int v : new int[]{ridgeRow, ridgeRow + 1}) {
                put(f, u, ridgeY + 1, v, mc("spruce_fence"));
            }
        }

        // deck along the front: top slabs, a fence rail, a step down and stairs beside the door
        int dk = h.deck();
        // The deck reaches at most seven columns either side of the door, clamped to the house
        // length.
        int ua = Math.max(0, du - 7), ub = Math.min(length, du + 7);
        for (int u = ua; u < ub; u++) {
            for (int v = w; v < w + dk; v++) {
                put(f, u, FLOOR, v, slab("spruce", true));
            }
        }
        for (int u = du - 2; u < du + 2; u++) put(f, u, FLOOR, w + dk, slab("spruce", false));
        for (int u = ua; u < ub; u++) {
            // The outer rail leaves columns du - 2..du + 1 open above the step.
            if (u < du - 2 || u >= du + 2) put(f, u, FLOOR + 1, w + dk - 1, mc("spruce_fence"));
        }
        for (int v = w; v < w + dk - 1; v++) {
            put(f, ua, FLOOR + 1, v, mc("spruce_fence"));
            put(f, ub - 1, FLOOR + 1, v, mc("spruce_fence"));
        }
        for (int u : new int[]{du - gap - 2, du - gap - 1, du + gap, du + gap + 1}) {
            put(f, u, FLOOR + 1, w - 1, stairs(f.dir("-v")));
        }
        // a barrel and a composter at the ends of the deck
        put(f, ua + 1, FLOOR + 1, w, mc("barrel[facing=up]"));
        put(f, ub - 2, FLOOR + 1, w, mc("composter"));

        // logs stacked along both gable ends
        for (int u : new int[]{0, length - 1}) {
            for (int v = 1; v <= 3; v++) {
                put(f, u, FLOOR + 1, v, log("oak_log", f.axisU()));
                put(f, u, FLOOR + 2, v, log("oak_log", f.axisU()));
            }
            for (int v = 9; v < w - 1; v++) put(f, u, FLOOR + 1, v, log("oak_log", f.axisU()));
        }

        // raised platforms along both long walls, kept clear in front of the door
        int depth = (w - 8) / 2;
        for (int v0 : new int[]{2, w - 2 - depth}) {
            boolean front = v0 != 2;
            for (int u = 2; u < length - 2; u++) {
                if (front && u >= du - 2 && u < du + 2) continue;
                for (int v = v0; v < v0 + depth; v++) put(f, u, FLOOR + 1, v, mc("spruce_planks"));
            }
            // carpet mats in pairs on the platforms
            for (int u = 3; u + 1 < length - 2; u += 3) {
                if (front && u + 1 >= du - 3 && u < du + 2) continue;
                // Skipped bays draw no colour, so the number of mats shifts every later random
                // pick.
                String mat = mc(MATS[random.nextInt(MATS.length)] + "_carpet");
                for (int uu = u; uu < u + 2; uu++) {
                    for (int v = v0; v < v0 + depth; v++) put(f, uu, FLOOR + 2, v, mat);
                }
            }
            // open trapdoors as screens between the platform bays
            for (int u = 5; u < length - 2; u += 5) {
                if (front && u >= du - 3 && u < du + 3) continue;
                for (int v = v0; v < v0 + depth; v++) {
                    for (int y = STAND + 1; y <= STAND + 2; y++) {
                        put(f, u, y, v, trapdoor(f.dir("+u"), false, true));
                    }
                }
            }
        }
        // tie beams across the hall every fifth u, just under the wall top
        for (int u = 5; u < length - 1; u += 5) {
            for (int v = 2; v < w - 2; v++) put(f, u, tw - 1, v, log("stripped_spruce_log", f.axisV()));
        }
        // two lanterns hanging from the tie beams
        for (int u : new int[]{5, (length - 2) / 5 * 5}) {
            put(f, u, tw - 2, w / 2, mc("lantern[hanging=true]"));
        }
        int hu = length / 2, hv = w / 2;
        hearth(f.x(hu, hv), STAND, f.z(hu, hv));
        // pillars either side of the hearth, up to the ridge
        for (int u : new int[]{hu - 6, hu + 5}) {
            for (int y = STAND; y < ridgeY; y++) put(f, u, y, hv, log("dark_oak_log", 'y'));
        }

        // These come after the mats and replace any carpet on the rear platform at v 2.
        for (int k = 0; k < 4; k++) {
            put(f, 3 + k, FLOOR + 2, 2, mc("barrel[facing=up]"));
            put(f, length - 4 - k, FLOOR + 2, 2, mc("composter"));
        }
    }

    private static boolean clearOfDoor(int u, int du, int gap) {
        return u < du - gap - 1 || u >= du + gap + 1;
    }

    private void hearth(int x, int y, int z) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The gravel goes one block under the fire: the house floor when y is STAND, the
                // ground when y is FLOOR.
                put(x + dx, y - 1, z + dz, mc("gravel"));
                if (dx != 0 || dz != 0) put(x + dx, y, z + dz, slab("andesite", false));
            }
        }
        put(x, y, z, mc("campfire[facing=north,lit=true,signal_fire=false,waterlogged=false]"));
    }

    // ------------------------------------------------------------------ family houses

    /** A family house: the door in a gable end, opening onto a porch under the same roof. */
    private void familyHouse(House h) {
        // The porch starts at u = length. f1 (x 3..10, z -126..-117, south door) gets length 9,
        // width 7, mid 4 and vd 3.
        Frame f = new Frame(h.x0(), h.x1(), h.z0(), h.z1(), h.door(), false);
        int length = f.length, w = f.width;
        int porch = 3;
        int tw = STAND + h.wall();
        int mid = length / 2;
        int vd = w / 2;

        footing(f);

        // the roof runs on over the porch and overhangs one row all round
        roof(f, tw, -1, length + porch + 1, 2, 0, 0, h.x0() * 0.29 + h.z0() * 0.13);

        // posts: corners, mid-wall on the long sides, and the porch end
        for (int u : new int[]{0, mid, length - 1, length + porch - 1}) {
            for (int v : new int[]{0, w - 1}) {
                // Porch-end posts start at FLOOR because the footing does not reach under the
                // porch.
                for (int y = u < length ? STAND : FLOOR; y < tw; y++) {
                    put(f, u, y, v, log("dark_oak_log", 'y'));
                }
            }
        }
        // beams at eave level along the side walls, and across the ends and the porch
        for (int v : new int[]{0, w - 1}) {
            for (int u = 0; u < length + porch; u++) {
                put(f, u, tw, v, log("stripped_spruce_log", f.axisU()));
            }
        }
        for (int u : new int[]{0, length - 1, length + porch - 1}) {
            for (int v = 1; v < w - 1; v++) put(f, u, tw, v, log("stripped_spruce_log", f.axisV()));
        }

        // walls: two windows in each long side, the rear solid, the front with a doorway
        for (int v : new int[]{1, w - 2}) {
            for (int u = 1; u < length - 1; u++) {
                boolean win = u == 2 || u == length - 3;
                wallColumn(f, u, v, STAND, tw, win ? List.of(new int[]{77, 79}) : List.of());
            }
            window(f, 2, 1, v, v == 1 ? "-v" : "+v");
            window(f, length - 3, 1, v, v == 1 ? "-v" : "+v");
        }
        for (int u : new int[]{1, length - 2}) {
            for (int v = 2; v < w - 2; v++) {
                boolean door = u == length - 2 && v == vd;
                wallColumn(f, u, v, STAND, tw,
                    door ? List.of(new int[]{STAND, STAND + 2}, new int[]{tw, tw + 2}) : List.of());
                if (door) {
                    // open shutters in the gable above the door
                    put(f, u, tw, v, trapdoor(f.dir("-u"), false, true));
                    put(f, u, tw + 1, v, trapdoor(f.dir("-u"), false, true));
                }
            }
        }
        // a closed trapdoor as a hood over the doorway
        put(f, length - 1, STAND + 2, vd, trapdoor(f.dir("-u"), true, false));
        // inside: a mat, a barrel and a lantern
        for (int u = 2; u <= 3; u++) {
            for (int v = 2; v <= 4; v++) {
                // & binds looser than +, so this is (x0 + z0) & 0xFF, which keeps the index
                // non-negative. The colour depends only on position, not on the random stream.
                // Example f1: 3 + -126 = -123, masked to 133, and 133 % 4 = 1 gives brown.
                put(f, u, STAND, v, mc(MATS[(h.x0() + h.z0() & 0xFF) % MATS.length] + "_carpet"));
            }
        }
        put(f, 5, STAND, 2, mc("barrel[facing=up]"));
        put(f, 5, 77, 2, mc("lantern[hanging=false]"));

        // porch deck with a step down in front
        for (int u = length; u < length + porch; u++) {
            for (int v = 0; v < w; v++) {
                // Leaves the bases of the porch-end posts in place.
                if (u == length + porch - 1 && (v == 0 || v == w - 1)) continue;
                put(f, u, FLOOR, v, slab("spruce", true));
            }
        }
        for (int v = vd - 1; v <= vd + 1; v++) put(f, length + porch, FLOOR, v, slab("spruce", false));
        put(f, length, FLOOR + 1, vd + 1, stairs(f.dir("-u")));
        put(f, length, FLOOR + 1, vd + 2, stairs(f.dir("-u")));
        put(f, length, FLOOR + 1, 0, mc("barrel[facing=up]"));
        put(f, length + porch - 2, FLOOR + 1, w - 1, mc("composter"));
        put(f, length + porch - 1, tw - 1, 1, mc("lantern[hanging=true]"));
        // a stack of firewood by the rear wall
        for (int v = 1; v < w - 1; v++) {
            put(f, 0, FLOOR + 1, v, log("oak_log", f.axisU()));
            put(f, 0, FLOOR + 2, v, log("oak_log", f.axisU()));
        }

        // garden: flowers either side of the porch step
        for (int v : new int[]{0, 1, w - 2, w - 1}) {
            // Draws once per spot, and a second time only when a flower goes in.
            if (random.nextInt(3) > 0) {
                put(f, length + porch, FLOOR, v, mc(BLOOMS[random.nextInt(BLOOMS.length)]));
            }
        }
    }

    // ------------------------------------------------------------------ workshops

    private void smallRoof(Rect r, int wallTop, boolean gables) {
        // A door of 's' on a long side always runs the ridge along x.
        Frame f = new Frame(r.x0(), r.x1(), r.z0(), r.z1(), 's', true);
        int ridgeY = roof(f, wallTop, -1, f.length + 1, 2, 0, 0, r.x0() * 0.3);
        if (gables) {
            for (int u : new int[]{0, f.length - 1}) {
                for (int v = 1; v < f.width - 1; v++) {
                    // Starting at wallTop + 1 with the same top fills only the gable triangle
                    // above the walls.
                    wallColumn(f, u, v, wallTop + 1, wallTop, List.of());
                }
            }
        }
        if (ridgeY < wallTop) throw new IllegalStateException("roof under its walls");
    }

    /** Plank walls on log corners around a hearth, with a crossbeam inside. */
    private void smokehouse() {
        Rect r = SMOKEHOUSE;
        for (int x = r.x0(); x < r.x1(); x++) {
            for (int z = r.z0(); z < r.z1(); z++) {
                boolean corner = (x == r.x0() || x == r.x1() - 1) && (z == r.z0() || z == r.z1() - 1);
                // The east wall, x1 - 1, stays open apart from its corner posts.
                boolean wall = x == r.x0() || z == r.z0() || z == r.z1() - 1;
                for (int y = FLOOR; y < FLOOR + 3; y++) {
                    if (corner) put(x, y, z, log("dark_oak_log", 'y'));
                    else if (wall) put(x, y, z, mc("spruce_planks"));
                }
            }
        }
        smallRoof(r, FLOOR + 2, false);
        // Centre is (74 + 80) / 2 = 77 and (-119 + -113) / 2 = -116.
        hearth((r.x0() + r.x1()) / 2, FLOOR, (r.z0() + r.z1()) / 2);
        for (int z = r.z0() + 1; z < r.z1() - 1; z++) {
            put(r.x0() + 1, FLOOR + 2, z, log("stripped_spruce_log", 'z'));
        }
        put(r.x0() + 1, FLOOR, r.z0() + 1, mc("barrel[facing=up]"));
        put(r.x0() + 1, FLOOR, r.z1() - 2, mc("barrel[facing=up]"));
    }

    /** Open log-framed shed with two log benches under the roof. */
    private void carvingShed() {
        Rect r = CARVING_SHED;
        int mid = (r.x0() + r.x1()) / 2;
        for (int x : new int[]{r.x0(), mid, r.x1() - 1}) {
            for (int z : new int[]{r.z0(), r.z1() - 1}) {
                for (int y = FLOOR; y < FLOOR + 4; y++) put(x, y, z, log("dark_oak_log", 'y'));
            }
        }
        for (int z : new int[]{r.z0(), r.z1() - 1}) {
            for (int x = r.x0(); x < r.x1(); x++) {
                put(x, FLOOR + 4, z, log("stripped_spruce_log", 'x'));
            }
        }
        smallRoof(r, FLOOR + 4, false);
        // two log benches on the floor
        for (int x : new int[]{r.x0() + 2, r.x1() - 2}) {
            for (int z = r.z0() + 2; z < r.z0() + 5; z++) put(x, FLOOR, z, log("oak_log", 'z'));
        }
    }

    /** A small raised store on four posts, reached by a ladder. */
    private void cache() {
        Rect r = CACHE;
        int floor = FLOOR + 3;
        for (int x : new int[]{r.x0(), r.x1() - 1}) {
            for (int z : new int[]{r.z0(), r.z1() - 1}) {
                for (int y = FLOOR; y < floor; y++) put(x, y, z, log("spruce_log", 'y'));
            }
        }
        for (int x = r.x0(); x < r.x1(); x++) {
            for (int z = r.z0(); z < r.z1(); z++) {
                put(x, floor, z, mc("spruce_planks"));
                boolean edge = x == r.x0() || x == r.x1() - 1 || z == r.z0() || z == r.z1() - 1;
                boolean door = x == r.x0() + 1 && z == r.z1() - 1;
                if (edge && !door) {
                    put(x, floor + 1, z, mc("spruce_planks"));
                    put(x, floor + 2, z, mc("spruce_planks"));
                }
            }
        }
        smallRoof(r, floor + 2, true);
        // a post under the doorway and a ladder up its outside
        int lx = r.x0() + 1;
        // The post gives each ladder a block on its north side to hang on; the ladder column
        // stands at z1, just outside the rect.
        for (int y = FLOOR; y < floor; y++) put(lx, y, r.z1() - 1, log("spruce_log", 'y'));
        for (int y = FLOOR; y <= floor; y++) {
            put(lx, y, r.z1(), mc("ladder[facing=south,waterlogged=false]"));
        }
        put(r.x0() + 2, floor + 1, r.z0() + 1, mc("barrel[facing=up]"));
    }

    // ------------------------------------------------------------------ plaza, jetty, firesides

    /**
     * A three-wide jetty running east from where the bank drops to the water, with stairs down
     * from the ground and fence stakes under the deck.
     */
    private void jetty() {
        int z0 = JETTY_Z - 1, z1 = JETTY_Z + 1;
        // bank: the first column east of x=70 that is no higher than the water line
        int bank = 70;
        // The scan is capped at x 110, so with no low enough ground the jetty starts there. It
        // samples z -95, the jetty line.
        while (bank < 110 && top.applyAsInt(bank, -95) > 70) {
            bank++;
        }
        int start = bank; // first jetty column
        for (int z = z0; z <= z1; z++) {
            // Two steps lead down to the deck: a stair at GROUND, then one at GROUND - 1, with the
            // air above cleared.
            put(start - 2, GROUND, z, stairs("west"));
            put(start - 1, GROUND, z, AIR);
            put(start - 1, GROUND - 1, z, stairs("west"));
            for (int y = FLOOR; y <= STAND + 1; y++) {
                put(start - 1, y, z, AIR);
                put(start - 2, y, z, AIR);
            }
            for (int x = start; x < start + 7; x++) {
                // The deck is seven top slabs at GROUND - 2, with the terrain above it cleared up
                // to STAND.
                put(x, GROUND - 2, z, slab("spruce", true));
                for (int y = GROUND - 1; y <= STAND; y++) put(x, y, z, AIR);
            }
        }
        // stakes on the outer edges, from the ground up to the deck; waterlogged at and below y=70
        for (int x = start + 1; x < start + 7; x += 2) {
            for (int z : new int[]{z0, z1}) {
                // Stakes run from just above the terrain up to GROUND - 3. Where the terrain is
                // already that high, none are placed.
                for (int y = top.applyAsInt(x, z) + 1; y < GROUND - 2; y++) {
                    put(x, y, z, mc("spruce_fence[waterlogged=" + (y <= GROUND - 4) + "]"));
                }
            }
        }
        // posts at the end of the deck
        put(start + 6, GROUND - 1, z0, mc("spruce_fence"));
        put(start + 6, GROUND - 1, z1, mc("spruce_fence"));
    }

    private void plazaAndFires() {
        hearth(PLAZA_X, FLOOR, PLAZA_Z);
        bench(PLAZA_X - 6, PLAZA_Z - 2, PLAZA_X - 6, PLAZA_Z + 2);
        bench(PLAZA_X + 6, PLAZA_Z - 2, PLAZA_X + 6, PLAZA_Z + 2);
        bench(PLAZA_X - 2, PLAZA_Z - 6, PLAZA_X + 2, PLAZA_Z - 6);
        bench(PLAZA_X - 2, PLAZA_Z + 6, PLAZA_X + 2, PLAZA_Z + 6);
        // a stump seat in each quadrant around the hearth
        for (int[] stump : new int[][]{{45, -100}, {54, -100}, {45, -91}, {54, -91}}) {
            put(stump[0], FLOOR, stump[1], log("oak_log", 'y'));
        }
        for (int[] fire : FIRES) {
            hearth(fire[0], FLOOR, fire[1]);
            bench(fire[0] - 3, fire[1] - 1, fire[0] - 3, fire[1] + 1);
            bench(fire[0] + 3, fire[1] - 1, fire[0] + 3, fire[1] + 1);
        }
    }

    private void bench(int xa, int za, int xb, int zb) {
        char axis = xa == xb ? 'z' : 'x';
        for (int x = xa; x <= xb; x++) {
            for (int z = za; z <= zb; z++) {
                put(x, FLOOR, z, log("stripped_spruce_log", axis));
            }
        }
    }

    // ------------------------------------------------------------------ racks, woodpiles

    private void racksAndWood() {
        for (int[] rack : HIDE_RACKS) rack(rack[0], rack[1], rack[2] == 1, true);
        for (int[] rack : FISH_RACKS) rack(rack[0], rack[1], rack[2] == 1, false);
        for (int[] pile : WOODPILES) {
            for (int dx = -1; dx <= 1; dx++) {
                put(pile[0] + dx, FLOOR, pile[1], log("oak_log", 'x'));
                put(pile[0] + dx, FLOOR + 1, pile[1], log("oak_log", 'x'));
            }
        }
    }

    /** A fence drying rack: two end posts and a top bar, with banners hung as hides if asked. */
    private void rack(int rx, int rz, boolean alongX, boolean hides) {
        // Racks stand on the local terrain, not on GROUND.
        int y0 = top.applyAsInt(rx, rz) + 1;
        for (int k = -2; k <= 2; k++) {
            int x = alongX ? rx + k : rx;
            int z = alongX ? rz : rz + k;
            if (k == -2 || k == 2) {
                put(x, y0, z, mc("spruce_fence"));
                put(x, y0 + 1, z, mc("spruce_fence"));
            }
            put(x, y0 + 2, z, mc("spruce_fence"));
        }
        if (hides) {
            for (int k = -1; k <= 1; k++) {
                // Banners sit one block to the +z or +x side of the bar, facing south or east, so
                // they hang from it.
                int x = alongX ? rx + k : rx + 1;
                int z = alongX ? rz + 1 : rz + k;
                put(x, y0 + 2, z, mc(HIDES[random.nextInt(HIDES.length)]
                    + "_wall_banner[facing=" + (alongX ? "south" : "east") + "]"));
            }
        }
    }

    // ------------------------------------------------------------------ lanes and grounds

    private static double distance(double x, double z, double[][] line) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < line.length; i++) {
            double ax = line[i][0], az = line[i][1];
            double vx = line[i + 1][0] - ax, vz = line[i + 1][1] - az;
            // t clamps the projection to the segment, so beyond an end the distance is to that end
            // point. A line with one point yields Double.MAX_VALUE.
            double t = Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / (vx * vx + vz * vz)));
            best = Math.min(best, Math.hypot(x - ax - t * vx, z - az - t * vz));
        }
        return best;
    }

    private static boolean onLane(double x, double z, double width) {
        for (double[][] lane : LANES) {
            if (distance(x, z, lane) < width) return true;
        }
        return false;
    }

    /** Paths and the plaza paved onto the terrain: decorative surface only, underfoot. */
    private void lanesAndPlaza() {
        for (int x = -10; x <= 100; x++) {
            for (int z = -150; z <= -50; z++) {
                boolean plaza = Math.hypot(x + 0.5 - PLAZA_X, z + 0.5 - PLAZA_Z) < PLAZA_RADIUS;
                // Only cells whose ground is exactly GROUND are paved, so lanes break over higher
                // or lower terrain. Cells are tested at their centres, so a lane is about 2.5
                // blocks wide.
                if ((plaza || onLane(x + 0.5, z + 0.5, 1.25))
                    && top.applyAsInt(x, z) == GROUND) {
                    put(x, GROUND, z, random.nextInt(100) < (plaza ? 60 : 65)
                        ? mc("dirt_path") : mc("coarse_dirt"));
                    // Clears the two blocks above the path; these air entries also make free()
                    // reject path cells.
                    put(x, FLOOR, z, AIR);
                    put(x, STAND, z, AIR);
                }
            }
        }
    }

    private boolean free(int x, int z) {
        // Free means the ground is exactly GROUND, nothing is planned at GROUND or FLOOR, and the
        // spot is more than 10 blocks from the plaza centre. Lanes count as taken because they
        // leave air at FLOOR.
        return top.applyAsInt(x, z) == GROUND
            && at(x, GROUND, z) == null && at(x, FLOOR, z) == null
            && Math.hypot(x + 0.5 - PLAZA_X, z + 0.5 - PLAZA_Z) > PLAZA_RADIUS + 1;
    }

    private void green() {
        for (int[] berry : BERRIES) {
            for (int k = 0; k < 10; k++) {
                // Offsets run -2..2. Both position draws happen whether or not the spot is free.
                int x = berry[0] + random.nextInt(5) - 2, z = berry[1] + random.nextInt(5) - 2;
                if (free(x, z)) put(x, FLOOR, z, mc("sweet_berry_bush[age=3]"));
            }
        }
        for (int[] patch : FLOWERS) {
            for (int k = 0; k < 18; k++) {
                int x = patch[0] + random.nextInt(7) - 3, z = patch[1] + random.nextInt(7) - 3;
                if (free(x, z)) put(x, FLOOR, z, mc(BLOOMS[random.nextInt(BLOOMS.length)]));
            }
        }
        for (int[] tree : TREES) tree(tree[0], tree[1], tree[2] == 1);

        // a ring of grass, ferns and flowers right round each house - only where nothing stands
        for (House h : HOUSES) {
            // x1 and z1 are exclusive, so x0 - 1 and x1 are the columns just outside the walls.
            for (int x = h.x0() - 1; x <= h.x1(); x++) {
                for (int z = h.z0() - 1; z <= h.z1(); z++) {
                    boolean ring = x == h.x0() - 1 || x == h.x1()
                        || z == h.z0() - 1 || z == h.z1();
                    if (ring && free(x, z) && random.nextInt(3) == 0) {
                        int pick = random.nextInt(6);
                        put(x, FLOOR, z, pick < 3 ? mc("short_grass")
                            : pick == 3 ? mc("fern")
                                        : mc(BLOOMS[random.nextInt(BLOOMS.length)]));
                    }
                }
            }
        }
    }

    private void tree(int x, int z, boolean oak) {
        int y0 = top.applyAsInt(x, z) + 1;
        String wood = oak ? "oak" : "birch";
        int height = oak ? 6 : 7;
        int r = oak ? 3 : 2;
        // Five leaf layers, from height - 3 to height + 1, one block narrower in the top two.
        for (int ly = height - 3; ly < height + 2; ly++) {
            int rr = ly < height ? r : r - 1;
            for (int lx = -rr; lx <= rr; lx++) {
                for (int lz = -rr; lz <= rr; lz++) {
                    // For rr >= 2 a corner's 2·rr² exceeds rr² + 1, so the random corner test only
                    // runs where rr is 1, the top two layers of a birch. Oaks draw no random
                    // numbers here.
                    if (lx * lx + lz * lz <= rr * rr + 1
                        && (Math.abs(lx) != rr || Math.abs(lz) != rr || random.nextInt(10) >= 7)) {
                        // Leaves never replace a block already planned, so they wrap around
                        // buildings instead of cutting through them.
                        putIfFree(x + lx, y0 + ly, z + lz,
                            mc(wood + "_leaves[distance=1,persistent=true,waterlogged=false]"));
                    }
                }
            }
        }
        // The trunk comes after the leaves and replaces them in its own column.
        for (int y = y0; y < y0 + height; y++) put(x, y, z, log(wood + "_log", 'y'));
    }

    // ------------------------------------------------------------------ fences

    /** Give every plan fence its connections against the final grid - one pass, not per call. */
    private void connectFences() {
        // Joined states collect in a separate map and are merged after the loop, because writing
        // into blocks while iterating its entries would fail. Neighbour tests therefore read the
        // states from before joining; joins() accepts either form because both contain "_fence".
        Map<Long, String> joined = new HashMap<>();
        for (var entry : blocks.entrySet()) {
            String state = entry.getValue();
            if (!state.startsWith("minecraft:spruce_fence")) continue;
            long key = entry.getKey();
            int x = unpackX(key), y = unpackY(key), z = unpackZ(key);
            // Only an explicit waterlogged=true survives. The plain "minecraft:spruce_fence"
            // states placed elsewhere come out as waterlogged=false.
            boolean water = state.contains("waterlogged=true");
            // Neighbours are read from the plan only, so untouched terrain never gets a
            // connection.
            joined.put(key, mc("spruce_fence[east=" + joins(at(x + 1, y, z))
                + ",north=" + joins(at(x, y, z - 1))
                + ",south=" + joins(at(x, y, z + 1))
                + ",waterlogged=" + water
                + ",west=" + joins(at(x - 1, y, z)) + "]"));
        }
        // putAll only replaces the states of existing keys, so generation order is unchanged.
        blocks.putAll(joined);
    }

    private static boolean joins(String state) {
        if (state == null) return false;
        // "cobblestone" also matches mossy_cobblestone.
        return state.contains("_fence") || state.contains("_planks")
            || state.contains("_log") || state.contains("cobblestone");
    }
}

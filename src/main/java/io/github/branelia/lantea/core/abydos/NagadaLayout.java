package io.github.branelia.lantea.core.abydos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Block plan of the walled town of Nagada, grown from a seed: the wall and its
 * towers, the main street, the square and the crossing streets, the alleys
 * between them, and the houses packed tight along the walkways, each with its
 * door on the best walkway it touches. Every detail is drawn deterministically
 * from the seed.
 */
public final class NagadaLayout {
    public enum Kind {
        SAND,
        SANDSTONE,
        SMOOTH_SANDSTONE,
        CUT_SANDSTONE,
        CHISELED_SANDSTONE,
        PACKED_MUD,
        MUD_BRICKS,
        TERRACOTTA,
        BEAM,
        BEAM_END,
        PLANKS,
        FENCE,
        LADDER,
        WHITE_WOOL,
        RED_WOOL,
        BROWN_WOOL,
        WHITE_CARPET,
        RED_CARPET,
        BROWN_CARPET,
        WHITE_AWNING,
        RED_AWNING,
        BROWN_AWNING,
        DECORATED_POT,
        BARREL,
        HAY,
        LOOM,
        SMOKER,
        CAULDRON,
        WATER,
        BRAZIER,
        CHAIN
    }

    /**
     * Z grows southward: SOUTH steps +1 in z and NORTH −1. UP has no step on the ground and is its
     * own opposite.
     */
    public enum Facing {
        NORTH,
        EAST,
        SOUTH,
        WEST,
        UP;

        int dx() {
            return this == EAST ? 1 : this == WEST ? -1 : 0;
        }

        int dz() {
            return this == SOUTH ? 1 : this == NORTH ? -1 : 0;
        }

        Facing opposite() {
            return switch (this) {
                case NORTH -> SOUTH;
                case EAST -> WEST;
                case SOUTH -> NORTH;
                case WEST -> EAST;
                default -> UP;
            };
        }
    }

    /**
     * A block position in town coordinates. Y zero is the ground on which
     * you walk.
     */
    public record Cell(int x, int y, int z) {}

    /**
     * A block and the way it faces, where that means anything: beams run
     * along it.
     */
    public record Block(Kind kind, Facing facing) {}

    /**
     * What a house is used for.
     */
    public enum Use {
        HOME,
        ELDER,
        BAKERY,
        POTTER,
        WEAVER,
        STORE,
        RUIN
    }

    /**
     * Bounds are inclusive: minX 2 to maxX 10 is nine wide. The door is a cell on the house's own
     * outer wall at y 0, and facing points from it to the walkway outside.
     */
    public record House(int minX, int minZ, int maxX, int maxZ, int storeys, Use use, Cell door, Facing facing) {
        public int width() {
            return maxX - minX + 1;
        }

        public int depth() {
            return maxZ - minZ + 1;
        }
    }

    /**
     * The town well, in the middle of the square.
     */
    public static final Cell WELL = new Cell(0, 0, -4);

    /**
     * Columns −80..80 on each axis map to array index x + SIZE, 0..160.
     */
    private static final int SIZE = 80, SPAN = SIZE * 2 + 1; // the limit lives on a 161x161 map
    static final int HALF_EAST_WEST = 48, HALF_NORTH_SOUTH = 44; // radii of the limit, east-west and north-south
    static final int WALL_THICKNESS = 3, RING_WIDTH = 2; // the wall itself, and the thoroughfare within it
    static final int WALL_TOP = 8, TOWER_TOP = 12; // top courses of the curtain and of the towers
    static final int GATE_WEST = -2, GATE_EAST = 1, GATE_HEIGHT = 6; // the gate passage
    static final int SQUARE_WEST = -11, SQUARE_EAST = 10, SQUARE_NORTH = -12, SQUARE_SOUTH = 4; // the square about the well
    static final int STOREY = 4, MIN_HOUSE = 7; // storey height, and the shortest side a house may have
    public static final int TOP = 14; // the highest layer a block is placed on
    /**
     * Points lie 7.5° apart. Index 12 points due south (+z), the gate side, and indices 6, 18, 30
     * and 42 lie on the diagonals.
     */
    private static final int OUTLINE_POINTS = 48;
    /**
     * OUTSIDE is 0, the array default, so every column never painted reads as beyond the wall.
     */
    private static final byte OUTSIDE = 0, WALL = 1, TOWER = 2, GATE = 3, RING = 4, MAIN = 5, SQUARE = 6, STREET = 7,
            ALLEY = 8, LOT = 9, HOUSE = 10, YARD = 11;

    /**
     * Also keys noise and each house's own Random, so those details do not depend on the shared
     * draw order.
     */
    private final long seed;
    /**
     * A single draw sequence feeds the outline, alleys, house sizes and tall houses. Adding,
     * removing or reordering any draw shifts every later one, and so changes the whole town for a
     * seed.
     */
    private final Random random;
    /** The zone of each column of the ground plan, which every later step reads. */
    private final byte[][] zone = new byte[SPAN][SPAN];
    /**
     * Filled only for columns inside the outline. wall() reads it for the merlon line.
     */
    private final double[][] depth = new double[SPAN][SPAN];
    private final double[][] outline;
    private final Map<Cell, Block> blocks = new HashMap<>();
    private final List<House> houses = new ArrayList<>();
    private final List<Cell> braziers = new ArrayList<>();

    private NagadaLayout(long seed) {
        this.seed = seed;
        // The outline takes the first two draws.
        this.random = new Random(seed);
        this.outline = outline(random);
    }

    /** Builds the town of this seed. The same seed always yields the same town. */
    public static NagadaLayout build(long seed) {
        // Each step reads the zones the steps before it painted, and a later put replaces an
        // earlier block in the same cell. Wall and towers come after floors so that their own
        // floor wins. The gate is cut after the towers it passes between. Drifts come last so that
        // they see the finished outside.
        var town = new NagadaLayout(seed);
        town.groundPlan();
        town.streets();
        town.alleys();
        town.packHouses();
        town.uses();
        town.floors();
        town.wall();
        town.towers();
        town.cutGate();
        town.buildHouses();
        town.square();
        town.yards();
        town.pen();
        town.drifts();
        return town;
    }

    /** Every placed block, by position. */
    public Map<Cell, Block> blocks() {
        // Returns the map itself, so a caller's changes change this town.
        return blocks;
    }

    public List<House> houses() {
        return houses;
    }

    public List<Cell> braziers() {
        return braziers;
    }

    /** A cell in the gate passage. */
    public Cell gate() {
        // Lies under the gate lintel, within the passage x −2..1.
        return new Cell(0, 0, 43);
    }

    /** True on the ring road, the main street, the square, the streets, the alleys, and in the gate. */
    public boolean walkway(int x, int z) {
        // The gate counts as walkway here but not in inTown.
        byte at = zoneAt(x, z);
        return at == RING || at == MAIN || at == SQUARE || at == STREET || at == ALLEY || at == GATE;
    }

    /** True on the ring road, the streets and the alleys. The main street and the square are not counted. */
    boolean thoroughfare(int x, int z) {
        byte at = zoneAt(x, z);
        return at == RING || at == STREET || at == ALLEY;
    }

    boolean gateway(int x, int z) {
        return zoneAt(x, z) == GATE;
    }

    /** True inside the wall, on ground that is not wall, tower or gate. */
    public boolean inTown(int x, int z) {
        byte at = zoneAt(x, z);
        return at == RING || at == MAIN || at == SQUARE || at == STREET || at == ALLEY || at == HOUSE || at == YARD;
    }

    /** True beyond the wall. */
    public boolean outside(int x, int z) {
        return zoneAt(x, z) == OUTSIDE;
    }

    /** Distance from this column to the outline of the wall. */
    public double fromWall(int x, int z) {
        // Unsigned and taken from the column centre, so it gives the same value inside and outside
        // the wall.
        return distanceToOutline(x + 0.5, z + 0.5);
    }

    /**
     * The outline points where the corner bastions stand.
     */
    private static final int[] CORNERS = {6, 18, 30, 42};

    private static double[][] outline(Random random) {
        var points = new double[OUTLINE_POINTS][];
        double swell = random.nextDouble() * 2 * Math.PI;
        double sway = random.nextDouble() * 2 * Math.PI;
        for (int i = 0; i < OUTLINE_POINTS; i++) {
            double angle = Math.PI * 2 * i / OUTLINE_POINTS;
            double scale = 1 + 0.02d * Math.sin(angle * 2 + swell) + 0.012d * Math.sin(angle * 3 + sway);
            // Raising |cos| and |sin| to 0.4 squares off the ellipse. At 45° each becomes 0.87, so
            // the corner point sits near (41.8, 38.3) before scale, which varies by at most ±3.2%.
            double x = Math.signum(Math.cos(angle)) * Math.pow(Math.abs(Math.cos(angle)), 0.4);
            double z = Math.signum(Math.sin(angle)) * Math.pow(Math.abs(Math.sin(angle)), 0.4);
            points[i] = new double[] {x * HALF_EAST_WEST * scale, z * HALF_NORTH_SOUTH * scale};
            // The south side is kept straight about the gate.
            if (points[i][1] > 0 && Math.abs(points[i][0]) < HALF_EAST_WEST / 2) {
                points[i][1] = HALF_NORTH_SOUTH;
            }
        }
        return points;
    }

    private void groundPlan() {
        for (int x = -SIZE; x <= SIZE; x++) {
            for (int z = -SIZE; z <= SIZE; z++) {
                double px = x + 0.5, pz = z + 0.5;
                if (!inside(px, pz)) {
                    continue;
                }
                double d = distanceToOutline(px, pz);
                depth[x + SIZE][z + SIZE] = d;
                set(x, z, d < WALL_THICKNESS ? WALL : d < WALL_THICKNESS + RING_WIDTH ? RING : LOT);
            }
        }
    }

    private void streets() {
        // The main street opens into a plaza inside the gate and runs north
        // from there to the square about the well.
        int inner = HALF_NORTH_SOUTH - WALL_THICKNESS;
        fill(-7, inner - 4, 6, inner - 1, MAIN);
        // The main street stops at z 5, one row south of the square's edge at 4.
        fill(-2, SQUARE_SOUTH + 1, 1, inner - 1, MAIN);
        fill(SQUARE_WEST, SQUARE_NORTH, SQUARE_EAST, SQUARE_SOUTH, SQUARE);

        // A crossing street runs east to west through the whole town,
        // stepping north toward its west end.
        for (int x = -SIZE; x <= SIZE; x++) {
            // West of x −26 the street takes z −5..−3, in the middle z −3..−1, and east of 24 z
            // −2..0. It crosses the square but leaves it SQUARE, since fill repaints only lot and
            // ring.
            int north = x < -26 ? -5 : x > 24 ? -2 : -3;
            fill(x, north, x, north + 2, STREET);
        }
        // Short links join the steps of the crossing street.
        fill(-27, -5, -26, WELL.z() + 3, STREET);
        fill(WELL.x() + 24, -3, WELL.x() + 25, 0, STREET);
        // Another street runs north from the square, jogs west, and goes on
        // north until it meets the wall.
        fill(WELL.x() + 6, -28, WELL.x() + 8, -13, STREET);
        fill(WELL.x() + 3, -30, WELL.x() + 8, -28, STREET);
        fill(WELL.x() + 3, -80, WELL.x() + 5, -30, STREET);
    }

    /** Paints a walkway over ground that is for taking, and leaves the rest standing. */
    private void fill(int minX, int minZ, int maxX, int maxZ, byte what) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                byte at = zoneAt(x, z);
                // && binds tighter than ||. Lot always takes the paint, ring takes only main
                // street or street, and everything else keeps its zone.
                if (at == LOT || what == MAIN && at == RING || what == STREET && at == RING) {
                    set(x, z, what);
                }
            }
        }
    }

    private void alleys() {
        // Narrow alleys run out from the streets into the lots, in pairs
        // heading opposite ways, their places drawn from the seed.
        for (int z : new int[] {20 + random.nextInt(4)}) {
            alley(0, z, Facing.EAST);
            alley(0, z + random.nextInt(3) - 1, Facing.WEST);
        }
        for (int x : new int[] {-31 + random.nextInt(4), 26 + random.nextInt(4)}) {
            // The centre row of the crossing-street step the alley leaves from: −4 on the west
            // step, −1 on the east.
            int middle = WELL.x() + (x < -26 ? -4 : x > 24 ? -1 : -2);
            alley(x, middle, Facing.NORTH);
            alley(x + random.nextInt(3) - 1, middle, Facing.SOUTH);
        }
        // One more alley runs west off the north street.
        alley(4, -37 + random.nextInt(4), Facing.WEST);
    }

    private void alley(int x, int z, Facing facing) {
        // One alley in three is two wide, the second column lying on the +x or +z side.
        int width = random.nextInt(3) == 0 ? 2 : 1;
        Facing across = facing.dx() == 0 ? Facing.EAST : Facing.SOUTH;
        // Steps off the walkway it starts on. A start cell that is not walkway is used as it is.
        while (walkway(x, z)) {
            x += facing.dx();
            z += facing.dz();
        }
        // Only the lead column decides when to stop: at the first non-lot cell, such as another
        // alley, a street, the ring or the map edge. If the first cell past the walkway is not
        // lot, nothing is painted.
        while (zoneAt(x, z) == LOT) {
            for (int i = 0; i < width; i++) {
                int ax = x + across.dx() * i, az = z + across.dz() * i;
                if (zoneAt(ax, az) == LOT) {
                    set(ax, az, ALLEY);
                }
            }
            x += facing.dx();
            z += facing.dz();
        }
    }

    private void packHouses() {
        // Lots are offered to houses nearest the well first.
        var free = new ArrayList<int[]>();
        for (int x = -SIZE; x <= SIZE; x++) {
            for (int z = -SIZE; z <= SIZE; z++) {
                if (zoneAt(x, z) == LOT) {
                    free.add(new int[] {x, z});
                }
            }
        }
        // Ties break on x, then z, so the order is total and fixed for a seed.
        free.sort(Comparator.comparingDouble((int[] c) -> Math.hypot(c[0], c[1] - WELL.z()))
                .thenComparingInt(c -> c[0]).thenComparingInt(c -> c[1]));
        for (var cell : free) {
            if (zoneAt(cell[0], cell[1]) != LOT) {
                continue;
            }
            boolean central = Math.hypot(cell[0], cell[1] - WELL.z()) < 26;
            // Width is drawn before depth: 8..14 within 26 of the well, 8..12 elsewhere. Both are
            // drawn for every cell still lot, whether or not a house fits.
            int width = 8 + random.nextInt(central ? 7 : 5), depth = 8 + random.nextInt(central ? 7 : 5);
            place(cell[0], cell[1], width, depth);
        }
        // Everything left becomes yard.
        for (int x = -SIZE; x <= SIZE; x++) {
            for (int z = -SIZE; z <= SIZE; z++) {
                if (zoneAt(x, z) == LOT) {
                    set(x, z, YARD);
                }
            }
        }
    }

    private void place(int x, int z, int width, int depth) {
        // Shrinks depth first, then width, down to seven. For each size it tries the four
        // quadrants that have the anchor as a corner, in the order south-east, north-east,
        // south-west, north-west.
        for (int w = width; w >= MIN_HOUSE; w--) {
            for (int d = depth; d >= MIN_HOUSE; d--) {
                for (int sx : new int[] {1, -1}) {
                    for (int sz : new int[] {1, -1}) {
                        // Anchor (10, 20), w 9, d 8, sx −1, sz 1 gives x 2..10 and z 20..27.
                        int minX = sx > 0 ? x : x - w + 1, minZ = sz > 0 ? z : z - d + 1;
                        int maxX = minX + w - 1, maxZ = minZ + d - 1;
                        if (allLot(minX, minZ, maxX, maxZ)) {
                            House house = withDoor(minX, minZ, maxX, maxZ);
                            if (house != null) {
                                for (int hx = minX; hx <= maxX; hx++) {
                                    for (int hz = minZ; hz <= maxZ; hz++) {
                                        set(hx, hz, HOUSE);
                                    }
                                }
                                houses.add(house);
                                // A cell that fits nothing stays lot, to be taken by a later house
                                // or become yard.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean allLot(int minX, int minZ, int maxX, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (zoneAt(x, z) != LOT) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns the house toward the best walkway it touches: the south, north,
     * east and west walls are tried in that order, the best-ranked walkway
     * wins, and the earlier wall wins a tie. Returns null when no wall opens
     * onto a walkway.
     */
    private House withDoor(int minX, int minZ, int maxX, int maxZ) {
        House best = null;
        int bestRank = Integer.MAX_VALUE;
        for (Facing facing : new Facing[] {Facing.SOUTH, Facing.NORTH, Facing.EAST, Facing.WEST}) {
            // All the cells on this wall that open onto the walkway; the
            // middle one of them becomes the door.
            var doors = new ArrayList<Cell>();
            int rank = Integer.MAX_VALUE;
            boolean alongX = facing.dz() != 0;
            // Corner cells are left out, so a door never stands in a corner.
            int from = alongX ? minX + 1 : minZ + 1;
            int to   = alongX ? maxX - 1 : maxZ - 1;
            for (int i = from; i <= to; i++) {
                int wx = alongX ? i : (facing == Facing.EAST ? maxX : minX);
                int wz = alongX ? (facing == Facing.SOUTH ? maxZ : minZ) : i;
                byte out = zoneAt(wx + facing.dx(), wz + facing.dz());
                int r = rank(out);
                if (r < Integer.MAX_VALUE) {
                    doors.add(new Cell(wx, 0, wz));
                    rank = Math.min(rank, r);
                }
            }
            if (doors.isEmpty() || rank >= bestRank) continue;
            bestRank = rank;
            // The middle entry, counted toward +x or +z. Of four cells it picks the third.
            Cell door = doors.get(doors.size() / 2);
            best = new House(minX, minZ, maxX, maxZ, 1, Use.HOME, door, facing);
        }
        return best;
    }

    private static int rank(byte zone) {
        // Lower is better. The gate has no rank, so no door faces into it.
        return switch (zone) {
            case MAIN -> 1;
            case SQUARE -> 0;
            case STREET -> 2;
            case ALLEY -> 3;
            case RING -> 4;
            default -> Integer.MAX_VALUE;
        };
    }

    private void uses() {
        // Trades go first to the houses facing the square and the main
        // street, larger houses before smaller.
        var order = new ArrayList<Integer>();
        for (int i = 0; i < houses.size(); i++) {
            order.add(i);
        }
        // List.sort is stable, so houses equal in rank and area keep their packing order.
        order.sort(Comparator.comparingInt((Integer i) -> rank(outsideDoor(houses.get(i))))
                .thenComparingInt(i -> -houses.get(i).width() * houses.get(i).depth()));
        Use[] trades = {Use.ELDER, Use.BAKERY, Use.POTTER, Use.WEAVER, Use.STORE, Use.WEAVER, Use.STORE};
        // Seven trades, weaver and store twice. With fewer houses, the later trades go unused.
        for (int t = 0; t < trades.length && t < order.size(); t++) {
            retag(order.get(t), trades[t]);
        }
        // The home farthest from the well stands empty, the family gone.
        int ruin = -1;
        double farthest = -1;
        for (int i = 0; i < houses.size(); i++) {
            var house = houses.get(i);
            double far = Math.hypot((house.minX() + house.maxX()) / 2.0,
                    (house.minZ() + house.maxZ()) / 2.0 - WELL.z());
            // The strict > lets the earlier house win a tie. With no home left, there is no ruin.
            if (house.use() == Use.HOME && far > farthest) {
                farthest = far;
                ruin = i;
            }
        }
        if (ruin >= 0) {
            retag(ruin, Use.RUIN);
        }
        // The elder's house and some of the large houses get an upper storey.
        for (int i = 0; i < houses.size(); i++) {
            var house = houses.get(i);
            // This reads as ELDER || (area ≥ 64 && coin). The coin is drawn only for other houses
            // of 8×8 and up, ruins included, whose result line 472 then ignores.
            boolean tall = house.use() == Use.ELDER || house.width() * house.depth() >= 64 && random.nextInt(2) == 0;
            if (tall && house.use() != Use.RUIN) {
                houses.set(i, new House(house.minX(), house.minZ(), house.maxX(), house.maxZ(),
                        2, house.use(), house.door(), house.facing()));
            }
        }
    }

    private byte outsideDoor(House house) {
        return zoneAt(house.door().x() + house.facing().dx(), house.door().z() + house.facing().dz());
    }

    private void retag(int index, Use use) {
        var house = houses.get(index);
        houses.set(index, new House(house.minX(), house.minZ(), house.maxX(), house.maxZ(),
                house.storeys(), use, house.door(), house.facing()));
    }

    private void floors() {
        for (int x = -SIZE; x <= SIZE; x++) {
            for (int z = -SIZE; z <= SIZE; z++) {
                byte at = zoneAt(x, z);
                switch (at) {
                    case LOT -> {}
                    case WALL, TOWER, GATE -> put(x, -1, z, Kind.SANDSTONE);
                    // About one cell in eight is sandstone among the sand.
                    case RING, STREET, ALLEY, YARD -> put(x, -1, z, noise(x, -1, z, 2) < 0.12 ? Kind.SANDSTONE : Kind.SAND);
                    case MAIN, SQUARE -> {
                        double n = noise(x, -1, z, 1);
                        // About 55% smooth, 25% cut, 12% sandstone and 8% sand.
                        put(x, -1, z, n < 0.55 ? Kind.SMOOTH_SANDSTONE : n < 0.8 ? Kind.CUT_SANDSTONE
                                : n < 0.92 ? Kind.SANDSTONE : Kind.SAND);
                    }
                    case HOUSE -> put(x, -1, z, Kind.PACKED_MUD);
                    default -> {
                    }
                }
            }
        }
    }

    private void wall() {
        for (int x = -SIZE; x <= SIZE; x++) {
            for (int z = -SIZE; z <= SIZE; z++) {
                if (zoneAt(x, z) != WALL) {
                    continue;
                }
                for (int y = 0; y <= WALL_TOP; y++) {
                    put(x, y, z, masonry(x, y, z, y == WALL_TOP));
                }
                double d = depth[x + SIZE][z + SIZE];
                if (d < 1) { // the merlon course of the facing line
                    put(x, 9, z, Kind.SANDSTONE);
                    // floorMod keeps the alternation across negative x + z.
                    if (Math.floorMod(x + z, 2) == 0) {
                        put(x, 10, z, Kind.SMOOTH_SANDSTONE);
                    }
                }
            }
        }
    }

    /**
     * Wall stone: sandstone at the foot, cut sandstone on the top course, and
     * mostly smooth sandstone between.
     */
    private Kind masonry(int x, int y, int z, boolean top) {
        if (y == 0) {
            return Kind.SANDSTONE;
        }
        if (top) {
            return Kind.CUT_SANDSTONE;
        }
        // Integer division truncates toward zero, so the patch that straddles 0 on x or z spans
        // five columns (−2..2) instead of three.
        double n = noise(x / 3, y / 2, z / 3, 3);
        // About 16% sandstone, 4% cut and 80% smooth.
        return n < 0.16 ? Kind.SANDSTONE : n < 0.20 ? Kind.CUT_SANDSTONE : Kind.SMOOTH_SANDSTONE;
    }

    private void towers() {
        // The two towers flanking the gate, and the four bastions at the
        // corners, taller than the curtain.
        tower(-8, 41, -3, 45);
        tower(2, 41, 7, 45);
        for (int corner : CORNERS) {
            // Each bastion is 5×5, centred on the floored outline point, so half of it stands
            // outside the wall.
            int cx = (int) Math.floor(outline[corner][0]), cz = (int) Math.floor(outline[corner][1]);
            tower(cx - 2, cz - 2, cx + 2, cz + 2);
        }
    }

    private void tower(int minX, int minZ, int maxX, int maxZ) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                set(x, z, TOWER);
                put(x, -1, z, Kind.SANDSTONE);
                for (int y = 0; y <= TOWER_TOP; y++) {
                    put(x, y, z, masonry(x, y, z, y == TOWER_TOP));
                }
                // Merlons ring the tower top at 13, every other one rising to 14.
                boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
                if (edge) {
                    put(x, 13, z, Kind.SANDSTONE);
                    if (Math.floorMod(x + z, 2) == 0) {
                        put(x, 14, z, Kind.SMOOTH_SANDSTONE);
                    }
                }
            }
        }
        // Narrow windows in the middle of each face, two levels high.
        int midX = (minX + maxX) / 2, midZ = (minZ + maxZ) / 2;
        for (int y : new int[] {7, 10}) {
            blocks.remove(new Cell(midX, y, minZ));
            blocks.remove(new Cell(midX, y, maxZ));
            blocks.remove(new Cell(minX, y, midZ));
            blocks.remove(new Cell(maxX, y, midZ));
        }
    }

    private void cutGate() {
        // The gate between the shoulder towers, with a lintel of beams.
        for (int x = GATE_WEST; x <= GATE_EAST; x++) {
            for (int z = 40; z <= 45; z++) {
                byte at = zoneAt(x, z);
                // Only wall or tower columns become gate; the rest stay as they are.
                if (at == WALL || at == TOWER) {
                    set(x, z, GATE);
                    put(x, -1, z, Kind.CUT_SANDSTONE);
                    // Clears y 0..5, leaving the wall from y 6 up over the passage.
                    for (int y = 0; y < GATE_HEIGHT; y++) {
                        blocks.remove(new Cell(x, y, z));
                    }
                }
            }
            put(x, 6, 43, Kind.BEAM, Facing.EAST);
        }
        // The lintel runs one block past the passage on each side, into the tower columns.
        put(-3, 6, 43, Kind.BEAM, Facing.EAST);
        put(2, 6, 43, Kind.BEAM, Facing.EAST);
        // Just inside: plank posts either side capped with a beam, and two braziers.
        int inner = 40;
        for (int y = 0; y < 5; y++) {
            put(-4, y, inner, Kind.PLANKS);
            put(-3, y, inner, Kind.PLANKS);
            put(2, y, inner, Kind.PLANKS);
            put(3, y, inner, Kind.PLANKS);
        }
        put(-4, 5, inner, Kind.BEAM, Facing.UP);
        put(3, 5, inner, Kind.BEAM, Facing.UP);
        braziers.add(new Cell(-5, 0, inner - 1));
        braziers.add(new Cell(4, 0, inner - 1));
        // cutGate is the first step to add braziers, so the list holds only these two here.
        for (var brazier : braziers) {
            put(brazier.x(), 0, brazier.z(), Kind.BRAZIER);
        }
    }

    // -------------------------------------------------------------------
    // Houses.
    // -------------------------------------------------------------------

    private void buildHouses() {
        for (var house : houses) {
            // Multiplication, then +, then XOR: seed ^ (minX·a + minZ·b). A house's details follow
            // from its corner alone, not from the houses before it.
            var rng = new Random(seed ^ house.minX() * 341873128712L + house.minZ() * 132897987541L);
            if (house.use() == Use.RUIN) {
                ruin(house, rng);
            } else {
                house(house, rng);
            }
        }
    }

    private void house(House house, Random rng) {
        // 4 for one storey, 8 for two. Walls fill y 0 to top − 1, the roof lies at top and the
        // parapet at top + 1.
        int top = house.storeys() * STOREY;
        // The elder's house is never mud. The 1-in-4 draw happens only for other houses.
        boolean mud = house.use() != Use.ELDER && rng.nextInt(4) == 0;
        for (int x = house.minX(); x <= house.maxX(); x++) {
            for (int z = house.minZ(); z <= house.maxZ(); z++) {
                boolean edge = x == house.minX() || x == house.maxX() || z == house.minZ() || z == house.maxZ();
                if (edge) {
                    for (int y = 0; y < top; y++) {
                        put(x, y, z, houseWall(x, y, z, mud));
                    }
                    // A parapet along the roof edge, broken here and there.
                    if (noise(x, top, z, 7) > 0.2) {
                        put(x, top + 1, z, mud ? Kind.MUD_BRICKS : Kind.SANDSTONE);
                    }
                }
                // The roof covers every cell but the open court, edges included.
                if (!inCourt(house, x, z)) {
                    put(x, top, z, mud ? Kind.PACKED_MUD : Kind.SMOOTH_SANDSTONE);
                }
                if (house.storeys() == 2 && !edge) {
                    put(x, STOREY, z, Kind.PLANKS);
                }
            }
        }
        // Court walls go up first. Beams look for empty cells, the ladder's floor cell is taken
        // before furnish lists free ones, and roofTop needs the finished roof.
        if (courtyard(house)) {
            court(house, top, mud, rng);
        }
        doorway(house);
        windows(house, top);
        beams(house, top);
        ladder(house, top);
        furnish(house, rng);
        roofTop(house, top, rng);
    }

    /**
     * A house has an open court only when it is one storey and at least
     * eleven blocks along both axes.
     */
    static boolean courtyard(House house) {
        return house.storeys() == 1 && house.width() >= 11 && house.depth() >= 11;
    }

    /**
     * The open interior, one cell inside the court ring at +3.
     */
    private static boolean inCourt(House house, int x, int z) {
        return courtyard(house)
                && x >= house.minX() + 4 && x <= house.maxX() - 4
                && z >= house.minZ() + 4 && z <= house.maxZ() - 4;
    }

    /**
     * Builds the open court: a sand floor inside a ring of walls, open to the
     * sky, with a brazier in the middle and a pot or two.
     */
    private void court(House house, int top, boolean mud, Random rng) {
        int minX = house.minX() + 3, maxX = house.maxX() - 3, minZ = house.minZ() + 3, maxZ = house.maxZ() - 3;
        var door = house.door();
        Facing inward = house.facing().opposite();
        // The ring stands three cells inside the house wall, so three steps in from the door lands
        // on its near side.
        var through = new Cell(door.x() + inward.dx() * 3, 0, door.z() + inward.dz() * 3);
        // The far side of the ring is opened too, in line with the door.
        var back = new Cell(door.x() + inward.dx() * ((inward.dx() != 0 ? maxX - minX + 3 : 0)), 0,
                door.z() + inward.dz() * ((inward.dz() != 0 ? maxZ - minZ + 3 : 0)));
        // House x 0..10 with its door on the west wall: ring x 3..7, through x 3, back x 0 + 4 + 3
        // = 7.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean ring = x == minX || x == maxX || z == minZ || z == maxZ;
                if (!ring) {
                    // Sand at y −1 replaces the packed-mud floor.
                    put(x, -1, z, Kind.SAND);
                    continue;
                }
                boolean corner = (x == minX || x == maxX) && (z == minZ || z == maxZ);
                // Corners are never opened, so a door in line with a ring corner leaves that side
                // shut.
                boolean opening = !corner && (x == through.x() && z == through.z()
                        || x == back.x() && z == back.z());
                // Openings keep y 0..2 clear under the ring wall.
                for (int y = opening ? 3 : 0; y < top; y++) {
                    put(x, y, z, houseWall(x, y, z, mud));
                }
            }
        }
        int cx = (minX + maxX) / 2, cz = (minZ + maxZ) / 2;
        put(cx, 0, cz, Kind.BRAZIER);
        braziers.add(new Cell(cx, 0, cz));
        // Draw order: the first boolean picks pot or cauldron, the second decides the extra pot.
        put(minX + 1, 0, maxZ - 1, rng.nextBoolean() ? Kind.DECORATED_POT : Kind.CAULDRON);
        if (rng.nextBoolean()) {
            put(maxX - 1, 0, minZ + 1, Kind.DECORATED_POT);
        }
    }

    private Kind houseWall(int x, int y, int z, boolean mud) {
        if (y == 0) {
            return Kind.SANDSTONE;
        }
        // Patches run diagonally, two courses tall. floorDiv keeps them three wide across negative
        // coordinates.
        double n = noise(Math.floorDiv(x + z, 3), Math.floorDiv(y, 2), Math.floorDiv(x - z, 3), 5);
        if (mud) {
            return n < 0.75 ? Kind.PACKED_MUD : Kind.MUD_BRICKS;
        }
        return n < 0.72 ? Kind.SMOOTH_SANDSTONE : Kind.SANDSTONE;
    }

    private void doorway(House house) {
        var door = house.door();
        // The elder's door is two wide, the second cell lying toward +x or +z along the wall.
        int width = house.use() == Use.ELDER ? 2 : 1;
        Facing along = house.facing().dx() == 0 ? Facing.EAST : Facing.SOUTH;
        for (int w = 0; w < width; w++) {
            int x = door.x() + along.dx() * w, z = door.z() + along.dz() * w;
            blocks.remove(new Cell(x, 0, z));
            blocks.remove(new Cell(x, 1, z));
            blocks.remove(new Cell(x, 2, z));
        }
        // Runs from one beyond each side, so a one-wide door gets three beams at y 3.
        for (int w = -1; w <= width; w++) {
            put(door.x() + along.dx() * w, 3, door.z() + along.dz() * w, Kind.BEAM, along);
        }
        if (house.use() == Use.ELDER) {
            // The elder's door is marked like the gate: chiseled posts on
            // either side.
            for (int y = 0; y <= 2; y++) {
                // The posts stand under the lintel ends.
                put(door.x() - along.dx(), y, door.z() - along.dz(), Kind.CHISELED_SANDSTONE);
                put(door.x() + along.dx() * width, y, door.z() + along.dz() * width, Kind.CHISELED_SANDSTONE);
            }
            // Braziers flank the door where they stand on walkway that is
            // not a thoroughfare, so they never block a through route.
            var out = house.facing();
            for (int w : new int[]{-2, width + 1}) {
                var fire = new Cell(door.x() + along.dx() * w + out.dx(),
                        0, door.z() + along.dz() * w + out.dz());
                // That leaves main street, square or gate.
                if (!walkway(fire.x(), fire.z()) || thoroughfare(fire.x(), fire.z())) continue;
                put(fire.x(), 0, fire.z(), Kind.BRAZIER);
                braziers.add(fire);
            }
        }
    }

    private void windows(House house, int top) {
        for (int storey = 0; storey < house.storeys(); storey++) {
            // y 2 and 6, the third course of each storey. Every third cell from min + 2 to max − 2
            // keeps windows off the corners and the cells beside them.
            int y = storey * STOREY + 2;
            for (int x = house.minX() + 2; x <= house.maxX() - 2; x += 3) {
                window(house, x, y, house.minZ());
                window(house, x, y, house.maxZ());
            }
            for (int z = house.minZ() + 2; z <= house.maxZ() - 2; z += 3) {
                window(house, house.minX(), y, z);
                window(house, house.maxX(), y, z);
            }
        }
    }

    private void window(House house, int x, int y, int z) {
        // Skips the door cell and its four neighbours.
        if (Math.abs(x - house.door().x()) + Math.abs(z - house.door().z()) < 2) {
            return;
        }
        // About 60% of candidate windows open.
        if (noise(x, y, z, 11) < 0.6) {
            blocks.remove(new Cell(x, y, z));
        }
    }

    private void beams(House house, int top) {
        // Beam ends stick out just under the roof wherever a walkway runs
        // past the wall.
        for (Facing facing : new Facing[] {Facing.NORTH, Facing.SOUTH, Facing.EAST, Facing.WEST}) {
            boolean alongX = facing.dz() != 0;
            int from = alongX ? house.minX() + 1 : house.minZ() + 1;
            int to = alongX ? house.maxX() - 1 : house.maxZ() - 1;
            for (int i = from; i <= to; i += 2) {
                // The cell just outside the wall on this side, every other one along it.
                int x = alongX ? i : facing == Facing.EAST ? house.maxX() + 1 : house.minX() - 1;
                int z = alongX ? facing == Facing.SOUTH ? house.maxZ() + 1 : house.minZ() - 1 : i;
                // Only over walkways, and never into a cell already filled at that height.
                if (!walkway(x, z) || blocks.containsKey(new Cell(x, top - 1, z))) {
                    continue;
                }
                // At top − 1, which for one storey leaves y 0..2 clear to walk under.
                put(x, top - 1, z, Kind.BEAM_END, facing);
            }
        }
    }

    private void ladder(House house, int top) {
        // A ladder in a corner against the back wall climbs to the roof.
        Facing wall = house.facing().opposite();
        int x, z;
        // Each case is the inner corner against the back wall.
        if (wall == Facing.EAST) { x = house.maxX() - 1; z = house.minZ() + 1; }
        else if (wall == Facing.WEST) { x = house.minX() + 1; z = house.minZ() + 1; }
        else if (wall == Facing.SOUTH) { x = house.minX() + 1; z = house.maxZ() - 1; }
        else { x = house.minX() + 1; z = house.minZ() + 1; }
        // The top rung takes the roof cell at y top, making the hatch; in two-storey houses it
        // also replaces the plank floor at y 4.
        for (int y = 0; y <= top; y++) {
            put(x, y, z, Kind.LADDER, wall.opposite());
        }
    }

    private void furnish(House house, Random rng) {
        var floor = new ArrayList<Cell>();
        for (int x = house.minX() + 1; x <= house.maxX() - 1; x++) {
            for (int z = house.minZ() + 1; z <= house.maxZ() - 1; z++) {
                // Candidates are empty floor cells against the walls and more than two steps from
                // the door.
                boolean byWall = x == house.minX() + 1 || x == house.maxX() - 1 || z == house.minZ() + 1 || z == house.maxZ() - 1;
                var cell = new Cell(x, 0, z);
                boolean nearDoor = Math.abs(x - house.door().x()) + Math.abs(z - house.door().z()) <= 2;
                if (byWall && !nearDoor && !blocks.containsKey(cell)) {
                    floor.add(cell);
                }
            }
        }
        // Shuffled with the house's own Random, so the layout is fixed per seed.
        Collections.shuffle(floor, rng);
        var spots = new ArrayDeque<>(floor);
        // When spots run out, the later kinds get fewer or none.
        switch (house.use()) {
            case ELDER -> {
                some(spots, 3, Kind.DECORATED_POT, Facing.UP);
                some(spots, 2, Kind.RED_CARPET, Facing.UP);
                some(spots, 1, Kind.LOOM, house.facing());
            }
            case BAKERY -> {
                some(spots, 2, Kind.SMOKER, house.facing());
                some(spots, 2, Kind.BARREL, Facing.UP);
                some(spots, 2, Kind.HAY, Facing.UP);
            }
            case POTTER -> {
                some(spots, 6, Kind.DECORATED_POT, Facing.UP);
                some(spots, 2, Kind.TERRACOTTA, Facing.UP);
                some(spots, 1, Kind.CAULDRON, Facing.UP);
            }
            case WEAVER -> {
                some(spots, 2, Kind.LOOM, house.facing());
                some(spots, 2, Kind.WHITE_WOOL, Facing.UP);
                some(spots, 1, Kind.BROWN_WOOL, Facing.UP);
            }
            case STORE -> {
                some(spots, 4, Kind.BARREL, Facing.UP);
                some(spots, 3, Kind.HAY, Facing.UP);
                some(spots, 2, Kind.DECORATED_POT, Facing.UP);
            }
            default -> {
                some(spots, 1 + rng.nextInt(2), Kind.DECORATED_POT, Facing.UP);
                some(spots, rng.nextInt(2), Kind.BARREL, Facing.UP);
            }
        }
        // Arguments evaluate left to right, so the count is drawn before the colour.
        some(spots, 2 + rng.nextInt(3), rng.nextBoolean() ? Kind.BROWN_CARPET : Kind.WHITE_CARPET, Facing.UP);
    }

    private void some(Deque<Cell> spots, int count, Kind kind, Facing facing) {
        for (int i = 0; i < count && !spots.isEmpty(); i++) {
            var cell = spots.pop();
            put(cell.x(), 0, cell.z(), kind, facing);
        }
    }

    private void roofTop(House house, int top, Random rng) {
        // Now and then a pot, some hay or a rug lies out on the roof.
        for (int x = house.minX() + 1; x <= house.maxX() - 1; x++) {
            for (int z = house.minZ() + 1; z <= house.maxZ() - 1; z++) {
                // Needs a roof block beneath, which leaves out the open court.
                if (!blocks.containsKey(new Cell(x, top, z)) || blocks.containsKey(new Cell(x, top + 1, z))) {
                    continue;
                }
                // Per cell: pot 1/90, hay 1/270, red rug 1/90, white rug 3/90. The extra draw
                // happens only on roll 1.
                int roll = rng.nextInt(90);
                if (roll == 0) {
                    put(x, top + 1, z, Kind.DECORATED_POT);
                } else if (roll == 1 && rng.nextInt(3) == 0) {
                    put(x, top + 1, z, Kind.HAY);
                } else if (roll >= 2 && roll < 6) {
                    put(x, top + 1, z, roll == 2 ? Kind.RED_CARPET : Kind.WHITE_CARPET);
                }
            }
        }
    }

    private void ruin(House house, Random rng) {
        for (int x = house.minX(); x <= house.maxX(); x++) {
            for (int z = house.minZ(); z <= house.maxZ(); z++) {
                boolean edge = x == house.minX() || x == house.maxX() || z == house.minZ() || z == house.maxZ();
                if (edge) {
                    // noise is below 1, so walls stand 1 to 4 courses.
                    int height = 1 + (int) (noise(x, 0, z, 13) * 4);
                    for (int y = 0; y < height; y++) {
                        put(x, y, z, houseWall(x, y, z, false));
                    }
                } else if (noise(x, 0, z, 17) < 0.45) {
                    put(x, 0, z, Kind.SAND);
                }
            }
        }
        // the ruin keeps a gap in the wall to crawl through.
        blocks.remove(new Cell(house.door().x(), 0, house.door().z()));
        blocks.remove(new Cell(house.door().x(), 1, house.door().z()));
    }

    // -------------------------------------------------------------------
    // The square: well, stalls, braziers.
    // -------------------------------------------------------------------

    private void square() {
        int wx = WELL.x(), wz = WELL.z();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    // Water at y −5..−1 replaces the square floor at −1; the eight cells around it
                    // form the cut-sandstone kerb.
                    for (int y = -5; y <= -1; y++) {
                        put(wx, y, wz, Kind.WATER);
                    }
                } else {
                    put(wx + dx, 0, wz + dz, Kind.CUT_SANDSTONE);
                }
            }
        }
        // Frame of the well: a fence each side, a beam, the bucket chain.
        for (int y = 1; y <= 3; y++) {
            put(wx - 1, y, wz, Kind.FENCE);
            put(wx + 1, y, wz, Kind.FENCE);
        }
        // The beam spans the fence tops and the chain hangs from it into the shaft.
        put(wx, 3, wz, Kind.BEAM, Facing.EAST);
        put(wx, 2, wz, Kind.CHAIN);
        put(wx, 1, wz, Kind.CHAIN);
        // Market stalls along the square: a fenced counter under a coloured
        // awning, with goods on it.
        Kind[] cloths = {Kind.WHITE_AWNING, Kind.RED_AWNING, Kind.BROWN_AWNING};
        int c = 0;
        // z −10, −5 and 0, each stall three long, all inside the square's z −12..4. West stalls
        // get white, brown, red; east ones red, white, brown.
        for (int z = -10; z + 2 <= 3; z += 5) {
            stall(-10, z, Facing.EAST, cloths[c++ % cloths.length]);
            stall(8, z, Facing.WEST, cloths[c++ % cloths.length]);
        }
        // Braziers light the corners of the square.
        for (int[] corner : new int[][] {{-7, -11}, {6, -11}, {-7, 3}, {6, 3}}) {
            var cell = new Cell(corner[0], 0, corner[1]);
            // A corner already filled keeps its block and gets no brazier.
            if (!blocks.containsKey(cell)) {
                braziers.add(cell);
                put(cell.x(), 0, cell.z(), Kind.BRAZIER);
            }
        }
    }

    private void stall(int x, int z, Facing towards, Kind cloth) {
        // Either way the stall takes x and x + 1; front is the column on the side it faces.
        int back = towards == Facing.EAST ? x : x + 1, front = towards == Facing.EAST ? x + 1 : x;
        for (int dz = 0; dz <= 2; dz++) {
            for (int y = 0; y <= 1; y++) {
                put(back, y, z + dz, Kind.FENCE);
                // The front's middle is left open for the goods set there below.
                if (dz != 1) {
                    put(front, y, z + dz, Kind.FENCE);
                }
            }
            put(back, 2, z + dz, cloth);
            put(front, 2, z + dz, cloth);
        }
        // Keyed on the stall's corner, so its goods are fixed per seed.
        put(front, 0, z + 1, noise(x, 0, z, 19) < 0.5 ? Kind.BARREL : Kind.HAY);
        put(front, 1, z + 1, Kind.DECORATED_POT);
    }

    // -------------------------------------------------------------------
    // The yards between the houses.
    // -------------------------------------------------------------------

    private void yards() {
        for (int x = -SIZE; x <= SIZE; x++) {
            for (int z = -SIZE; z <= SIZE; z++) {
                if (zoneAt(x, z) != YARD) {
                    continue;
                }
                // Yard clutter: now and then a pot, some hay or a barrel.
                double n = noise(x, 0, z, 23);
                // About 4% pot, 3% hay and 2% barrel.
                if (n < 0.04) {
                    put(x, 0, z, Kind.DECORATED_POT);
                } else if (n < 0.07) {
                    put(x, 0, z, Kind.HAY);
                } else if (n < 0.09) {
                    put(x, 0, z, Kind.BARREL);
                }
                // Yard edges along a walkway are mostly laid with mud bricks.
                for (Facing facing : new Facing[] {Facing.NORTH, Facing.SOUTH, Facing.EAST, Facing.WEST}) {
                    // The bricks stand at y 0 on the floor at −1, one block high, replacing any
                    // clutter. The different salt keeps this roll apart from the clutter roll.
                    if (walkway(x + facing.dx(), z + facing.dz()) && noise(x, 1, z, 29) < 0.7) {
                        put(x, 0, z, Kind.MUD_BRICKS);
                        break;
                    }
                }
            }
        }
    }

    private void pen() {
        // A fenced pen outside the south wall, with a gap on its west side,
        // hay and two cauldrons.
        int minX = 11, maxX = 24, minZ = 48, maxZ = 58;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
                // The gap is z 52..53 on the west side.
                boolean opening = x == minX && z >= minZ + 4 && z <= minZ + 5;
                if (edge && !opening) {
                    put(x, 0, z, Kind.FENCE);
                }
            }
        }
        // The pen lies south of the wall and east of x 0, where windward is zero, so drifts never
        // bury it.
        put(maxX - 1, 0, minZ + 1, Kind.HAY);
        put(maxX - 1, 1, minZ + 1, Kind.HAY);
        put(maxX - 2, 0, minZ + 1, Kind.HAY);
        put(maxX - 1, 0, maxZ - 2, Kind.CAULDRON);
        put(maxX - 2, 0, maxZ - 2, Kind.CAULDRON);
    }

    private void drifts() {
        // Sand gathers against the windward side of the wall outside.
        for (int x = -SIZE; x <= SIZE; x++) {
            for (int z = -SIZE; z <= SIZE; z++) {
                // The two outermost columns of the map are left bare.
                if (zoneAt(x, z) != OUTSIDE || Math.abs(x) > SIZE - 2 || Math.abs(z) > SIZE - 2) {
                    continue;
                }
                double d = distanceToOutline(x + 0.5, z + 0.5);
                // Largest on the north-west: x −30, z −40 gives 48 / 50 = 0.96. Zero on the whole
                // east-south-east half.
                double windward = Math.max(0, -((x * 0.8 + z * 0.6) / Math.hypot(x, z)));
                // Reaches only within 3.5 of the outline. For d 0.5, windward 0.96 and factor 1.0:
                // 2.88, rounded to 3 blocks.
                double height = (3.5 - d) * windward * (0.7 + 0.6 * noise(x / 4, 0, z / 4, 31));
                for (int y = 0; y < Math.round(height); y++) {
                    put(x, y, z, Kind.SAND);
                }
            }
        }
    }

    // -------------------------------------------------------------------
    // Place and plan, and the hash that draws all the detail.
    // -------------------------------------------------------------------

    private void put(int x, int y, int z, Kind kind) {
        put(x, y, z, kind, Facing.UP);
    }

    /**
     * A later put in the same cell replaces the earlier block.
     */
    private void put(int x, int y, int z, Kind kind, Facing facing) {
        blocks.put(new Cell(x, y, z), new Block(kind, facing));
    }

    private byte zoneAt(int x, int z) {
        // Off the map reads as OUTSIDE, so walks over the plan always end.
        return Math.abs(x) <= SIZE && Math.abs(z) <= SIZE ? zone[x + SIZE][z + SIZE] : OUTSIDE;
    }

    private void set(int x, int z, byte what) {
        // Writes off the map are dropped, which lets the crossing street run the full −80..80.
        if (Math.abs(x) <= SIZE && Math.abs(z) <= SIZE) {
            zone[x + SIZE][z + SIZE] = what;
        }
    }

    /**
     * Even-odd crossing test along +x; j trails i so the last edge closes the outline.
     */
    private boolean inside(double px, double pz) {
        boolean in = false;
        for (int i = 0, j = outline.length - 1; i < outline.length; j = i++) {
            double xi = outline[i][0], zi = outline[i][1], xj = outline[j][0], zj = outline[j][1];
            // The first test ensures zi ≠ zj before dividing.
            if ((zi > pz) != (zj > pz) && px < (xj - xi) * (pz - zi) / (zj - zi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private double distanceToOutline(double px, double pz) {
        double best = Double.MAX_VALUE;
        for (int i = 0, j = outline.length - 1; i < outline.length; j = i++) {
            double ax = outline[j][0], az = outline[j][1], bx = outline[i][0], bz = outline[i][1];
            double lx = bx - ax, lz = bz - az;
            // Projection onto the edge, clamped to its ends.
            double t = ((px - ax) * lx + (pz - az) * lz) / (lx * lx + lz * lz);
            t = Math.max(0, Math.min(1, t));
            best = Math.min(best, Math.hypot(px - (ax + t * lx), pz - (az + t * lz)));
        }
        return best;
    }

    /** A stable value in [0,1) for this place and salt: the source of all details. */
    private double noise(int x, int y, int z, int salt) {
        // Each coordinate is multiplied by its own constant, then XORed; long products wrap. Each
        // feature uses its own salt so their patterns never repeat one another.
        long h = seed ^ x * 0x9e3779b97f4a7c15L ^ y * 0xc2b2ae3d27d4eb4fL ^ z * 0x165667b19e3779f9L
                ^ salt * 2870177450012600261L;
        // >>> binds tighter than ^.
        h = (h ^ h >>> 30) * 0xbf58476d1ce4e5b9L;
        h = (h ^ h >>> 27) * 0x94d049bb133111ebL;
        h ^= h >>> 31;
        // The top 53 bits times 2^-53: all bits set gives 1 − 2^-53, so 1 is never reached.
        return (h >>> 11) * 0x1.0p-53;
    }
}

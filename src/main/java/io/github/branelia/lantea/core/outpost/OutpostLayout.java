package io.github.branelia.lantea.core.outpost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The layout of the outpost, as pure data.
 *
 * <p>Each cell becomes one block.
 */
public final class OutpostLayout {

    /** The kinds of block the layout is made of. */
    public enum Kind {
        /** Solid stonework. */
        WALL,
        /** Pierced stonework. */
        LATTICE,
        /** A column. */
        PILLAR,
        /** Floor. */
        FLOOR,
        /** Light panel. */
        LIGHT,
        /** Glass, for the hall's windows and the stasis pod. */
        WINDOW,
        /** One quadrant of a two-by-two pad, clockwise from the top-left. */
        PAD_NORTH_WEST,
        PAD_NORTH_EAST,
        PAD_SOUTH_EAST,
        PAD_SOUTH_WEST,
        /** Glacial ice - the sealing blanket and the cave's walls. */
        PACKED_ICE,
        /** Stronger ice - the cave's walls and the shaft. */
        BLUE_ICE,
        /** Snow capping the top of the shaft. */
        SNOW,
        /** Left empty. */
        AIR,
        /** The ladder up the shaft. */
        LADDER
    }

    /** One block of the layout. */
    public record Cell(int x, int y, int z) {
    }

    /** The chair's two blocks. */
    public static final Cell CHAIR_ORIGIN = new Cell(-1, 2, 0);
    /**
     * Both chair blocks sit at y 2, on the dais slab at y 1; the middle is one block north (z - 1)
     * of the origin.
     */
    public static final Cell CHAIR_MIDDLE = new Cell(-1, 2, -1);

    private static final double DAIS_RADIUS = 3.4;
    private static final double CAVE_WIDTH = 3.0;
    private static final double CAVE_HEIGHT = 3.3;
    private static final double CAVE_MIDDLE = 2.5;
    /**
     * The cave advances one z per step, from z 10 to z 23.
     */
    private static final int CAVE_START = 10;
    private static final int CAVE_STEPS = 14;

    /** The hall's radius, from its centre to a vertex of the hexagon. */
    public static final double HALL_RADIUS = 9.0;

    /** How tall the hall is between floor and ceiling, in air blocks. */
    public static final int HALL_HEIGHT = 7;

    /** The thickness of the ice around the hall. */
    public static final int SHELL = 2;

    /**
     * In mirror pairs: the hall is centred on a cell corner, so cell bx mirrors to -1 - bx (8 with
     * -9) and z 7 pairs with -8.
     */
    private static final Set<Cell> PILLARS = Set.of(
        column(-9, -1), column(8, -1), column(-9, 0), column(8, 0),
        column(4, 7), column(-5, 7), column(4, -8), column(-5, -8));

    /** The two free-standing columns inside the hall. */
    private static final Set<Cell> INNER_PILLARS = Set.of(column(-4, -5), column(3, -5));

    /** The two pads in the hall's floor, either side of the dais. */
    private static final Map<Cell, Kind> PADS = Map.of(
        column(5, -1), Kind.PAD_NORTH_WEST, column(6, -1), Kind.PAD_NORTH_EAST,
        column(6, 0), Kind.PAD_SOUTH_EAST, column(5, 0), Kind.PAD_SOUTH_WEST,
        column(-7, -1), Kind.PAD_NORTH_WEST, column(-6, -1), Kind.PAD_NORTH_EAST,
        column(-6, 0), Kind.PAD_SOUTH_EAST, column(-7, 0), Kind.PAD_SOUTH_WEST);

    /** Where the scanner panel sits in the hall. */
    public static final Cell SCANNER_FRAME = new Cell(3, 3, -7);

    private static final List<Cell> RUBBLE = List.of(
        column(-4, 6), column(-4, 5), column(3, 6), column(-3, 6));

    /**
     * put always overwrites; build() and putIfAbsent fill only cells that are empty (build() also
     * replaces packed ice).
     */
    private final Map<Cell, Kind> blocks = new HashMap<>();
    private final int shaftTop;

    private OutpostLayout(int shaftTop) {
        this.shaftTop = shaftTop;
    }

    private static Cell column(int x, int z) {
        // y is always 0, so a lookup in PILLARS, INNER_PILLARS or PADS must use column(bx, bz),
        // not a real height.
        return new Cell(x, 0, z);
    }

    /** The foot of the shaft, at the far end of the cave. */
    public static Cell shaft() {
        return caveStep(CAVE_STEPS - 1);
    }

    /** The column the ladder is built in, one block north of the shaft's centre. */
    public static Cell ladder() {
        Cell shaft = shaft();
        return new Cell(shaft.x(), 0, shaft.z() - 1);
    }

    private static Cell caveStep(int step) {
        // x sways between -2 and 2; at the last step, 13, round(2·sin 5.85) = -1, so the shaft's
        // foot is (-1, 0, 23).
        return new Cell((int) Math.round(Math.sin(step * 0.45) * 2), 0, CAVE_START + step);
    }

    /**
     * The same seed gives the same layout; breach and cave share one Random, so the order of their
     * draws is part of the result.
     */
    public static OutpostLayout build(int shaftTop, long seed) {
        OutpostLayout layout = new OutpostLayout(shaftTop);
        Random random = new Random(seed);
        layout.hall();
        layout.wings();
        // Encase the hall and the wings in ice
        layout.sealInIce();
        layout.dais();
        // After the first seal, so the breach's and cave's air replaces the ice it laid.
        layout.breach(random);
        layout.cave(random);
        // After the cave, because rubble lands only where the cell is still air or empty.
        layout.rubble();
        // Encase what the breach and the cave added as well
        layout.sealInIce();
        // Last, so the shaft's walls, snow and ladder replace whatever was there.
        layout.shaftUp();
        return layout;
    }

    public Map<Cell, Kind> blocks() {
        // The map itself is returned; changes made through it change this layout.
        return blocks;
    }

    public int shaftTop() {
        return shaftTop;
    }

    /** The smallest box holding the layout: min x, y, z, then max x, y, z. */
    public int[] bounds() {
        // With no blocks the minimums stay Integer.MAX_VALUE and the maximums Integer.MIN_VALUE.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Cell cell : blocks.keySet()) {
            box[0] = Math.min(box[0], cell.x());
            box[1] = Math.min(box[1], cell.y());
            box[2] = Math.min(box[2], cell.z());
            box[3] = Math.max(box[3], cell.x());
            box[4] = Math.max(box[4], cell.y());
            box[5] = Math.max(box[5], cell.z());
        }
        return box;
    }

    private void hall() {
        // ceil(9) + 3 = 12: cells -12 to 11 cover the shell's hexagon of radius 11.
        int reach = (int) Math.ceil(HALL_RADIUS) + 3;
        for (int bx = -reach; bx < reach; bx++) {
            for (int bz = -reach; bz < reach; bz++) {
                // Sampled at cell centres, so the outline is symmetric about the corner between
                // cells -1 and 0.
                double x = bx + 0.5;
                double z = bz + 0.5;
                if (!Hexagon.contains(x, z, HALL_RADIUS + SHELL)) {
                    continue;
                }
                boolean inside = Hexagon.contains(x, z, HALL_RADIUS);
                boolean rim = Hexagon.onRim(x, z, HALL_RADIUS);
                // Rows -2 and -1 are ice under the floor at 0, air is 1 to 7, the ceiling is 8,
                // and ice is 9 and 10.
                for (int y = -SHELL; y < HALL_HEIGHT + 2 * SHELL; y++) {
                    blocks.put(new Cell(bx, y, bz), hallBlock(bx, y, bz, x, z, inside, rim));
                }
            }
        }
    }

    private static Kind hallBlock(int bx, int y, int bz, double x, double z,
                                  boolean inside, boolean rim) {
        Cell column = column(bx, bz);
        if (!inside || y < 0 || y > HALL_HEIGHT + 1) {
            return Kind.PACKED_ICE;
        }
        if (y == 0) {
            return PADS.getOrDefault(column, Kind.FLOOR);
        }
        if (y == HALL_HEIGHT + 1) {
            // Lights lie in the band between radius 5.2 and 6.2, one cell in three along bx + bz.
            boolean ring = Hexagon.contains(x, z, HALL_RADIUS - 2.8)
                && !Hexagon.contains(x, z, HALL_RADIUS - 3.8);
            return ring && Math.floorMod(bx + bz, 3) == 0 ? Kind.LIGHT : Kind.WALL;
        }
        if (rim) {
            // The rim: columns, windows on the north side, and lattice
            // between solid bands at the floor and the ceiling
            if (PILLARS.contains(column)) {
                return Kind.PILLAR;
            }
            if (z < 0 && Math.abs(x) <= 2.5 && y >= 3 && y <= 5) {
                return Kind.WINDOW;
            }
            // Cells within one block of a pillar, diagonals included, are solid instead of
            // lattice.
            return y == 1 || y == HALL_HEIGHT
                ? Kind.WALL : nearPillar(bx, bz) ? Kind.WALL : Kind.LATTICE;
        }
        return INNER_PILLARS.contains(column) ? Kind.PILLAR : Kind.AIR;
    }

    private static boolean nearPillar(int bx, int bz) {
        for (Cell pillar : PILLARS) {
            if (Math.abs(bx - pillar.x()) <= 1 && Math.abs(bz - pillar.z()) <= 1) {
                return true;
            }
        }
        return false;
    }

    /** The centre of the drone bay, east of the hall. */
    public static final Cell DRONE_BAY_CENTRE = new Cell(20, 0, 0);

    /** The centre of the round ring room, west of the hall. */
    public static final Cell RING_CENTRE = new Cell(-20, 0, 0);

    /** The stasis pod, in the small room north of the drone bay. */
    public static final Cell STASIS_POD = new Cell(20, 1, -9);

    private void wings() {
        // The drone bay, with six pads in its floor
        room(15, -5, 25, 5, 6);
        // Each pad() fills a 2-by-2 from its north-west corner: x 17-18 and 22-23, in rows
        // starting at z -4, -1 and 2.
        for (int padX : new int[]{17, 22}) {
            for (int padZ : new int[]{-4, -1, 2}) {
                pad(padX, padZ);
            }
        }
        // The stasis pod's room, opening off the drone bay
        room(18, -11, 22, -7, 4);
        // Each passage comes after its rooms: its air is put through their walls as a doorway,
        // while build() keeps their walls at its sides.
        passage(19, -7, 20, -6);
        stasisPod();
        // Joins the hall's east doorway at x 8 to the drone bay's wall at x 14.
        passage(9, -1, 14, 0);
        // The ring room
        roundRoom(RING_CENTRE.x(), RING_CENTRE.z(), 5.2, 6);
        // The control room, opening off the ring room
        room(-23, -12, -18, -8, 4);
        passage(-21, -7, -20, -6);
        controlRoom();
        passage(-15, -1, -10, 0);

        // Open doorways through the hall's rim for the two corridors
        for (int y = 1; y <= 3; y++) {
            for (int z = -1; z <= 0; z++) {
                blocks.put(new Cell(8, y, z), Kind.AIR);
                blocks.put(new Cell(-9, y, z), Kind.AIR);
            }
        }
    }

    /** A rectangular chamber with pillared corners, lattice walls and a lit ceiling. */
    private void room(int x0, int z0, int x1, int z1, int height) {
        for (int x = x0 - 1; x <= x1 + 1; x++) {
            for (int z = z0 - 1; z <= z1 + 1; z++) {
                boolean edgeX = x == x0 - 1 || x == x1 + 1;
                boolean edgeZ = z == z0 - 1 || z == z1 + 1;
                for (int y = 0; y <= height + 1; y++) {
                    Cell cell = new Cell(x, y, z);
                    if (y == 0) {
                        build(cell, Kind.FLOOR);
                    } else if (y == height + 1) {
                        boolean inside = !edgeX && !edgeZ;
                        // Walls and corners keep a solid ceiling; lights go only over the
                        // interior, one in three along x + z.
                        build(cell, inside && Math.floorMod(x + z, 3) == 0 ? Kind.LIGHT : Kind.WALL);
                    } else if (edgeX && edgeZ) {
                        build(cell, Kind.PILLAR);
                    } else if (!edgeX && !edgeZ) {
                        blocks.put(cell, Kind.AIR);
                    } else {
                        // Along each wall every third block stays solid between the lattice.
                        boolean screen = Math.floorMod(edgeX ? z : x, 3) != 0;
                        build(cell, y == 1 || y == height || !screen
                            ? Kind.WALL : Kind.LATTICE);
                    }
                }
            }
        }
    }

    /** A round chamber with a ring of lights in its floor and ceiling. */
    private void roundRoom(int cx, int cz, double radius, int height) {
        int reach = (int) Math.ceil(radius) + 2;
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                // Measured from cell centres, so the room is centred on the point (cx, cz), a cell
                // corner.
                double r = Math.hypot(x + 0.5 - cx, z + 0.5 - cz);
                if (r > radius + 1) {
                    continue;
                }
                boolean wall = r > radius;
                boolean ring = r >= radius - 3.4 && r <= radius - 2.4;
                for (int y = 0; y <= height + 1; y++) {
                    Cell cell = new Cell(x, y, z);
                    if (y == 0 || y == height + 1) {
                        build(cell, ring && !wall ? Kind.LIGHT
                            : y == 0 ? Kind.FLOOR : Kind.WALL);
                    } else if (wall) {
                        boolean screen = Math.floorMod(x + z, 3) != 0;
                        build(cell, y == 1 || y == height || !screen
                            ? Kind.WALL : Kind.LATTICE);
                    } else {
                        blocks.put(cell, Kind.AIR);
                    }
                }
            }
        }
    }

    /** A corridor between two chambers, three blocks tall, with lights in its ceiling. */
    private void passage(int x0, int z0, int x1, int z1) {
        // Ties count as along x: the span (19, -7) to (20, -6) gets its side walls at z -8 and -5.
        boolean alongX = x1 - x0 >= z1 - z0;
        for (int x = x0 - (alongX ? 0 : 1); x <= x1 + (alongX ? 0 : 1); x++) {
            for (int z = z0 - (alongX ? 1 : 0); z <= z1 + (alongX ? 1 : 0); z++) {
                boolean side = alongX ? (z < z0 || z > z1) : (x < x0 || x > x1);
                for (int y = 0; y <= 4; y++) {
                    Cell cell = new Cell(x, y, z);
                    if (y == 0) {
                        build(cell, Kind.FLOOR);
                    } else if (y == 4) {
                        int along = alongX ? x : z;
                        build(cell, side || Math.floorMod(along, 3) != 0 ? Kind.WALL : Kind.LIGHT);
                    } else if (side) {
                        build(cell, Kind.WALL);
                    } else {
                        blocks.put(cell, Kind.AIR);
                    }
                }
            }
        }
    }

    private void pad(int x, int z) {
        // (x, z) is the north-west quadrant; north is -z and east is +x, matching the quadrant
        // order in Kind.
        blocks.put(new Cell(x, 0, z), Kind.PAD_NORTH_WEST);
        blocks.put(new Cell(x + 1, 0, z), Kind.PAD_NORTH_EAST);
        blocks.put(new Cell(x + 1, 0, z + 1), Kind.PAD_SOUTH_EAST);
        blocks.put(new Cell(x, 0, z + 1), Kind.PAD_SOUTH_WEST);
    }

    /** The pod: glass between two columns, topped with a light. */
    private void stasisPod() {
        int x = STASIS_POD.x();
        int z = STASIS_POD.z();
        for (int y = 1; y <= 3; y++) {
            // put, not build(), so the pod replaces the room's air.
            blocks.put(new Cell(x - 1, y, z), Kind.PILLAR);
            blocks.put(new Cell(x + 1, y, z), Kind.PILLAR);
            blocks.put(new Cell(x, y, z), y == 3 ? Kind.LIGHT : Kind.WINDOW);
        }
    }

    /** The console in the control room: a base with a lit face. */
    private void controlRoom() {
        for (int x = -21; x <= -20; x++) {
            blocks.put(new Cell(x, 1, -10), Kind.PILLAR);
            blocks.put(new Cell(x, 2, -10), Kind.LIGHT);
        }
        // lights set into the side walls
        for (int z = -11; z <= -9; z += 2) {
            blocks.put(new Cell(-24, 2, z), Kind.LIGHT);
            blocks.put(new Cell(-17, 2, z), Kind.LIGHT);
        }
    }

    private void build(Cell cell, Kind kind) {
        // Whichever structure was built first keeps its walls and air where two overlap.
        Kind there = blocks.get(cell);
        if (there == null || there == Kind.PACKED_ICE) {
            blocks.put(cell, kind);
        }
    }

    /**
     * Surrounds every block that is not ice with packed ice, two blocks
     * deep, filling only cells that are still empty.
     */
    private void sealInIce() {
        // Iterates over a copy because putIfAbsent adds keys during the loop. Ice is never a
        // source, so ice spreads only around stonework and air, filling a 5 by 5 by 5 cube around
        // each.
        for (Cell cell : new ArrayList<>(blocks.keySet())) {
            Kind kind = blocks.get(cell);
            if (kind == Kind.PACKED_ICE || kind == Kind.BLUE_ICE) {
                continue;
            }
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        blocks.putIfAbsent(new Cell(cell.x() + dx, cell.y() + dy, cell.z() + dz),
                            Kind.PACKED_ICE);
                    }
                }
            }
        }
    }

    /** The raised slab in the heart of the hall. */
    private void dais() {
        // The slab covers bx and bz from -3 to 2; at y 1 it replaces the hall's air, not its
        // floor.
        for (int bx = -4; bx < 4; bx++) {
            for (int bz = -4; bz < 4; bz++) {
                if (Hexagon.contains(bx + 0.5, bz + 0.5, DAIS_RADIUS)) {
                    blocks.put(new Cell(bx, 1, bz), Kind.FLOOR);
                }
            }
        }
    }

    /** A ragged arched opening through the hall's south side. */
    private void breach(Random random) {
        for (int bx = -5; bx < 5; bx++) {
            // bz 5 to 9 runs from inside the hall, through the south rim near z 7.8, to the
            // shell's edge near z 9.5.
            for (int bz = 5; bz < 10; bz++) {
                double x = bx + 0.5;
                double z = bz + 0.5;
                if (!Hexagon.contains(x, z, HALL_RADIUS + SHELL)) {
                    continue;
                }
                for (int y = 1; y <= HALL_HEIGHT; y++) {
                    double arch = (x / 3.2) * (x / 3.2) + ((y - 0.5) / 5.2) * ((y - 0.5) / 5.2);
                    // An ellipse of half-width 3.2 and half-height 5.2 about y 0.5, its edge moved
                    // by up to 0.125 either way; one draw per cell.
                    if (arch + (random.nextDouble() - 0.5) * 0.5 < 1.0) {
                        blocks.put(new Cell(bx, y, bz), Kind.AIR);
                    }
                }
            }
        }
    }

    /** The cave: a winding tunnel running south from the breach, walled in packed and blue ice. */
    private void cave(Random random) {
        for (int step = 0; step < CAVE_STEPS; step++) {
            Cell centre = caveStep(step);
            for (int bx = centre.x() - 5; bx <= centre.x() + 5; bx++) {
                // The first step spans z 7 to 13, so the tunnel reaches back into the breach.
                for (int bz = centre.z() - 3; bz <= centre.z() + 3; bz++) {
                    for (int y = -1; y <= HALL_HEIGHT + 1; y++) {
                        double across = (bx + 0.5 - centre.x()) / CAVE_WIDTH;
                        double up = (y - CAVE_MIDDLE) / CAVE_HEIGHT;
                        double d = across * across + up * up;
                        Cell cell = new Cell(bx, y, bz);
                        // An elliptical cross-section with a rough edge
                        double jitter = random.nextDouble();
                        // Air needs y of at least 1, so the floor rows stay solid; the cut-off
                        // ranges from 0.85 to 1.1.
                        if (y >= 1 && d < 1.0 + jitter * 0.25 - 0.15) {
                            blocks.put(cell, Kind.AIR);
                        } else if (d < 2.4 && !blocks.containsKey(cell)) {
                            blocks.put(cell, random.nextDouble() < 0.35 ? Kind.BLUE_ICE : Kind.PACKED_ICE);
                        }
                    }
                }
            }
        }
    }

    /** Loose ice blocks on the floor by the breach, where nothing else stands. */
    private void rubble() {
        for (Cell column : RUBBLE) {
            Cell cell = new Cell(column.x(), 1, column.z());
            // A missing cell counts as air too.
            if (blocks.getOrDefault(cell, Kind.AIR) == Kind.AIR) {
                blocks.put(cell, Kind.PACKED_ICE);
            }
        }
    }

    /** The shaft from the cave's end up to the surface, capped with snow and fitted with a ladder. */
    private void shaftUp() {
        Cell foot = shaft();
        for (int bx = foot.x() - 2; bx <= foot.x() + 2; bx++) {
            for (int bz = foot.z() - 2; bz <= foot.z() + 2; bz++) {
                boolean wall = Math.abs(bx - foot.x()) == 2 || Math.abs(bz - foot.z()) == 2;
                // Nothing is built here unless shaftTop is at least 3; the inner 3 by 3 is air,
                // with snow in the shaftTop row.
                for (int y = 3; y <= shaftTop; y++) {
                    Kind kind = wall ? Kind.BLUE_ICE
                        : y == shaftTop ? Kind.SNOW : Kind.AIR;
                    blocks.put(new Cell(bx, y, bz), kind);
                }
            }
        }
        // Fill in below the shaft's north wall, behind the ladder
        for (int y = 1; y < 3; y++) {
            // From y 3 the shaft's north wall backs the ladder; these two rows back it down to the
            // cave floor.
            blocks.put(new Cell(foot.x(), y, foot.z() - 2), Kind.BLUE_ICE);
        }
        // The ladder, from the cave floor to just under the snow
        Cell ladder = ladder();
        // Stops one row under the snow, replacing whatever the cave left in the column.
        for (int y = 1; y < shaftTop; y++) {
            blocks.put(new Cell(ladder.x(), y, ladder.z()), Kind.LADDER);
        }
    }
}

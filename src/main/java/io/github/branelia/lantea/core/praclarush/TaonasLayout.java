package io.github.branelia.lantea.core.praclarush;

import io.github.branelia.lantea.core.outpost.Hexagon;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Where Taonas sits, and how the steps lead down from it.
 *
 * <p>Pure function of the seed: it only produces a map of cells to block
 * kinds, which the caller turns into blocks.
 *
 * <p>Coordinates are <b>relative</b> to {@link #ORIGIN_X}/{@code Y}/{@code Z}.
 *
 * <p>The build is made of:
 *
 * <ul>
 *   <li><b>the hall</b>, a hexagon with a worn arcade, lava on its floor and a
 *       breach torn out of its front;</li>
 *   <li><b>the tunnel</b>, running east and climbing as it winds;</li>
 *   <li><b>the wreck</b>, a pocket below the hall, reached by stairs;</li>
 *   <li><b>the bay</b>, below the wreck, with two cradles and an opening east;</li>
 *   <li><b>the road</b>, leading down to a broken bridge.</li>
 * </ul>
 */
public final class TaonasLayout {

    /** What a cell holds; the builder decides the actual blocks. */
    public enum Kind {

        WALL,
        /** The open band of the arcade between the rim's wall courses. */
        LATTICE,
        /** A pillar, at the hall's corners and as props. */
        PILLAR,
        CEILING,
        FLOOR,
        /** Support under the stairs. */
        SUPPORT,
        AIR,

        /**
         * Fallen masonry.
         */
        RUBBLE,
        EMBER,
        /**
         * Open lava, set into the floor.
         */
        LAVA,
        /**
         * A server rack prop.
         */
        RACK,
        /**
         * Stair blocks, by facing.
         */
        STEP_NORTH,
        STEP_WEST,
        STEP_EAST,
        STEP_SOUTH,
        /**
         * The road and the bridge deck.
         */
        ROAD,
        /**
         * Piers under the bridge.
         */
        PIER,
        /**
         * Fill under the road and the waymarks, so they read as carried by
         * something.
         */
        FILL,
        /**
         * A waymark post; {@link #MARK_GLOW} is the light on top of it.
         */
        MARK,
        MARK_GLOW,
        ROCK,
    }

    /**
     * Record equality lets a fresh Cell find an existing map entry, which put and at rely on.
     */
    public record Cell(int x, int y, int z) {

    }

    /**
     * A relative cell (x, y, z) lies at world (ORIGIN_X + x, ORIGIN_Y + y, ORIGIN_Z + z).
     */
    public static final int ORIGIN_X = -140;
    public static final int ORIGIN_Y = 76;
    public static final int ORIGIN_Z = -15;


    /**
     * Hexagon radius of the hall, in blocks.
     */
    public static final double HALL_RADIUS = 8.0;
    public static final int HALL_HEIGHT = 9;
    /**
     * Ceilings sit at HALL_CROWN - 1, HALL_CROWN and HALL_CROWN + 1.
     */
    public static final int HALL_CROWN = 11;
    /**
     * The dais's two tiers, as hexagon radii.
     */
    private static final double DAIS_FOOT = 4.6;
    private static final double DAIS_TOP = 3.4;
    /**
     * The dais is offset along Z from the hall's centre.
     */
    public static final int DAIS_Z = 3;

    /**
     * Centre of the chair, over the dais.
     */
    public static final Cell CHAIR_MIDDLE = new Cell(0, DAIS_Z, DAIS_Z);
    /**
     * Where the plate's frame stands; {@link #plateStand()} keeps it clear.
     */
    public static final Cell PLATE_FRAME = new Cell(5, DAIS_Z, DAIS_Z);


    /**
     * The wreck's floor.
     */
    public static final int WRECK_FLOOR = -10;
    /**
     * Half-width of the breach where the arcade was torn out.
     */
    private static final int BREACH_SIDE = 9;
    /**
     * Lowest layer of the breach's rock face.
     */
    private static final int BREACH_FOOT = WRECK_FLOOR + 2;

    /**
     * A point on the wreck floor that debris keeps away from.
     */
    public static final Cell HUB = new Cell(5, WRECK_FLOOR, -2);

    /**
     * Floor of the bay below the wreck.
     */
    public static final int BAY_FLOOR = -20;
    /**
     * Centre of the bay's oval.
     */
    private static final double BAY_X = 4.0;
    private static final double BAY_Z = 12.0;
    /**
     * Half-extents of the bay's oval.
     */
    private static final double BAY_REACH_X = 15.0;
    private static final double BAY_REACH_Z = 12.0;
    /**
     * Highest the bay's roof rises above its floor.
     */
    private static final int BAY_TOP = 8;

    /**
     * The two cradles on the bay floor.
     */
    public static final Cell PAD_ONE = new Cell(7, BAY_FLOOR, 3);
    public static final Cell PAD_TWO = new Cell(7, BAY_FLOOR, 21);

    /**
     * X range of the opening cut east out of the bay.
     */
    private static final int MOUTH_FROM = 16;
    private static final int MOUTH_TO = 32;

    /**
     * Where the tunnel ends, and how far its floor climbs on the way.
     */
    public static final int TUNNEL_EAST = 30;
    /**
     * tunnelFloor reaches this rise exactly at TUNNEL_EAST.
     */
    public static final int TUNNEL_RISE = 9;


    /**
     * The smoke's box relative to the origin, as
     * {@code minX, minY, minZ, maxX, maxY, maxZ}.
     */
    public static final int[] SMOKE_BOX = {-14, -22, -16, 34, 14, 26};

    /**
     * Is this world point inside {@link #SMOKE_BOX}?
     */
    public static boolean inSmoke(double x, double y, double z) {
        // Both ends are inclusive. World y from 54 to 90 (ORIGIN_Y 76 plus -22 and 14) is inside.
        double dx = x - ORIGIN_X;
        double dy = y - ORIGIN_Y;
        double dz = z - ORIGIN_Z;
        return dx >= SMOKE_BOX[0] && dy >= SMOKE_BOX[1] && dz >= SMOKE_BOX[2]
                && dx <= SMOKE_BOX[3] && dy <= SMOKE_BOX[4] && dz <= SMOKE_BOX[5];
    }

    /**
     * Kinds a member may stand on anywhere they are placed.
     */
    public static final Set<Kind> STANDS_ANYWHERE = EnumSet.of(
            Kind.STEP_EAST, Kind.STEP_SOUTH, Kind.ROAD, Kind.PIER, Kind.MARK, Kind.MARK_GLOW, Kind.ROCK);

    private final Map<Cell, Kind> blocks = new HashMap<>();
    /**
     * Cells licensed to bear a member whatever their kind.
     */
    private final Set<Cell> always = new HashSet<>();
    private final Random random;

    private TaonasLayout(long seed) {
        // java.util.Random is fully determined by its seed, so equal seeds give equal layouts.
        this.random = new Random(seed);
    }

    /**
     * Builds the whole room from {@code seed}.
     */
    public static TaonasLayout build(long seed) {
        // Order matters twice over. Every step draws from the one shared random in this order, so
        // moving a step, or adding or dropping a single draw anywhere, reshapes every part built
        // after it. Later steps also overwrite earlier cells: the breach and the tunnel cut
        // through cells the hall already set, the breach's rock fills only unset cells, the stairs
        // cut through the hall floor and the wreck ceiling, and curbLava must run last to see the
        // final neighbours.
        TaonasLayout layout = new TaonasLayout(seed);
        layout.bay();
        layout.wreck();
        layout.hall();
        layout.dais();
        layout.opening();
        layout.tunnel();
        layout.stairsToWreck();
        layout.stairsToBay();
        layout.road();
        layout.plateStand();
        layout.curbLava();
        return layout;
    }

    /**
     * Kinds that hold lava in place beside it.
     */
    private static final Set<Kind> HOLDS_LAVA = EnumSet.of(
            Kind.WALL,
            Kind.PILLAR,
            Kind.CEILING,
            Kind.FLOOR,
            Kind.SUPPORT,
            Kind.RUBBLE,
            Kind.EMBER,
            Kind.LAVA,
            Kind.ROAD,
            Kind.PIER,
            Kind.FILL,
            Kind.ROCK);

    /**
     * Turns lava that borders anything unable to hold it into floor, so it
     * cannot spill out.
     */
    private void curbLava() {
        // Lava cells are collected first and rewritten afterwards. No second pass is needed
        // because FLOOR itself holds lava. Only the four horizontal neighbours on the same layer
        // are checked. An unset neighbour counts as holding; only a built kind outside HOLDS_LAVA,
        // such as AIR, LATTICE, RACK or a step, turns the cell to floor.
        List<Cell> curb = new ArrayList<>();
        for (Map.Entry<Cell, Kind> entry : blocks.entrySet()) {
            if (entry.getValue() != Kind.LAVA) {
                continue;
            }

            Cell cell = entry.getKey();
            for (int[] dir : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                Kind beside = at(cell.x() + dir[0], cell.y(), cell.z() + dir[1]);
                if (beside != null && !HOLDS_LAVA.contains(beside)) {
                    curb.add(cell);
                    break;
                }
            }
        }

        for (Cell cell : curb) {
            put(cell.x(), cell.y(), cell.z(), Kind.FLOOR);
        }
    }

    /**
     * This is the live map, not a copy: a caller's changes alter the layout and bounds().
     */
    public Map<Cell, Kind> blocks() {
        return blocks;
    }

    /**
     * Is {@code kind} somewhere a member may be standing at {@code cell}?
     */
    public boolean standsAnywhere(Cell cell, Kind kind) {
        // The license belongs to the cell and outlives later writes, so a hall wall that wear or
        // the breach turned to AIR still counts.
        return STANDS_ANYWHERE.contains(kind) || always.contains(cell);
    }

    /**
     * Places {@code kind} and licenses it to bear a member.
     */
    private void putAlways(int x, int y, int z, Kind kind) {
        put(x, y, z, kind);
        always.add(new Cell(x, y, z));
    }

    /**
     * The box that holds every built cell, as
     * {@code minX, minY, minZ, maxX, maxY, maxZ}.
     */
    public int[] bounds() {
        // With no cells the sentinels come back, min above max. After build there is always at
        // least one cell.
        int[] out = {
            Integer.MAX_VALUE,
            Integer.MAX_VALUE,
            Integer.MAX_VALUE,
            Integer.MIN_VALUE,
            Integer.MIN_VALUE,
            Integer.MIN_VALUE
        };
        for (Cell cell : blocks.keySet()) {
            out[0] = Math.min(out[0], cell.x());
            out[1] = Math.min(out[1], cell.y());
            out[2] = Math.min(out[2], cell.z());
            out[3] = Math.max(out[3], cell.x());
            out[4] = Math.max(out[4], cell.y());
            out[5] = Math.max(out[5], cell.z());
        }
        return out;
    }

    private void put(int x, int y, int z, Kind kind) {
        blocks.put(new Cell(x, y, z), kind);
    }

    private Kind at(int x, int y, int z) {
        return blocks.get(new Cell(x, y, z));
    }

    // The hall

    /**
     * A hexagon walled with an arcade around an open floor, roofed in hexagon
     * rings that sit at different heights.
     */
    private void hall() {
        // Reach 10 covers the margin hexagon of radius 9.
        int reach = (int) Math.ceil(HALL_RADIUS) + 2;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                double dx = x;
                double dz = z;
                if (!Hexagon.contains(dx, dz, HALL_RADIUS + 1.0)) {
                    continue;
                }

                boolean inside = Hexagon.contains(dx, dz, HALL_RADIUS);
                boolean rim = Hexagon.onRim(dx, dz, HALL_RADIUS);
                int ceiling = ceiling(dx, dz);
                // y runs from -1 to the highest ceiling, 12. Inside, y -1 and 0 are floor and
                // nothing is set above the column's ceiling. The margin ring's wall stops at y 10,
                // the lowest ceiling.
                for (int y = -1; y <= HALL_CROWN + 1; y++) {
                    if (!inside) {
                        // A one-block margin ring outside the hall is walled up.
                        if (y <= HALL_CROWN - 1) {
                            putAlways(x, y, z, Kind.WALL);
                        }
                    } else if (y <= 0) {
                        putAlways(x, y, z, Kind.FLOOR);
                    } else if (y >= ceiling) {
                        if (y == ceiling) {
                            putAlways(x, y, z, Kind.CEILING);
                        }
                    } else if (rim) {
                        Kind archway;
                        // On the rim, y 1 and HALL_HEIGHT are wall courses and 2 to 8 are lattice.
                        // Corner columns are pillar throughout.
                        if (corner(dx, dz)) {
                            archway = Kind.PILLAR;
                        } else if (y == 1 || y == HALL_HEIGHT) {
                            archway = Kind.WALL;
                        } else {
                            archway = Kind.LATTICE;
                        }
                        putAlways(x, y, z, archway);
                    } else {
                        put(x, y, z, Kind.AIR);
                    }
                }
            }
        }

        // Lava seeping across the floor in a ring around the dais.
        Random seep = new Random(27764206L);
        // The fixed seed makes this lava the same for every build seed and keeps it off the shared
        // stream. The patchiness roll is drawn only for cells that pass the ring test, so changing
        // either radius reshuffles later cells. Lava lies between radius HALL_RADIUS - 3 = 5 and
        // the jittered spread, measured from the dais centre; x < 0 columns reach 0.8 further.
        for (int x = -4; x <= 3; x++) {
            double spread = 7.199999999999999 + seep.nextDouble() * 2.0 + (x < 0 ? 0.8 : 0.0);
            for (int z = -8; z <= -1; z++) {
                double dz = z - DAIS_Z;
                double jitter = (seep.nextDouble() - 0.5) * 0.9;
                if (!Hexagon.contains(x, dz, spread + jitter)
                        || Hexagon.contains(x, dz, HALL_RADIUS - 3.0)) {
                    continue;
                }
                // Left patchy rather than as an unbroken stretch.
                if (seep.nextDouble() > 0.1) {
                    put(x, 0, z, Kind.LAVA);
                }
            }
        }

        // A crack of lava wandering out toward the breach.
        int crackX = -2;
        // The crack covers at most three cells, z -8 to -10, stopping once it leaves radius 7; x
        // drifts by -1, 0 or +1 each step.
        for (int z = -8; z >= -10 && Hexagon.contains(crackX, z, HALL_RADIUS - 1.0); z--) {
            put(crackX, 0, z, Kind.LAVA);
            crackX += seep.nextInt(3) - 1;
        }

        // The arcade has rotted: some slats gone, some fallen as rubble.
        // Random but seeded, so the room looks the same on every build.
        Random wear = new Random(190731757L);
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                if (!Hexagon.onRim(x, z, HALL_RADIUS) || !Hexagon.contains(x, z, HALL_RADIUS)) {
                    continue;
                }

                boolean nearBreach = z <= -4 && Math.abs(x) <= 7;
                for (int y = 1; y < HALL_HEIGHT; y++) {
                    Kind at = at(x, y, z);
                    if (at != Kind.LATTICE && at != Kind.WALL && at != Kind.PILLAR) {
                        continue;
                    }

                    // A roll is drawn for every wall, lattice and pillar cell, even pillars away
                    // from the breach that never use it, so each roll stays tied to its cell.
                    double roll = wear.nextDouble();
                    if (at == Kind.PILLAR) {
                        // Pillars crumble near the breach only.
                        if (nearBreach && roll < 0.25) {
                            put(x, y, z, Kind.RUBBLE);
                        }
                        continue;
                    }

                    // Near the breach a slat is gone 22% of the time and rubble 33% (0.22 to
                    // 0.55); elsewhere the odds are 3% and 9%. Only rim cells from y 1 to 8 wear,
                    // so the top course at HALL_HEIGHT never does.
                    if (roll < (nearBreach ? 0.22 : 0.03)) {
                        put(x, y, z, Kind.AIR); // a gap in the arcade
                    } else if (roll < (nearBreach ? 0.55 : 0.12)) {
                        put(x, y, z, Kind.RUBBLE);
                    }
                }
            }
        }
    }

    /**
     * Ceiling height at a point: highest over the centre, stepping down in
     * hexagon rings toward the rim.
     */
    private static int ceiling(double dx, double dz) {
        // The rings step down: 12 inside 3.5, 11 out to 6, then 10 to the rim.
        if (Hexagon.contains(dx, dz, 3.5)) {
            return HALL_CROWN + 1;
        }
        if (Hexagon.contains(dx, dz, 6.0)) {
            return HALL_CROWN;
        }
        return HALL_CROWN - 1;
    }

    /**
     * True near the hexagon's six corners, where the rim gets pillars.
     */
    private static boolean corner(double dx, double dz) {
        // Six centres lie 7.3 out at 60-degree steps. A cell counts when it is within 1.2 on each
        // axis, a box rather than a circle.
        for (int i = 0; i < 6; i++) {
            double angle = Math.PI / 3.0 * i;
            double cx = Math.cos(angle) * 7.3;
            double cz = Math.sin(angle) * 7.3;
            if (Math.abs(dx - cx) < 1.2 && Math.abs(dz - cz) < 1.2) {
                return true;
            }
        }
        return false;
    }

    // The opening: where the heat came through

    /**
     * The two-tier dais, centred {@link #DAIS_Z} blocks off the hall's centre.
     */
    private void dais() {
        for (int x = -5; x <= 5; x++) {
            for (int z = -DAIS_Z - 1; z <= DAIS_Z + 4; z++) {
                double dz = z - DAIS_Z;
                // The lower tier is clipped to within 7 of the hall's centre; the upper tier sits
                // at y 2.
                if (Hexagon.contains(x, dz, DAIS_FOOT) && Hexagon.contains(x, z, 7.0)) {
                    put(x, 1, z, Kind.FLOOR);
                }
                if (Hexagon.contains(x, dz, DAIS_TOP)) {
                    put(x, 2, z, Kind.FLOOR);
                }
            }
        }
    }

    /**
     * The breach in the front of the hall: a ragged rock face, a broken walkway
     * out through it, and mounds of rock rising from that walkway.
     */
    private void opening() {
        for (int x = -5; x <= 5; x++) {
            for (int z = -18; z <= -5; z++) {
                for (int y = 2; y <= BREACH_SIDE; y++) {
                    if (Hexagon.contains(x, z, HALL_RADIUS - 1.0)) {
                        continue;
                    }
                    random.nextDouble(); // advances the shared stream; later draws depend on it
                }
            }
        }

        Random breach = new Random(99318468L);

        // Per column: where the rock face stands, and how high it reaches.
        int[] faceZ = new int[19];
        int[] rimBase = new int[19];
        for (int x = -9; x <= 9; x++) {
            faceZ[x + 9] = -13 - breach.nextInt(3);
            rimBase[x + 9] = 15 - (int) Math.round(Math.max(0, Math.abs(x) - 3) * 1.3)
                    - breach.nextInt(2);
        }

        // The rock face, leaning outward above the floor and below it, filling
        // only cells nothing else has claimed.
        for (int x = -9; x <= 9; x++) {
            for (int y = BREACH_FOOT; y <= rimBase[x + 9]; y++) {
                // Lean is never negative, so the face edge moves toward the hall as y leaves 1.
                // With faceZ -14, y 9 puts the edge near -10 and y -8 near -12.
                double lean = y > 1 ? (y - 1) * 0.5 : y < -1 ? (-1 - y) * 0.25 : 0.0;
                int edge = (int) Math.round(faceZ[x + 9] + lean + (breach.nextDouble() - 0.5) * 1.6);
                for (int z = edge; z <= -4; z++) {
                    // Hall, dais and wreck cells are left as they are, which is why this runs
                    // after them.
                    if (at(x, y, z) == null) {
                        put(x, y, z, Kind.ROCK);
                    }
                }
            }
        }

        // The passage out through the face, narrowing as it rises.
        int[] deckTop = new int[19];
        for (int x = -6; x <= 6; x++) {
            // x 0 gives a top of 4 or 5, and x ±6 gives 2 or 3.
            deckTop[x + 9] = (int) Math.round(4.2 - Math.abs(x) * 0.3 + (breach.nextDouble() - 0.5) * 1.0);
            for (int z = -18; z <= -5; z++) {
                if (Hexagon.contains(x, z, HALL_RADIUS - 1.0)) {
                    continue; // inside the hall
                }

                for (int y = 1; y <= deckTop[x + 9]; y++) {
                    // The allowed half-width is about 5 at y 1, shrinking half a block per layer,
                    // ±0.4.
                    double allowed = 5 - (y - 1) * 0.5 + (breach.nextDouble() - 0.5) * 0.8;
                    if (Math.abs(x) > allowed) {
                        continue;
                    }
                    put(x, y, z, Kind.AIR);
                }
            }
        }

        for (int x = -6; x <= 6; x++) {
            int lip = faceZ[x + 9];
            // The walkway runs from the face's lip to z -10, only under passage cells that are AIR
            // at y 1.
            for (int z = lip; z <= -10; z++) {
                if (at(x, 1, z) != Kind.AIR) {
                    continue; // not under the passage
                }

                double roll = breach.nextDouble();
                // On the two rows at the lip, a roll under 0.4 breaks the edge and any other roll
                // is at least 0.4. Those rows are therefore only air or rock, never notched or
                // embered.
                if (z <= lip + 1 && roll < 0.4) {
                    // The leading edge is broken away.
                    put(x, 0, z, Kind.AIR);
                } else if (roll < 0.13) {
                    // A notch in the walkway, with rock a block below.
                    put(x, 0, z, Kind.AIR);
                    putAlways(x, -1, z, Kind.ROCK);
                } else if (roll < 0.19 && Math.abs(x) >= 3) {
                    putAlways(x, 0, z, Kind.EMBER);
                } else {
                    putAlways(x, 0, z, Kind.ROCK);
                }
            }
        }

        // Seven rock mounds on the walkway: four larger ones to the sides,
        // three small ones nearer the middle.
        for (int i = 0; i < 7; i++) {
            boolean wall = i < 4;
            // Side mounds alternate sides, even i to negative x and odd i to positive, 3 to 5 out;
            // middle ones land on x -2 to 2. All sit at z -15 to -11.
            int ex = wall ? (i % 2 == 0 ? -1 : 1) * (3 + breach.nextInt(3)) : -2 + breach.nextInt(5);
            int ez = -15 + breach.nextInt(5);
            int emergence = wall ? 2 + breach.nextInt(2) : 1;

            double spread = wall ? 0.6 + breach.nextDouble() * 0.8 : 0.0;
            for (int x = ex - 2; x <= ex + 2; x++) {
                for (int z = ez - 2; z <= ez + 2; z++) {
                    double reach = Math.hypot(x - ex, z - ez);
                    // A middle mound has spread 0, so its centre stacks 1 or 2 and its neighbours
                    // 0 or 1; side mounds peak at 2 to 4. Negative stacks place nothing. Rock
                    // replaces only AIR above a built, non-AIR floor, so mounds stay inside the
                    // passage.
                    int stack = (int) Math.round(emergence * (1.0 - reach / (spread + 1.0))
                            + breach.nextDouble() * 0.6);
                    Kind floor = at(x, 0, z);
                    for (int y = 1; y <= stack && floor != null && floor != Kind.AIR; y++) {
                        if (at(x, y, z) == Kind.AIR) {
                            put(x, y, z, Kind.ROCK); // raised, not burrowed: the rock blooms out of the floor
                        }
                    }
                }
            }
        }
    }

    // The tunnel

    /**
     * The tunnel's floor height at {@code bx}, rising steadily to
     * {@link #TUNNEL_RISE} at {@link #TUNNEL_EAST}.
     */
    public static int tunnelFloor(int bx) {
        // This is not clamped. It runs linearly from 0 at x 7 to TUNNEL_RISE at TUNNEL_EAST; for
        // example, x 18 gives round(11 / 23 * 9) = 4, and x below 7 gives negative heights. The
        // start 7 must match tunnelCentre and tunnel.
        int start = 7;
        double t = (double) (bx - start) / (TUNNEL_EAST - start);
        return (int) Math.round(t * TUNNEL_RISE);
    }

    /**
     * The tunnel's centreline Z at {@code bx}, weaving gently from side to side.
     */
    public static int tunnelCentre(int bx) {
        int start = 7;
        double t = (double) (bx - start) / (TUNNEL_EAST - start);
        // Over x 7 to 30 this is 0 for x 7 to 10 and 1 from x 11 on. The peak, about 1.4999 near x
        // 21, still rounds to 1.
        return (int) Math.round(Math.sin(t * 2.6) * 1.5);
    }

    /**
     * A copy of the road cell at {@code index}, as {@code x, y, z}.
     */
    public static int[] routeCell(int index) {
        // Index must be 0 to ROUTE.length - 1, or ArrayIndexOutOfBoundsException is thrown.
        int[] cell = ROUTE[index];
        return new int[]{cell[0], cell[1], cell[2]};
    }

    /**
     * A five-wide, four-high passage with ragged side edges.
     */
    private void tunnel() {
        int start = 7;
        for (int x = start; x <= TUNNEL_EAST; x++) {
            int floor = tunnelFloor(x);
            int centre = tunnelCentre(x);
            for (int z = centre - 2; z <= centre + 2; z++) {
                for (int y = floor + 1; y <= floor + 4; y++) {
                    // Only the two outer columns are ragged. Their top layer is always left unset
                    // and the layers below are skipped 30% of the time. Because of
                    // short-circuiting, a roll is drawn only for outer, non-top cells.
                    boolean ragged = Math.abs(z - centre) == 2 && (y == floor + 4 || random.nextDouble() < 0.3);
                    if (!ragged) {
                        put(x, y, z, Kind.AIR);
                    }
                }
                // The ground roll is drawn for every column, including x 7 and 8. Those two
                // columns get no floor of their own, so whatever is already there stays.
                Kind ground = random.nextDouble() < 0.12 ? Kind.RUBBLE : Kind.FLOOR;
                if (x > start + 1) {
                    put(x, floor, z, ground);
                }
            }
        }
    }


    // Wreck

    private void wreck() {
        // Shell first: a rough diamond with a jittered edge.
        int reach = 8;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                // One roll per cell of the 17-by-17 square. At x 8, |z| reaches 4 or 5. Floor is
                // at -10, air from -9 to -4, ceiling at -3.
                if (Math.abs(x) + Math.abs(z) * 0.6 > 10.5 + random.nextDouble()) {
                    continue;
                }

                for (int y = WRECK_FLOOR; y <= WRECK_FLOOR + 6; y++) {
                    put(x, y, z, y == WRECK_FLOOR ? Kind.FLOOR : Kind.AIR);
                }

                put(x, WRECK_FLOOR + 7, z, Kind.CEILING);
            }
        }

        // Racks on the first floor cell of each row from the west, and of each
        // column from the north.
        for (int z = -5; z <= 5; z++) {
            // A cell found by both loops gets rackColumn twice, with a fresh crush roll.
            for (int x = -reach; x <= 0; x++) {
                if (at(x, WRECK_FLOOR, z) == Kind.FLOOR) {
                    rackColumn(x, WRECK_FLOOR, z);
                    break;
                }
            }
        }
        for (int x = -4; x <= 4; x++) {
            for (int z = -reach; z <= 0; z++) {
                if (at(x, WRECK_FLOOR, z) == Kind.FLOOR) {
                    rackColumn(x, WRECK_FLOOR, z);
                    break;
                }
            }
        }

        // Debris: the floor is a ruin, not a hall.
        for (int i = 0; i < 18; i++) {
            int x = random.nextInt(11) - 5;
            int z = random.nextInt(11) - 3;
            // Only the x distance to HUB is checked, so x from 3 to 5 never gets debris whatever z
            // is. Kept debris lands on x -5 to 2, z -3 to 7.
            if (at(x, WRECK_FLOOR + 1, z) == Kind.AIR && Math.abs(x - HUB.x()) > 2) {
                put(x, WRECK_FLOOR + 1, z, random.nextDouble() < 0.35 ? Kind.PILLAR : Kind.RUBBLE);
            }
        }

        // Embers in the floor.
        for (int i = 0; i < 7; i++) {
            int x = random.nextInt(11) - 5;
            int z = random.nextInt(11) - 5;
            // Embers always fall inside the diamond, since |x| + 0.6|z| is at most 8. The lava
            // vein below comes later and wins.
            put(x, WRECK_FLOOR, z, Kind.EMBER);
        }

        // A narrow vein of lava in the floor.
        for (int z = -5; z <= -1; z++) {
            put(0, WRECK_FLOOR, z, Kind.LAVA);
            // Java's % keeps the sign, and -4 % 2 is 0, so x 1 gets lava at z -4 and -2.
            if (z % 2 == 0) {
                put(1, WRECK_FLOOR, z, Kind.LAVA);
            }
        }
    }

    private void rackColumn(int x, int floor, int z) {
        // Some racks are crushed to rubble.
        boolean crushed = random.nextDouble() < 0.25;
        put(x, floor + 1, z, crushed ? Kind.RUBBLE : Kind.RACK);
        put(x, floor + 2, z, crushed ? Kind.RUBBLE : Kind.RACK);
    }

    // The bay: an air pocket below the wreck

    private void bay() {
        // Casts truncate toward zero: minX -11, maxX 19, minZ 0, maxZ 24.
        int minX = (int) (BAY_X - BAY_REACH_X);
        int maxX = (int) (BAY_X + BAY_REACH_X);
        int minZ = (int) (BAY_Z - BAY_REACH_Z);
        int maxZ = (int) (BAY_Z + BAY_REACH_Z);

        for (int x = minX - 2; x <= maxX + 2; x++) {
            for (int z = minZ - 2; z <= maxZ + 2; z++) {
                double nx = (x - BAY_X) / BAY_REACH_X;
                double nz = (z - BAY_Z) / BAY_REACH_Z;
                // Jitter of ±0.09 lets the edge wander, hence the two-cell margin on the loop. The
                // roof comes out 9 or 10 at the centre, capped to BAY_TOP 8, and 4 or 5 at the
                // edge.
                double radial = Math.sqrt(nx * nx + nz * nz) + (random.nextDouble() - 0.5) * 0.18;
                if (radial > 1.0) {
                    continue;
                }

                // Roof higher toward the middle of the oval.
                int roof = Math.min(BAY_TOP, 4 + (int) Math.round(
                        5.0 * (1.0 - radial * radial) + random.nextDouble() * 1.5));
                put(x, BAY_FLOOR, z, Kind.FLOOR);
                for (int y = BAY_FLOOR + 1; y <= BAY_FLOOR + roof; y++) {
                    put(x, y, z, Kind.AIR);
                }
            }
        }

        // The opening east out of the bay.
        mouth();

        // Rubble heaps, kept off the pads and the paths.
        for (int i = 0; i < 12; i++) {
            int x = minX + 2 + random.nextInt(26);
            int z = minZ + 2 + random.nextInt(20);
            if (keptClear(x, z, 5)) {
                continue;
            }

            heap(x, z, BAY_FLOOR + 1, 2 + random.nextInt(3));
        }

        // Standing pillars, some reaching the roof.
        for (int i = 0; i < 9; i++) {
            int x = minX + 3 + random.nextInt(24);
            int z = minZ + 3 + random.nextInt(18);
            if (at(x, BAY_FLOOR + 1, z) != Kind.AIR || keptClear(x, z, 4)) {
                continue;
            }

            // Half the pillars are BAY_TOP tall, the rest 1 to 3. Growth stops at the first
            // non-AIR cell, so a tall one ends under the roof.
            int height = random.nextDouble() < 0.5 ? BAY_TOP : 1 + random.nextInt(3);
            for (int y = BAY_FLOOR + 1; y <= BAY_FLOOR + height && at(x, y, z) == Kind.AIR; y++) {
                put(x, y, z, Kind.PILLAR);
            }
        }

        // Racks along the west side.
        for (int z = minZ + 4; z <= maxZ - 4; z += 2) {
            for (int x = minX; x <= minX + 7; x++) {
                // AIR two up ensures the two-high rack fits under the roof.
                if (at(x, BAY_FLOOR, z) == Kind.FLOOR && at(x, BAY_FLOOR + 2, z) == Kind.AIR) {
                    rackColumn(x, BAY_FLOOR, z);
                    break;
                }
            }
        }

        // A short line of lava pools.
        for (int z = minZ + 9; z <= minZ + 15; z += 2) {
            if (at(minX + 2, BAY_FLOOR, z) == Kind.FLOOR) {
                put(minX + 2, BAY_FLOOR, z, Kind.LAVA);
            }
        }

        for (int i = 0; i < 6; i++) {
            put(minX + 5 + random.nextInt(maxX - minX - 10), BAY_FLOOR,
                    minZ + 4 + random.nextInt(maxZ - minZ - 8), Kind.EMBER);
        }

        // Clear the two cradles.
        for (Cell pad : new Cell[]{PAD_ONE, PAD_TWO}) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    put(pad.x() + dx, BAY_FLOOR, pad.z() + dz, Kind.FLOOR);
                    for (int y = BAY_FLOOR + 1; y <= BAY_FLOOR + 5; y++) {
                        put(pad.x() + dx, y, pad.z() + dz, Kind.AIR);
                    }
                }
            }
        }

        // A heap over the first cradle, scattered rubble on the second.
        heap(PAD_ONE.x(), PAD_ONE.z(), BAY_FLOOR + 1, 4);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (random.nextDouble() < 0.35) {
                    put(PAD_TWO.x() + dx, BAY_FLOOR + 1, PAD_TWO.z() + dz, Kind.RUBBLE);
                }
            }
        }
    }

    /**
     * An oval passage cut east out of the bay, with a floor along its middle.
     */
    private void mouth() {
        for (int x = MOUTH_FROM; x <= MOUTH_TO; x++) {
            for (int z = 8; z <= 16; z++) {
                for (int y = BAY_FLOOR + 1; y <= BAY_FLOOR + 6; y++) {
                    // The cross-section is an oval 4.2 across either side of z 12, centred 2.5
                    // above the floor with a half-height of 4, jittered ±0.25. One roll is drawn
                    // per cell whether or not it opens.
                    double across = (z - BAY_Z) / 4.2;
                    double up = (y - BAY_FLOOR - 2.5) / 4.0;
                    double shape = across * across + up * up;
                    if (shape + (random.nextDouble() - 0.5) * 0.5 < 1.0) {
                        put(x, y, z, Kind.AIR);
                    }
                }
                if (Math.abs(z - BAY_Z) <= 3) {
                    put(x, BAY_FLOOR, z, random.nextDouble() < 0.15 ? Kind.RUBBLE : Kind.FLOOR);
                }
            }
        }
    }

    /**
     * Each pad is kept clear as a square, not a circle. The stair-foot box holds the bay stairs'
     * landing at x 13, and the east band covers the mouth's z 8 to 16.
     */
    private static boolean keptClear(int x, int z, int radius) {
        if (Math.abs(x - PAD_ONE.x()) <= radius && Math.abs(z - PAD_ONE.z()) <= radius) {
            return true;
        }
        if (Math.abs(x - PAD_TWO.x()) <= radius && Math.abs(z - PAD_TWO.z()) <= radius) {
            return true;
        }

        // The foot of the stairs.
        if (x >= 9 && x <= 15 && z >= 6 && z <= 12) {
            return true;
        }

        // And the way out east must stay open.
        return x >= 10 && Math.abs(z - BAY_Z) <= 4;
    }

    private void heap(int x, int z, int floor, int height) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // At height 4, a heap stacks 4 or 5 at the centre, 2 or 3 at distance 2, 1 at
                // distance 3 and nothing at the corners. Only AIR is filled, so heaps never break
                // through floor or roof.
                double reach = Math.hypot(dx, dz);
                int stack = (int) Math.round(height - reach * 1.1 + random.nextDouble() * 0.8);
                for (int dy = 0; dy < stack; dy++) {
                    if (at(x + dx, floor + dy, z + dz) == Kind.AIR) {
                        put(x + dx, floor + dy, z + dz, Kind.RUBBLE);
                    }
                }
            }
        }
    }

    // Steps

    private void stairsToWreck() {
        // Down from the hall floor to the wreck floor.
        int rises = 10;
        // Step i sits at y -i, z -2 + i, descending south across x -7 to -5. Step 10 is the FLOOR
        // landing on WRECK_FLOOR.
        for (int i = 0; i <= rises; i++) {
            int z = -2 + i;
            for (int x = -7; x <= -5; x++) {
                boolean edge = x == -7;
                stairStep(x, -i, z, i == rises, edge, Kind.STEP_NORTH, WRECK_FLOOR);
            }
        }
    }

    private void stairsToBay() {
        int rises = 10;
        for (int i = 0; i <= rises; i++) {
            // Step 0 sits on the wreck floor at x 3, and step 10 lands at x 13 on BAY_FLOOR,
            // inside the stair-foot box keptClear protects.
            int x = 3 + i;
            for (int z = 8; z <= 10; z++) {
                boolean edge = z == 10;
                stairStep(x, WRECK_FLOOR - i, z, i == rises, edge, Kind.STEP_WEST, BAY_FLOOR);
            }
        }
    }

    /**
     * Every step gets four layers of headroom. The chip roll is drawn only for edge cells, and the
     * last step is FLOOR even when the roll picked rubble.
     */
    private void stairStep(int x, int floor, int z, boolean top, boolean edge, Kind facing, int minY) {
        // Outside edges chip.
        Kind block = edge && random.nextDouble() < 0.3 ? Kind.RUBBLE : facing;
        put(x, floor, z, top ? Kind.FLOOR : block);
        for (int y = floor + 1; y <= floor + 4; y++) {
            put(x, y, z, Kind.AIR);
        }

        // Support below, down to {@code minY} — no floating steps.
        for (int y = floor - 1; y > minY; y--) {
            // Only AIR, CEILING or WALL cells become SUPPORT; unset cells, floors and other kinds
            // are left alone. The loop stops one above minY, so the floor below keeps its kind.
            Kind under = at(x, y, z);
            if (under == Kind.AIR || under == Kind.CEILING || under == Kind.WALL) {
                put(x, y, z, Kind.SUPPORT);
            }
        }
    }

    // The walk out: a road, bridged where it crosses the chasm

    /**
     * The road's cells, as {@code x, y, z}, ending at the bridge head.
     */
    private static final int[][] ROUTE = {
        {64, 34, 8}, {64, 34, 7}, {63, 34, 7}, {63, 34, 6}, {62, 34, 6}, {62, 34, 5},
        {61, 34, 5}, {60, 33, 5}, {59, 32, 5}, {58, 31, 5}, {58, 30, 4}, {57, 29, 4}, {57, 28, 5}, {56, 27, 5},
        {56, 26, 6}, {55, 25, 6}, {55, 24, 7}, {54, 23, 7}, {54, 22, 6}, {54, 21, 5}, {53, 20, 5}, {53, 19, 4},
        {53, 18, 3}, {52, 17, 3}, {51, 16, 3}, {50, 15, 3}, {49, 14, 3}, {48, 13, 3}, {47, 12, 3}, {46, 11, 3},
        {45, 10, 3}, {44, 9, 3}, {43, 9, 3}, {42, 9, 3}, {41, 9, 3}, {40, 9, 3}, {40, 9, 2}, {40, 9, 1}, {40, 8, 0},
        {39, 7, 0}, {39, 6, -1}, {38, 5, -1}, {37, 4, -1},
    };
    /**
     * The first cells of the route, which get a deep column of fill under them.
     */
    private static final int ROUTE_OFF_ISLAND = 6;
    /**
     * Where the bridge west of the route's head ends.
     */
    public static final int BRIDGE_WEST = 20;

    /**
     * A copy of the route's last cell, where the bridge begins.
     */
    public static int[] bridgeHead() {
        int[] head = ROUTE[ROUTE.length - 1];
        return new int[]{head[0], head[1], head[2]};
    }

    /**
     * Lays the route, widened on straight runs, then the broken bridge west from
     * its head and two waymarks.
     */
    private void road() {
        for (int i = 0; i < ROUTE.length; i++) {
            int[] here = ROUTE[i];
            int[] before = i > 0 ? ROUTE[i - 1] : null;
            int[] after = i + 1 < ROUTE.length ? ROUTE[i + 1] : null;

            // A cell one below its predecessor is a step facing back up to it.
            Kind kind = Kind.ROAD;
            // Only a drop of exactly one counts, and the step faces its predecessor. For example,
            // (60, 33, 5) after (61, 34, 5) gives dx 1 and STEP_EAST.
            if (before != null && before[1] == here[1] + 1) {
                int dx = before[0] - here[0];
                int dz = before[2] - here[2];
                kind = dx > 0 ? Kind.STEP_EAST : dx < 0 ? Kind.STEP_WEST : dz > 0 ? Kind.STEP_SOUTH : Kind.STEP_NORTH;
            }

            // One cell of the road has fallen away.
            boolean fallen = i == 26;
            roadBlock(here[0], here[1], here[2], fallen ? Kind.AIR : kind);
            if (!fallen && kind == Kind.STEP_NORTH) {
                always.add(new Cell(here[0], here[1], here[2]));
            }
            // The first six cells get fill from y - 3 to y - 10. With roadBlock's two layers, that
            // makes a column ten deep.
            if (i < ROUTE_OFF_ISLAND) {
                for (int down = here[1] - 3; down >= here[1] - 10; down--) {
                    put(here[0], down, here[2], Kind.FILL);
                }
            }

            // On straight runs, often a second block beside the road.
            if (before != null && after != null && !fallen) {
                int fx = after[0] - before[0];
                int fz = after[2] - before[2];
                // Straight means before and after differ by 2 along one axis only, whatever their
                // heights. For example, (45, 10, 3) and (43, 9, 3) lie around (44, 9, 3). The side
                // block is always on the same side relative to travel, here (44, 9, 4).
                boolean straight = (fx == 0) != (fz == 0) && Math.abs(fx + fz) == 2;
                // The first roll is drawn only on straight cells and the second only when a block
                // is placed: 75% widen, and 20% of those are rubble. Any column on the route, at
                // any height, is skipped.
                if (straight && random.nextDouble() < 0.75) {
                    int sx = here[0] + (fz != 0 ? Integer.signum(fz) : 0);
                    int sz = here[2] + (fx != 0 ? -Integer.signum(fx) : 0);
                    if (!onRoute(sx, sz)) {
                        roadBlock(sx, here[1], sz, random.nextDouble() < 0.2 ? Kind.RUBBLE : kind);
                    }
                }
            }
        }

        // The bridge, two wide, with gaps and piers.
        int[] head = ROUTE[ROUTE.length - 1];
        int bridge = head[1];
        for (int x = head[0] - 1; x >= BRIDGE_WEST; x--) {
            // Gaps at x 35, 30, 31 and 25 get no deck on either lane, but their headroom is still
            // cleared. The second lane's roll is drawn only where deck could go.
            boolean gone = x >= 30 && x <= 31 || x == 25 || x == 35;
            for (int dz = 0; dz <= 1; dz++) {
                int z = head[2] + dz;
                if (!gone && (dz != 1 || !(random.nextDouble() < 0.25))) {
                    put(x, bridge, z, Kind.ROAD);
                }
                for (int y = bridge + 1; y <= bridge + 4; y++) {
                    put(x, y, z, Kind.AIR);
                }
            }
            // Piers stand at x 33, 28 and 23, under the first lane only, down to y -92.
            if (x % 5 == 3) {
                for (int y = bridge - 1; y >= -92; y--) {
                    put(x, y, head[2], Kind.PIER);
                }
            }
        }

        // Each post stands on 12 layers of fill that also replace the floor cell itself. The
        // second sits at (38, 4, -3), beside the bridge head.
        mark(62, 34, 3, 2);
        mark(head[0] + 1, bridge, head[2] - 2, 3);
    }

    private static boolean onRoute(int x, int z) {
        for (int[] cell : ROUTE) {
            if (cell[0] == x && cell[2] == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * One block of road with headroom above it and fill below it.
     */
    private void roadBlock(int x, int y, int z, Kind kind) {
        put(x, y, z, kind);
        for (int up = y + 1; up <= y + 4; up++) {
            // Headroom opens only unset or FILL cells, so it never erases road, walls or marks
            // already placed. Fill below is written unconditionally, but only under a solid block.
            if (at(x, up, z) == null || at(x, up, z) == Kind.FILL) {
                put(x, up, z, Kind.AIR);
            }
        }
        if (kind != Kind.AIR) {
            put(x, y - 1, z, Kind.FILL);
            put(x, y - 2, z, Kind.FILL);
        }
    }

    /**
     * A waymark post of {@code height} on a column of fill, with a light on top.
     */
    private void mark(int x, int floor, int z, int height) {
        for (int y = floor - 12; y <= floor; y++) {
            put(x, y, z, Kind.FILL);
        }
        for (int y = floor + 1; y <= floor + height; y++) {
            put(x, y, z, Kind.MARK);
        }
        put(x, floor + height + 1, z, Kind.MARK_GLOW);
    }

    /**
     * Keeps the cell at {@link #PLATE_FRAME} clear.
     */
    private void plateStand() {
        // Only curbLava runs after this, and it rewrites only LAVA, so this cell stays AIR in the
        // final map.
        put(PLATE_FRAME.x(), PLATE_FRAME.y(), PLATE_FRAME.z(), Kind.AIR);
    }
}

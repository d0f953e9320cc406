package io.github.branelia.lantea.core.sudaria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/// The settlement layout, as data: where each house, well, field and lamp
/// stands, and where the road runs. Nothing in this file touches a world;
/// it only says where things stand.
public final class SettlementPlan {

    /// The gate, and the village square with its well.
    public static final int GATE_X = -114;
    public static final int GATE_Z = 99;
    public static final int SQUARE_X = 110;
    public static final int SQUARE_Z = -130;

    /**
     * Half-extents of the castle box centred at (SQUARE_X + 40, SQUARE_Z), which is (150, -130).
     * SudariaTown uses its edges, x 118..182 and z -168..-92, as literals.
     */
    public static final int CASTLE_HALF_X = 32;
    public static final int CASTLE_HALF_Z = 38;

    public enum Kind {
        COTTAGE,
        LONGHOUSE,
        TWO_FLOORS,
        WELL,
        FIELD,
        LAMP
    }

    /// One building or feature.
    public record Piece(int id, Kind kind, int x, int z, int facing, int half) {

        /// Square footprints, kept at least `gap` apart.
        public boolean overlaps(Piece other, int gap) {
            // Pieces overlap only when both axes are closer than the two halves plus the gap.
            // Standing exactly that far apart counts as clear, so two fields (half 6) with gap 2
            // may stand 14 apart.
            return Math.abs(x - other.x) < half + other.half + gap
                    && Math.abs(z - other.z) < half + other.half + gap;
        }
    }

    /// The road's bends, from the square to the gate.
    public static final int[][] ROAD = {
            {103, -123}, {98, -116}, {84, -98}, {68, -78}, {52, -58}, {36, -38},
            {22, -20}, {12, -8}, {-8, 9}, {-30, 28}, {-52, 47}, {-70, 64},
            {-88, 80}, {-98, 93}, {-103, 99}, {-108, 99}
    };
    /// Road segments, counted from the square, that belong to the town.
    public static final int TOWN_END = 7;
    /**
     * Spacing past the castle halves for the rows and east houses below. The ring path itself runs
     * only 4 blocks out (see ringColumns).
     */
    public static final int RING = 8;

    /**
     * Each piece's id is its index here, because add takes the id from the size and stores only
     * pieces that pass. SettlementResidents names houses by these indices, so any change in which
     * pieces are accepted shifts them.
     */
    private static final List<Piece> PIECES = new ArrayList<>();

    /// How far meadow reaches past the hill, beside the road and around the gate.
    public static final int MEADOW_PAST_HILL = 25;
    public static final int MEADOW_BY_ROAD = 22;
    public static final int MEADOW_BY_GATE = 55;

    static {
        // The square: its well, houses and lamps.
        add(Kind.WELL, SQUARE_X, SQUARE_Z, 0);
        add(Kind.TWO_FLOORS, SQUARE_X - 2, SQUARE_Z - 18, 0);
        add(Kind.COTTAGE, SQUARE_X - 18, SQUARE_Z - 10, 3);
        add(Kind.COTTAGE, SQUARE_X + 2, SQUARE_Z + 18, 2);
        add(Kind.LAMP, SQUARE_X + 6, SQUARE_Z - 6, 0);
        add(Kind.LAMP, SQUARE_X + 6, SQUARE_Z + 6, 0);
        // The fields.
        for (int i = 0; i < 4; i++) {
            // A spacing of 14 is two field halves plus the gap of 2, the closest fields may stand:
            // x = 92, 106, 120, 134 at z = -54.
            add(Kind.FIELD, SQUARE_X - 18 + i * 14, SQUARE_Z + 76, 0);
        }
        // The cluster west of the square, with its own well.
        int[][] cluster = {
                {SQUARE_X - 40, SQUARE_Z - 20, 3}, {SQUARE_X - 44, SQUARE_Z + 2, 3},
                {SQUARE_X - 18, SQUARE_Z - 40, 0}, {SQUARE_X, SQUARE_Z - 60, 0},
                {SQUARE_X - 58, SQUARE_Z - 16, 3}
        };
        Kind[] clusterKinds = {Kind.COTTAGE, Kind.LONGHOUSE, Kind.COTTAGE, Kind.TWO_FLOORS, Kind.COTTAGE};
        for (int i = 0; i < cluster.length; i++) {
            add(clusterKinds[i], cluster[i][0], cluster[i][1], cluster[i][2]);
        }
        add(Kind.WELL, SQUARE_X - 30, SQUARE_Z - 8, 0);

        // Rows north and south of the castle, and two houses off its east side.
        int gateCx = SQUARE_X + 40, gateCz = SQUARE_Z;
        // With the castle centre at z = -130, the rows stand at z = -184 and z = -76.
        int gateY = gateCz - CASTLE_HALF_Z - RING - 8;    // north edge
        int gateS = gateCz + CASTLE_HALF_Z + RING + 8;    // south edge
        Kind[] gateKinds = {Kind.COTTAGE, Kind.TWO_FLOORS, Kind.COTTAGE,
                Kind.LONGHOUSE, Kind.COTTAGE, Kind.TWO_FLOORS};
        int[] gateXs = {gateCx - 18, gateCx, gateCx + 18};
        for (int i = 0; i < 3; i++) {
            add(gateKinds[i], gateXs[i], gateY, 0);
            add(gateKinds[i + 3], gateXs[i], gateS, 2);
        }
        // These houses stand at x = 150 + 32 + 8 + 10 = 200 and 199. Facing 1 turns them toward
        // -x, that is toward the castle.
        add(Kind.LONGHOUSE, gateCx + CASTLE_HALF_X + RING + 10, gateCz - 10, 1);
        add(Kind.COTTAGE, gateCx + CASTLE_HALF_X + RING + 9, gateCz + 12, 1);

        // Houses along the town stretch of the road, one per site, trying
        // the sides in turn and facing the road.
        Kind[] side = {Kind.COTTAGE, Kind.LONGHOUSE, Kind.TWO_FLOORS,
                Kind.COTTAGE, Kind.TWO_FLOORS, Kind.LONGHOUSE};
        var roadCols = roadColumns();
        int ringStart = townColumns();
        int sideIndex = 0;
        // A site every 12 road columns, starting 10 in and stopping 12 short of townColumns(), so
        // every site lies on the town stretch.
        for (int col = 10; col < ringStart - 12; col += 12) {
            int[] point = roadCols.get(col);
            // The direction is taken across 8 columns, 4 each way, clamped at the list ends.
            int[] next = roadCols.get(Math.min(roadCols.size() - 1, col + 4));
            int[] prev = roadCols.get(Math.max(0, col - 4));
            // direction of the road here, and its perpendicular
            double px = next[0] - prev[0], pz = next[1] - prev[1];
            double len = Math.hypot(px, pz);
            // (ax, az) is the unit perpendicular; s = 1 and s = -1 pick its two sides.
            double ax = -pz / len, az = px / len;
            // sideIndex advances only when a house is placed. A site where both sides fail passes
            // the same kind and starting side on to the next site.
            for (int s : (sideIndex % 2 == 0 ? new int[]{1, -1} : new int[]{-1, 1})) {
                Kind kind = side[sideIndex % side.length];
                // Push out by the kind's own diagonal, plus a gap.
                double off = Math.ceil(half(kind) * 1.42) + 3;
                int x = (int) Math.round(point[0] + ax * off * s);
                int z = (int) Math.round(point[1] + az * off * s);
                // The facing points from the house back toward the road.
                if (add(kind, x, z, facingTo(-ax * s, -az * s))) {
                    sideIndex++;
                    break;
                }
            }
            // a lamp every third site
            if (col % 36 == 22) {
                add(Kind.LAMP, (int) Math.round(point[0] + pz / len * 3),
                        (int) Math.round(point[1] - px / len * 3), 0);
            }
        }
    }

    /// Adds a piece only if it clears every earlier piece, the castle,
    /// the gate and the road.
    private static boolean add(Kind kind, int x, int z, int facing) {
        Piece piece = new Piece(PIECES.size(), kind, x, z, facing, half(kind));
        for (Piece existing : PIECES) {
            // Each new piece is checked only against earlier ones, so placement order decides who
            // gets a contested spot.
            if (piece.overlaps(existing, 2)) {
                return false;
            }
        }
        // Nothing may stand on the castle or around the gate.
        if (inCastle(x, z, piece.half())
                || Math.hypot(x - GATE_X, z - GATE_Z) <= piece.half() + 12) {
            return false;
        }
        // Nor on the road or the ring; a well may be centred on a road column.
        if (onRoad(piece)) {
            return false;
        }
        PIECES.add(piece);
        return true;
    }

    private static boolean onRoad(Piece piece) {
        // A road or ring column blocks a non-lamp piece when it lies within the piece's half in
        // both axes (stand + 1 = half). A lamp is blocked only within 1. A well is excused only
        // the column at its exact centre.
        int stand = piece.kind() == Kind.LAMP ? 0 : piece.half() - 1;
        List<int[]> road = new ArrayList<>(roadColumns());
        road.addAll(ringColumns());
        for (int[] point : road) {
            if (Math.abs(point[0] - piece.x()) <= stand + 1
                    && Math.abs(point[1] - piece.z()) <= stand + 1
                    && !(piece.kind() == Kind.WELL && point[0] == piece.x() && point[1] == piece.z())) {
                return true;
            }
        }
        return false;
    }

    private SettlementPlan() { }

    public static List<Piece> pieces() {
        return PIECES;
    }

    /// True on the hill around the castle, around the gate, or within the
    /// road corridor.
    public static boolean meadow(int x, int z) {
        // The reaches are 135 around the castle centre, 55 around the gate and 22 beside the road.
        // findMeadowChunks bounds its scan with the same numbers.
        if (Math.hypot(x - (SQUARE_X + 40), z - SQUARE_Z) <= 135) {
            return true;
        }
        if (Math.hypot(x - GATE_X, z - GATE_Z) <= MEADOW_BY_GATE) {
            return true;
        }
        for (int i = 0; i + 1 < ROAD.length; i++) {
            if (segmentDistance(x, z, ROAD[i], ROAD[i + 1]) <= MEADOW_BY_ROAD) {
                return true;
            }
        }
        return false;
    }

    /// True near a piece, the road or the castle.
    public static boolean nearBuilt(int x, int z, int margin) {
        for (Piece p : PIECES) {
            if (Math.abs(x - p.x()) <= p.half() + margin
                    && Math.abs(z - p.z()) <= p.half() + margin) {
                return true;
            }
        }
        for (int i = 0; i + 1 < ROAD.length; i++) {
            // The road counts as 2 blocks either side of its centre line.
            if (segmentDistance(x, z, ROAD[i], ROAD[i + 1]) <= 2 + margin) {
                return true;
            }
        }
        // The castle counts as built up to 8 blocks past its walls, plus the margin.
        return inCastle(x, z, 8 + margin);
    }

    /// Every 16x16 chunk that holds some meadow, sampled every three blocks.
    public static List<int[]> meadowChunks() {
        return MeadowChunks.ALL;
    }

    private static final class MeadowChunks {
        /**
         * Kept in a nested class, so the chunk scan runs on the first meadowChunks() call. The
         * list cannot be changed, but its arrays can.
         */
        static final List<int[]> ALL = Collections.unmodifiableList(findMeadowChunks());
    }

    private static List<int[]> findMeadowChunks() {
        // Bounds of the hill, the gate and the road corridor.
        int hillReach = (int) Math.ceil(0.5 * 220.0) + MEADOW_PAST_HILL;
        int minX = Math.min(SQUARE_X + 40 - hillReach, GATE_X - MEADOW_BY_GATE);
        int maxX = Math.max(SQUARE_X + 40 + hillReach, GATE_X + MEADOW_BY_GATE);
        int minZ = Math.min(SQUARE_Z - hillReach, GATE_Z - MEADOW_BY_GATE);
        int maxZ = Math.max(SQUARE_Z + hillReach, GATE_Z + MEADOW_BY_GATE);
        for (int bend[] : ROAD) {
            minX = Math.min(minX, bend[0] - MEADOW_BY_ROAD);
            maxX = Math.max(maxX, bend[0] + MEADOW_BY_ROAD);
            minZ = Math.min(minZ, bend[1] - MEADOW_BY_ROAD);
            maxZ = Math.max(maxZ, bend[1] + MEADOW_BY_ROAD);
        }
        List<int[]> result = new ArrayList<>();
        // floorDiv keeps negative coordinates in the right chunk: -169 falls in chunk -11, not
        // -10.
        for (int cx = Math.floorDiv(minX, 16); cx <= Math.floorDiv(maxX, 16); cx++) {
            for (int cz = Math.floorDiv(minZ, 16); cz <= Math.floorDiv(maxZ, 16); cz++) {
                boolean any = false;
                // Samples offsets 0, 3, ..., 15 on each axis, 36 points in all. A chunk whose
                // meadow lies only between samples is left out.
                for (int i = 0; i < 16 && !any; i += 3) {
                    for (int j = 0; j < 16 && !any; j += 3) {
                        any = meadow(cx * 16 + i, cz * 16 + j);
                    }
                }
                if (any) {
                    result.add(new int[]{cx, cz});
                }
            }
        }
        return result;
    }

    /// Distance to the nearest part of the road.
    public static double roadDistance(int x, int z) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < ROAD.length; i++) {
            best = Math.min(best, segmentDistance(x, z, ROAD[i], ROAD[i + 1]));
        }
        return best;
    }

    private static double segmentDistance(int x, int z, int[] a, int[] b) {
        double apx = b[0] - a[0], apz = b[1] - a[1];
        double len2 = apx * apx + apz * apz;
        // t is the projection onto the segment, clamped to [0, 1]. A zero-length segment measures
        // from a.
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * apx + (z - a[1]) * apz) / len2));
        return Math.hypot(x - (a[0] + t * apx), z - (a[1] + t * apz));
    }

    public static int half(Kind kind) {
        return switch (kind) {
            case COTTAGE -> 6;
            case LONGHOUSE -> 8;
            case TWO_FLOORS -> 6;
            case WELL -> 2;
            case FIELD -> 6;
            case LAMP -> 1;
        };
    }

    /**
     * Facing codes: 0 is +z, 1 is -x, 2 is -z, 3 is +x. Ties go to the z axis.
     */
    static int facingTo(double dx, double dz) {
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx > 0 ? 3 : 1;
        }
        return dz > 0 ? 0 : 2;
    }

    public static boolean inCastle(int x, int z, int margin) {
        // The bounds are strict, so with margin 0 the edge lines x = 118 and 182, z = -168 and
        // -92, lie outside.
        return Math.abs(x - (SQUARE_X + 40)) < CASTLE_HALF_X + margin
                && Math.abs(z - SQUARE_Z) < CASTLE_HALF_Z + margin;
    }

    /// Number of road columns in the town stretch.
    static int townColumns() {
        int total = 0;
        for (int i = 0; i < TOWN_END; i++) {
            total += (int) Math.ceil(Math.hypot(ROAD[i + 1][0] - ROAD[i][0], ROAD[i + 1][1] - ROAD[i][1]));
        }
        // roadColumns emits each segment's start but not its end, so index `total` is the bend
        // ROAD[TOWN_END]; the +1 counts it.
        return total + 1;
    }

    /// The road, one column at a time.
    public static List<int[]> roadColumns() {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i + 1 < ROAD.length; i++) {
            int[] a = ROAD[i], b = ROAD[i + 1];
            // Taking the ceiling of the length keeps each step at most one block. (103, -123) to
            // (98, -116) is 8.6 long and gives 9 columns.
            int steps = (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]));
            for (int s = 0; s < steps; s++) {
                out.add(new int[]{
                        (int) Math.round(a[0] + (b[0] - a[0]) * (double) s / steps),
                        (int) Math.round(a[1] + (b[1] - a[1]) * (double) s / steps)});
            }
        }
        // Segments leave out their end bend, so the last bend is added here. This is ROAD's own
        // array, not a copy.
        out.add(ROAD[ROAD.length - 1]);
        return out;
    }

    /// The ring path around the castle (north, south and east sides), as columns.
    public static List<int[]> ringColumns() {
        List<int[]> out = new ArrayList<>();
        int cx = SQUARE_X + 40, cz = SQUARE_Z;
        // The path runs 4 blocks outside the castle, x 114..186 and z -172..-88. The west side,
        // toward the square, is left open.
        int x0 = cx - CASTLE_HALF_X - 4, x1 = cx + CASTLE_HALF_X + 4;
        int z0 = cz - CASTLE_HALF_Z - 4, z1 = cz + CASTLE_HALF_Z + 4;
        for (int x = x0; x <= x1; x++) {
            out.add(new int[]{x, z0});
            out.add(new int[]{x, z1});
        }
        for (int z = z0 + 1; z < z1; z++) {
            out.add(new int[]{x1, z});
        }
        return out;
    }
}

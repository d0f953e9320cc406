package io.github.branelia.lantea.core.abydos;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntUnaryOperator;

/**
 * The shape of a buried map room: a room hollowed out of a
 * sandstone shell, its walls set with the panels of
 * {@link MapRoomLayout}, and a stepped tunnel leading from its
 * south door up to a doorway in the open.
 *
 * This is pure planning with no Minecraft types in it: where a
 * block is lives here as a {@link Cell} and a {@link Kind}, so the
 * room can be checked without a server.
 */
public final class MapRoomPlan {

    /** The most steps a tunnel may have. */
    public static final int MAX_TUNNEL = 26;

    public static final int COVER = 10;

    /** The middle of the room's floor. */
    public static final Cell CENTRE = new Cell(7, 0, 6);

    /** The extent of the solid shell the room is cut out of. */
    public static final int SHELL_WEST = -3;
    /**
     * With the room at x 0 to 14, z 0 to 12 and y 0 to 7, the shell leaves three solid blocks on
     * every side but the top, where one lies over the ceiling.
     */
    public static final int SHELL_EAST = 17;
    public static final int SHELL_NORTH = -3;
    public static final int SHELL_SOUTH = 15;
    public static final int SHELL_BOTTOM = -3;
    public static final int SHELL_TOP = 8;

    /**
     * LANDING comes to 14: the room's inner floor runs z 0 to 12 and its south wall stands at z
     * 13.
     */
    public static final int FORECOURT = 3;

    /** The z of the tunnel's first row, just outside the south wall. */
    private static final int LANDING = FORECOURT + 11;

    /** The easternmost column of the door opening. */
    private static final int DOOR_EAST = CENTRE.x() + 1;

    /** The height of the door in the south wall and of the tunnel's clear space. */
    private static final int TUNNEL_HEIGHT = 4;

    private MapRoomPlan() {
    }

    /**
     * Which way a block faces. For wall blocks it points into the
     * room.
     */
    public enum Facing {
        NORTH, EAST, SOUTH, WEST
    }

    /** What is set in a cell. */
    public enum Kind {
        AIR,
        /** The shell and the fill under the tunnel. */
        SANDSTONE,
        /** The stripes on the inner walls, the tunnel's sides and roof, and the doorway's jambs. */
        CUT_SANDSTONE,
        SMOOTH_SANDSTONE,
        CHISELED_SANDSTONE,
        /** The tunnel's steps. */
        STAIRS,
        /** The wall torches. */
        TORCH,
        /** One symbol on a wall. {@code slot} and {@code part} say which. */
        PANEL,
        /** One cell of the 5x4 hub panel; {@code part} says which. */
        HUB,
        /** A frieze block; {@code part} picks its pattern. */
        FRIEZE,
        /** The band over the room's door; {@code part} says which piece. */
        LINTEL,
        /** The room's ceiling; {@code part} picks the tile. */
        CEILING
    }

    /** A position relative to the room's north-west inner floor corner. */
    public record Cell(int x, int y, int z) {
    }

    /**
     * One block of the plan. {@code slot} is the panel index and
     * {@code part} which piece a block is; both are {@code -1}
     * where unused.
     */
    public record Block(Kind kind, Facing facing, int slot, int part) {

        static Block of(Kind kind) {
            return new Block(kind, Facing.NORTH, -1, -1);
        }

        static Block of(Kind kind, Facing facing, int part) {
            return new Block(kind, facing, -1, part);
        }
    }

    /**
     * The number of steps the tunnel needs: the first step that
     * reaches above the ground top given for it, or
     * {@link #MAX_TUNNEL} if none does.
     *
     * @param groundTop the ground's top block for a step
     */
    public static int tunnel(IntUnaryOperator groundTop) {
        // A step is enough once it stands above the ground top, so groundTop must answer in the
        // plan's own heights. With the ground at 5 everywhere this returns 6. Ground that never
        // falls low enough gives MAX_TUNNEL, and build then ends the tunnel there all the same.
        for (int step = 1; step <= MAX_TUNNEL; step++) {
            if (step >= groundTop.applyAsInt(step) + 1) {
                return step;
            }
        }
        return MAX_TUNNEL;
    }

    /** The cell at the top of the tunnel, just past its last step. */
    public static Cell doorway(int tunnel) {
        // Rows run from 0 to tunnel inclusive, starting at LANDING, so the doorway is one row past
        // the last: a 6-step tunnel gives y 6, z 21.
        return new Cell(CENTRE.x(), tunnel, LANDING + tunnel + 1);
    }

    /** The cell on the tunnel's centre line at row {@code n}. */
    public static Cell step(int n) {
        // The y is always 0, whatever height the row's floor actually has.
        return new Cell(CENTRE.x(), 0, LANDING + n);
    }

    /**
     * The whole structure, keyed so a later block wins a shared
     * cell the way it wins one in the world.
     *
     * @param tunnel the number of tunnel steps, 1 to {@link #MAX_TUNNEL}; call {@link #tunnel} first
     */
    public static Map<Cell, Block> build(int tunnel) {
        if (tunnel < 1 || tunnel > MAX_TUNNEL) {
            throw new IllegalArgumentException("a tunnel of " + tunnel + " steps");
        }
        // Replacing a value keeps a key where it was first put, so iteration follows first
        // placement, not the last writer.
        Map<Cell, Block> plan = new LinkedHashMap<>();
        // Order matters: each step overwrites cells of the ones before it. The walls go into the
        // shell, the door into the south wall and the tunnel into the shell past it.
        shell(plan);
        walls(plan);
        panels(plan);
        hub(plan);
        door(plan);
        torches(plan);
        tunnel(plan, tunnel);
        return plan;
    }

    /**
     * The solid sandstone shell with a smooth floor layer, the
     * room hollowed out of it and roofed with ceiling tiles.
     */
    private static void shell(Map<Cell, Block> plan) {
        for (int x = SHELL_WEST; x <= SHELL_EAST; x++) {
            for (int z = SHELL_NORTH; z <= SHELL_SOUTH; z++) {
                for (int y = SHELL_BOTTOM; y <= SHELL_TOP; y++) {
                    plan.put(new Cell(x, y, z), Block.of(Kind.SANDSTONE));
                }
                // The smooth floor at y -1 skips the shell's outermost ring, which stays plain
                // sandstone.
                if (x >= SHELL_WEST + 1 && x <= SHELL_EAST - 1
                        && z >= SHELL_NORTH + 1 && z <= SHELL_SOUTH - 1) {
                    plan.put(new Cell(x, -1, z), Block.of(Kind.SMOOTH_SANDSTONE));
                }
            }
        }
        // The hollow is x 0 to 14 and z 0 to 12, with air up to y 6 and the ceiling at y 7.
        for (int x = 0; x < MapRoomLayout.WIDTH; x++) {
            for (int z = 0; z < MapRoomLayout.DEPTH; z++) {
                for (int y = 0; y < MapRoomLayout.HEIGHT; y++) {
                    plan.put(new Cell(x, y, z), Block.of(Kind.AIR));
                }
                plan.put(new Cell(x, MapRoomLayout.HEIGHT, z),
                        Block.of(Kind.CEILING, Facing.NORTH, sky(x, z)));
            }
        }
    }

    /**
     * Which ceiling tile goes over a block: tiles 4 to 12 form a
     * 3x3 picture over the centre, the rest of the ceiling is
     * scattered over tiles 0 to 3.
     */
    private static int sky(int x, int z) {
        // i and j count from the cell north-west of CENTRE, so x 6 to 8 by z 5 to 7 gets tiles 4
        // to 12 in rows of three. floorMod keeps the scatter within 0 to 3.
        int i = x - (CENTRE.x() - 1);
        int j = z - (CENTRE.z() - 1);
        return i >= 0 && i < 3 && j >= 0 && j < 3
                ? 4 + i + 3 * j
                : Math.floorMod(x * 7 + z * 13 + (x * z), 4);
    }

    /**
     * The four inner walls: cut sandstone at heights 1 to 4,
     * smooth sandstone below and above with a frieze band at
     * height 5. The corner columns are cut sandstone all the way.
     */
    private static void walls(Map<Cell, Block> plan) {
        for (int z = -1; z <= MapRoomLayout.DEPTH; z++) {
            // The west and east columns run one past each end to fill the corners at z -1 and 13,
            // so the north and south walls only need the inner x range.
            wallColumn(plan, -1, z, Facing.EAST, z < 0 || z >= MapRoomLayout.DEPTH);
            wallColumn(plan, MapRoomLayout.WIDTH, z, Facing.WEST, z < 0 || z >= MapRoomLayout.DEPTH);
        }
        for (int x = 0; x < MapRoomLayout.WIDTH; x++) {
            wallColumn(plan, x, -1, Facing.SOUTH, false);
            wallColumn(plan, x, MapRoomLayout.DEPTH, Facing.NORTH, false);
        }
    }

    private static void wallColumn(Map<Cell, Block> plan, int x, int z, Facing inward, boolean corner) {
        for (int y = 0; y < MapRoomLayout.HEIGHT; y++) {
            // Heights 0 and 6 are smooth, 1 to 4 cut, and 5 the frieze with pattern 0. Corner
            // columns are cut all the way up.
            Block block = !corner && (y < 1 || y > 4)
                    ? y == 5
                            ? Block.of(Kind.FRIEZE, inward, 0)
                            : Block.of(Kind.SMOOTH_SANDSTONE)
                    : Block.of(Kind.CUT_SANDSTONE);
            plan.put(new Cell(x, y, z), block);
        }
    }

    /**
     * The wall panels in the slots of {@link MapRoomLayout}, each
     * facing into the room with the cell in front of it cleared.
     */
    private static void panels(Map<Cell, Block> plan) {
        for (MapRoomLayout.Slot slot : MapRoomLayout.all()) {
            Facing inward = inward(slot.wall());
            for (MapRoomLayout.Part face : slot.parts()) {
                plan.put(new Cell(face.x(), face.y(), face.z()),
                        new Block(Kind.PANEL, inward, slot.index(), face.part()));
                // The cell in front of the panel is kept clear.
                Cell front = toward(new Cell(face.x(), face.y(), face.z()), inward);
                plan.put(front, Block.of(Kind.AIR));
                // An upper panel's middle part gets a frieze above it at band height.
                if (face.part() == 2 && slot.upper()) {
                    // This frieze goes in the cleared front column, not in the wall itself.
                    plan.put(new Cell(front.x(), 5, front.z()), Block.of(Kind.FRIEZE, inward, 1));
                }
            }
        }
    }

    /**
     * The hub panel in the north wall: five columns by four rows,
     * each with a cleared cell in front, and a frieze above its
     * centre.
     */
    private static void hub(Map<Cell, Block> plan) {
        for (int column = 0; column < MapRoomLayout.HUB_WIDTH; column++) {
            for (int row = 0; row < MapRoomLayout.HUB_HEIGHT; row++) {
                int x = CENTRE.x() - 2 + column;
                // The hub sits at z -2, inside the shell one block behind the north wall line. The
                // wall's cells at z -1 are cleared, so x 5 to 9, y 1 to 4 opens onto it. Parts run
                // 0 to 19, row by row.
                plan.put(new Cell(x, 1 + row, SHELL_NORTH + 1),
                        Block.of(Kind.HUB, Facing.SOUTH, column + MapRoomLayout.HUB_WIDTH * row));
                plan.put(new Cell(x, 1 + row, SHELL_NORTH + 2), Block.of(Kind.AIR));
            }
        }
        // This replaces the wall's pattern-0 frieze at (7, 5, -1) with pattern 2.
        plan.put(new Cell(CENTRE.x(), 5, SHELL_NORTH + 2), Block.of(Kind.FRIEZE, Facing.SOUTH, 2));
    }

    /** The opening in the south wall, and the lintel band over it. */
    private static void door(Map<Cell, Block> plan) {
        // The opening is x 6 to 8 and y 0 to 3, the same columns and heights the tunnel's rows
        // keep clear.
        for (int x = CENTRE.x() - 1; x <= DOOR_EAST; x++) {
            for (int y = 0; y < TUNNEL_HEIGHT; y++) {
                plan.put(new Cell(x, y, 13), Block.of(Kind.AIR));
            }
        }
        // The lintel spans x 5 to 9 at y 4 and replaces the wall's cut sandstone there. x 9 is
        // piece 0 and x 5 is piece 4.
        for (int x = CENTRE.x() - 2; x <= CENTRE.x() + 2; x++) {
            // The lintel's pieces are numbered from east to west.
            plan.put(new Cell(x, TUNNEL_HEIGHT, 13), Block.of(Kind.LINTEL, Facing.NORTH, (CENTRE.x() + 2) - x));
        }
    }

    /** Two torches on each wall, standing out into the room. */
    private static void torches(Map<Cell, Block> plan) {
        // Torches stand in the room's edge cells, at x 0 and 14 and at z 0 and 12, each facing
        // away from its wall.
        for (int z : new int[]{4, 8}) {
            plan.put(new Cell(0, 2, z), Block.of(Kind.TORCH, Facing.EAST, -1));
            plan.put(new Cell(14, 2, z), Block.of(Kind.TORCH, Facing.WEST, -1));
        }
        for (int x : new int[]{4, 10}) {
            plan.put(new Cell(x, 2, 0), Block.of(Kind.TORCH, Facing.SOUTH, -1));
            plan.put(new Cell(x, 2, 12), Block.of(Kind.TORCH, Facing.NORTH, -1));
        }
    }

    /**
     * The tunnel from the door: cut sandstone sides and roof, a
     * floor of stairs rising one block a row, and at its top a
     * doorway with a chiselled head, followed by three cleared
     * rows.
     */
    private static void tunnel(Map<Cell, Block> plan, int tunnel) {
        // Half the height sets the half-width. This gives x 5 to 9, with jambs at 5 and 9 and
        // clear space at 6 to 8 to match the door, so changing TUNNEL_HEIGHT widens the tunnel
        // too.
        int west = CENTRE.x() - TUNNEL_HEIGHT / 2;
        int east = CENTRE.x() + TUNNEL_HEIGHT / 2;
        // Row n is at z 14 + n with its clear space from y n. Row 0 meets the door at floor level,
        // and each later row climbs one block.
        for (int n = 0; n <= tunnel; n++) {
            int z = LANDING + n;
            int floor = n;
            for (int x = west; x <= east; x++) {
                boolean jamb = x == west || x == east;
                // Fill runs from y -1 up to just under the row's floor block. Row 0 needs none,
                // and row 1 needs only y -1.
                for (int y = -1; y < floor - 1; y++) {
                    plan.put(new Cell(x, y, z), Block.of(Kind.SANDSTONE));
                }
                plan.put(new Cell(x, floor - 1, z), jamb
                                ? Block.of(Kind.CUT_SANDSTONE)
                                : n == 0
                                        // The first row is level.
                                        ? Block.of(Kind.SMOOTH_SANDSTONE)
                                        : Block.of(Kind.STAIRS, Facing.SOUTH, -1));
                for (int y = floor; y < floor + TUNNEL_HEIGHT; y++) {
                    plan.put(new Cell(x, y, z), jamb ? Block.of(Kind.CUT_SANDSTONE) : Block.of(Kind.AIR));
                }
                // The roof.
                plan.put(new Cell(x, floor + TUNNEL_HEIGHT, z), Block.of(Kind.CUT_SANDSTONE));
            }
        }
        // The mouth: a smooth sill, cut jambs and a chiselled head,
        // the jambs carried two blocks higher.
        Cell doorway = doorway(tunnel);
        // The sill at top - 1 is level with the last row's stair, and the head at top + 4 is level
        // with that row's roof.
        int top = doorway.y();
        int z = doorway.z();
        for (int x = west; x <= east; x++) {
            boolean jamb = x == west || x == east;
            plan.put(new Cell(x, top - 1, z), Block.of(Kind.SMOOTH_SANDSTONE));
            for (int y = top; y < top + TUNNEL_HEIGHT; y++) {
                plan.put(new Cell(x, y, z), jamb ? Block.of(Kind.CUT_SANDSTONE) : Block.of(Kind.AIR));
            }
            plan.put(new Cell(x, top + TUNNEL_HEIGHT, z), Block.of(Kind.CHISELED_SANDSTONE));
            if (jamb) {
                plan.put(new Cell(x, top + TUNNEL_HEIGHT + 1, z), Block.of(Kind.CUT_SANDSTONE));
                plan.put(new Cell(x, top + TUNNEL_HEIGHT + 2, z), Block.of(Kind.CHISELED_SANDSTONE));
            }
        }
        // Three rows past the mouth are cleared over a smooth floor.
        for (int dz = 1; dz <= 3; dz++) {
            for (int x = west + 1; x <= east - 1; x++) {
                plan.put(new Cell(x, top - 1, z + dz), Block.of(Kind.SMOOTH_SANDSTONE));
                // Past the mouth the space is cleared seven high, from top to top + 6, level with
                // the jambs' chiselled tops.
                for (int y = top; y < top + TUNNEL_HEIGHT + 3; y++) {
                    plan.put(new Cell(x, y, z + dz), Block.of(Kind.AIR));
                }
            }
        }
    }

    /**
     * @return the facing that points from a wall into the room:
     * +x for the west wall, +z for the north wall, and so on
     */
    static Facing inward(MapRoomLayout.Wall wall) {
        return switch (wall) {
            case WEST -> Facing.EAST;
            case EAST -> Facing.WEST;
            case NORTH -> Facing.SOUTH;
            case SOUTH -> Facing.NORTH;
        };
    }

    /**
     * One cell along a facing: NORTH is -z, SOUTH +z, EAST +x and WEST -x.
     */
    private static Cell toward(Cell cell, Facing inward) {
        return switch (inward) {
            case NORTH -> new Cell(cell.x(), cell.y(), cell.z() - 1);
            case EAST -> new Cell(cell.x() + 1, cell.y(), cell.z());
            case SOUTH -> new Cell(cell.x(), cell.y(), cell.z() + 1);
            case WEST -> new Cell(cell.x() - 1, cell.y(), cell.z());
        };
    }
}

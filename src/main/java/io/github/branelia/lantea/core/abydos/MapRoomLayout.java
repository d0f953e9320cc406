package io.github.branelia.lantea.core.abydos;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed layout of the Map Room's 20 wall panels around a WIDTH by DEPTH floor.
 */
public final class MapRoomLayout {

    /**
     * This is 2 slots per bay times 10 bays: 3 west, 2 north, 3 east and 2 south. It must match
     * what slots() builds.
     */
    public static final int SLOTS = 20;

    public static final int WIDTH = 15;
    public static final int DEPTH = 13;
    public static final int HEIGHT = 7;

    public static final int PANEL_WIDTH = 3;
    public static final int PANEL_HEIGHT = 2;

    /* The lower row starts at y 1 and the upper one directly above it. */
    static final int LOWER = 1;
    /**
     * Panels are PANEL_HEIGHT tall, so the upper row starts at y 3.
     */
    static final int UPPER = LOWER + PANEL_HEIGHT;

    public static final int HUB_WEST = 5;
    public static final int HUB_WIDTH = 5;
    public static final int HUB_HEIGHT = 4;

    public static final int DOOR_WEST = 6;
    public static final int DOOR_WIDTH = 3;
    public static final int DOOR_HEIGHT = 4;

    public static final double GLYPH_STEP = 0.38333333333333336;
    public static final double GLYPH_FIRST = 0.4916666666666666;
    public static final double GLYPH_MIDDLE = 1.24;
    public static final double GLYPH_SIZE = 0.34;

    public static final double HUB_GLYPH_STEP = 0.64;
    public static final double HUB_GLYPH_FIRST = 0.8500000000000001;
    public static final double HUB_GLYPH_MIDDLE = 0.82;
    public static final double HUB_GLYPH_SIZE = 0.31;

    /* Starting offsets of the panel bays along the side walls and the end
       walls; each bay holds a lower and an upper slot. */
    private static final int[] SIDE_BAYS = {1, 5, 9};
    private static final int[] END_BAYS = {1, 11};

    /* Built once; the layout never changes. */
    private static final List<Slot> ALL = slots();

    private MapRoomLayout() {
    }

    public enum Wall {WEST, NORTH, EAST, SOUTH}

    /**
     * from is the offset along the wall where the bay starts. An upper slot sits directly above
     * the lower slot of the same bay.
     */
    public record Slot(int index, Wall wall, int from, boolean upper) {

        public int bottom() {
            return upper ? UPPER : LOWER;
        }

        /* The blocks of this panel, bottom row first; part is the block's
           index within the panel. */
        public List<Part> parts() {
            List<Part> parts = new ArrayList<>(PANEL_WIDTH * PANEL_HEIGHT);

            for (int d = 0; d < PANEL_HEIGHT; d++)
                for (int w = 0; w < PANEL_WIDTH; w++) {
                    int y = bottom() + d;
                    // Part index runs 0–2 along the bottom row and 3–5 along the top row.
                    int i = w + PANEL_WIDTH * d;

                    parts.add(switch (wall) {
                        // Panels sit one block outside the floor: at x -2 and WIDTH + 1 (16), and
                        // at z -2 and DEPTH + 1 (14). On the west and south walls the coordinate
                        // runs backwards. For example, west from 1 puts w 0 at z 3 and w 2 at z 1.
                        case WEST -> new Part(-2, y, from + PANEL_WIDTH - 1 - w, i);
                        case NORTH -> new Part(from + w, y, -2, i);
                        case EAST -> new Part(WIDTH + 1, y, from + w, i);
                        case SOUTH -> new Part(from + PANEL_WIDTH - 1 - w, y, DEPTH + 1, i);
                    });
                }

            return parts;
        }
    }

    /* One block of one panel. */
    public record Part(int x, int y, int z, int part) {
    }

    public static List<Slot> all() {
        return ALL;
    }

    public static Slot slot(int index) {
        if (index < 0 || index >= SLOTS)
            throw new IllegalArgumentException("the Map Room has panels 0 to " + (SLOTS - 1) + ", not " + index);

        return ALL.get(index);
    }

    /**
     * Indices run as follows: west bays 9, 5, 1 give 0–5; north 1, 11 give 6–9; east 1, 5, 9 give
     * 10–15; south 11, 1 give 16–19. Reordering these loops renumbers every slot.
     */
    private static List<Slot> slots() {
        List<Slot> slots = new ArrayList<>(SLOTS);

        /* West wall in reverse bay order, then north, east, and south in
           reverse bay order. */
        for (int i = SIDE_BAYS.length - 1; i >= 0; i--) add(slots, Wall.WEST, SIDE_BAYS[i]);
        for (int from : END_BAYS) add(slots, Wall.NORTH, from);
        for (int from : SIDE_BAYS) add(slots, Wall.EAST, from);
        for (int i = END_BAYS.length - 1; i >= 0; i--) add(slots, Wall.SOUTH, END_BAYS[i]);

        // The copy is unmodifiable, so callers of all() cannot change the shared layout.
        return List.copyOf(slots);
    }

    /**
     * The lower slot always comes first, so even indices are lower panels and odd indices are
     * upper panels.
     */
    private static void add(List<Slot> slots, Wall wall, int from) {
        slots.add(new Slot(slots.size(), wall, from, false));
        slots.add(new Slot(slots.size(), wall, from, true));
    }
}

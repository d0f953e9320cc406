/*
 * Splits a gate frame model, given as quads tagged BODY, LATCH or TRACK, into the ordered build
 * pieces of every structure cell. cut groups the quads into welded islands. It takes the largest
 * body and track islands as the shell and the track, and treats the rest as housings and symbol
 * strokes. It then divides the shell into radial bands and gives each cell an angular window
 * around the axis, with seams moved off corners and, for the track, off symbols. cellPieces wedges
 * the bands and track to that window and records for each piece its step, the piece it rests on
 * and, for some, a unit and a piece it replaces. Every method is static and keeps no state between
 * calls.
 */
package io.github.branelia.lantea.core.structure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cuts the gate frame model into the pieces each structure cell builds.
 */
public final class GateFrameCut {

    /** Vertex width in ints. */
    public static final int STRIDE = 8;

    /**
     * Each input quad carries one group: BODY quads feed the shell and housings, LATCH quads the
     * housings, and TRACK quads the track and symbol strokes.
     */
    public enum Group { BODY, LATCH, TRACK }

    /**
     * One face of the model and the index of the quad it came from, or
     * {@code -1} for a face made here.
     */
    public record Face(int[] data, int source, float nx, float ny, float nz) {}

    /**
     * One buildable piece of a cell.
     *
     * <p>{@code support} is the index of the piece this one rests on, or
     * {@code -1} for a piece that starts the cell.
     */
    public record Piece(List<Face> faces, float[] edges, int step, int support, int at, boolean raw, int replaces) {

        /** The edges are kept as six numbers each. */
        public int edgeCount() {
            // Each edge comes from edges() as its start x, y, z followed by its end x, y, z.
            return edges.length / 6;
        }
    }

    /** Angle between face normals above which a shared edge is drawn. */
    private static final double SHARP = Math.toRadians(35.0);

    /** Snap grid for corner keys. */
    private static final float GRID = 4096.0F;

    /** How far a corner may sit off a cut plane and still count as on it. */
    private static final float ON_PLANE = 0.0002F;

    /** Distance under which two points or angles are taken as the same. */
    private static final float JOIN = 0.001F;

    /** The gate's own axis in model units, the origin of every angle here. */
    private static final float CX = 0.5F;
    /**
     * Angles are atan2(x - CX, y - CY) in degrees, so 0 points along +y from the axis and 90 along
     * +x; the point (1.5, 3.5) sits at 90 degrees.
     */
    private static final float CY = 3.5F;

    /** Radii at which the Milky Way body shell is split into bands. */
    private static final float[] MILKY_WAY_SPLITS = {3.026F};

    /** Radii at which the Pegasus body shell is split into bands. */
    private static final float[] PEGASUS_SPLITS = {2.639F, 3.035F, 3.28F};

    /** Tolerance for a corner lying on a split. */
    private static final float ON_SPLIT = 0.001F;

    /** Number of symbol places around the ring. */
    private static final int SYMBOLS = 39;

    /** How many arcs a ring cell's band is cut into. */
    private static final int CORE_ARCS = 3;

    /** How many arcs a base cell's outer bands are cut into. */
    private static final int KEEP_WITH_MIDDLE = 2;

    /** Margin kept between a seam and a symbol, in degrees. */
    private static final float SYMBOL_CLEAR = 0.1F;

    /** How far a seam must stay from any corner, in degrees. */
    private static final float CLEAR = 0.02F;

    /**
     * Holds only static methods and is never instantiated.
     */
    private GateFrameCut() {
    }

    /** Cuts every cell of the platform, keyed by where it sits. */
    public static Map<StargateStructureOffset, List<Piece>> cut(GateKind kind, List<int[]> quads, List<Group> groups) {
        // Quads are bucketed by group ordinal while sourceBy keeps each quad's index in the input,
        // which faces() stores as the Face source; groups needs an entry for every quad, matched
        // by position.
        List<List<int[]>> quadsBy = new ArrayList<>();
        List<List<Integer>> sourceBy = new ArrayList<>();
        for (int i = 0; i < Group.values().length; i++) {
            quadsBy.add(new ArrayList<>());
            sourceBy.add(new ArrayList<>());
        }
        for (int i = 0; i < quads.size(); i++) {
            int g = groups.get(i).ordinal();
            quadsBy.get(g).add(quads.get(i));
            sourceBy.get(g).add(i);
        }

        // the largest body island is the shell; the others join the latches
        // as housings
        List<Face> body = new ArrayList<>();
        List<List<Face>> plates = new ArrayList<>();
        // casings ends as the index of the largest body island, ties keeping the earlier one; with
        // no body quads the list is empty, both loops do nothing and body stays empty.
        List<List<Face>> fragments = islands(faces(quadsBy.get(Group.BODY.ordinal()), sourceBy.get(Group.BODY.ordinal())));
        int casings = 0;
        for (int i = 1; i < fragments.size(); i++) {
            if (fragments.get(i).size() > fragments.get(casings).size()) {
                casings = i;
            }
        }
        for (int i = 0; i < fragments.size(); i++) {
            if (i == casings) {
                body = fragments.get(i);
            } else {
                plates.add(fragments.get(i));
            }
        }
        // Every latch island is a housing too, alongside the smaller body islands.
        plates.addAll(islands(faces(quadsBy.get(Group.LATCH.ordinal()), sourceBy.get(Group.LATCH.ordinal()))));
        // the largest track island is the track itself; the others are
        // symbol strokes
        List<Face> track = new ArrayList<>();
        List<List<Face>> strokes = new ArrayList<>();
        List<List<Face>> inlays = islands(faces(quadsBy.get(Group.TRACK.ordinal()), sourceBy.get(Group.TRACK.ordinal())));
        // dial starts at -1 so the first island is taken before any size comparison; with no track
        // quads both track and strokes stay empty.
        int dial = -1;
        for (int i = 0; i < inlays.size(); i++) {
            if (dial < 0 || inlays.get(i).size() > inlays.get(dial).size()) {
                dial = i;
            }
        }
        for (int i = 0; i < inlays.size(); i++) {
            if (i == dial) {
                track = inlays.get(i);
            } else {
                strokes.add(inlays.get(i));
            }
        }

        // PEGASUS has three splits and so four bands, the other kinds one split and two bands;
        // cellPieces indexes bands 0 to 3 or 0 to 1 to match.
        List<List<Face>> bands = bands(body, kind == GateKind.PEGASUS ? PEGASUS_SPLITS : MILKY_WAY_SPLITS);
        List<List<Face>> symbols = symbols(strokes);

        // every seam is kept clear of the corners of the body and the track
        float[] corners = cornerAngles(body, track);

        // Cell layout comes from MilkyWayStargatePattern.parts() for every kind. A cell's home is
        // the angle of its centre: a cell at across 0, up 0 has centre (0.5, 0.5), three units
        // below the axis, so atan2(0, -3) gives 180 degrees.
        Map<StargateStructureOffset, StargateStructurePart> parts = MilkyWayStargatePattern.parts();
        List<StargateStructureOffset> cells = new ArrayList<>(parts.keySet());
        Map<StargateStructureOffset, Float> home = new HashMap<>();
        for (StargateStructureOffset cell : cells) {
            float a = angle(cell.across() + 0.5F, cell.up() + 0.5F);
            // A chevron home is snapped to the nearest multiple of forty: 83 becomes 80, and 355
            // rounds to 360, which the modulo turns into 0.
            if (parts.get(cell) == StargateStructurePart.CHEVRON) {
                // chevrons sit on multiples of forty degrees
                a = Math.round(a / 40.0F) * 40.0F % 360.0F;
            }
            home.put(cell, a);
        }

        // each housing goes to the nearest chevron cell
        Map<StargateStructureOffset, List<List<Face>>> housingBy = new HashMap<>();
        float reach = 0.0F;
        // Each housing goes to the chevron whose home is nearest its mean angle the short way
        // round; with no chevron cells it is dropped. reach collects the widest angular distance
        // of any housing corner from its chevron's home, across all chevrons.
        for (List<Face> house : plates) {
            StargateStructureOffset cell = null;
            float near = Float.MAX_VALUE;
            float a = angle(house);
            for (StargateStructureOffset candidate : cells) {
                if (parts.get(candidate) != StargateStructurePart.CHEVRON) {
                    continue;
                }
                float d = Math.abs(turn(a - home.get(candidate)));
                if (d < near) {
                    near = d;
                    cell = candidate;
                }
            }
            if (cell == null) {
                continue;
            }
            housingBy.computeIfAbsent(cell, k -> new ArrayList<>()).add(house);
            for (Face f : house) {
                for (int c = 0; c < corners(f); c++) {
                    float ang = angle(x(f.data, c), y(f.data, c));
                    reach = Math.max(reach, Math.abs(turn(ang - home.get(cell))));
                }
            }
        }
        // The half degree of margin widens every chevron sector past its farthest housing corner.
        reach += 0.5F;

        // each border is shared by two neighbouring cells, so the sectors
        // tile the ring
        cells.sort(Comparator.comparingDouble(home::get));
        Map<StargateStructureOffset, float[]> windowBy = new HashMap<>();
        for (int i = 0; i < cells.size(); i++) {
            StargateStructureOffset a = cells.get(i);
            StargateStructureOffset b = cells.get((i + 1) % cells.size());
            float here = home.get(a);
            float next = home.get(b) + (i + 1 == cells.size() ? 360.0F : 0.0F);
            boolean chevronHere = parts.get(a) == StargateStructurePart.CHEVRON;
            boolean chevronNext = parts.get(b) == StargateStructurePart.CHEVRON;
            // Two like cells split the gap evenly, while a chevron keeps reach degrees on its
            // side. Example: a chevron at 80 beside a plain cell at 90, with reach 6.5, puts the
            // seam at 86.5 before it is cleared of corners.
            float platformSeam = chevronHere == chevronNext ? (here + next) / 2.0F
                    : (chevronHere ? here + reach : next - reach);
            platformSeam = clear(platformSeam, corners, 0);
            // the track seam is also moved off any symbol
            float trackSeam = clear(pastSymbols(platformSeam, symbols, 2), corners, 0);
            // For the wrapping pair the seam lies past 360, so the first cell's start is taken
            // back a full turn and its window begins near or below zero: homes 350 and 10 give a
            // seam of 360, stored as 0 for the first cell.
            float wrap = i + 1 == cells.size() ? 360.0F : 0.0F;
            // Window slots 0 and 1 are the platform start and end, 2 and 3 the track start and
            // end; each cell's end is written by its own pair and its start by the pair before.
            windowBy.computeIfAbsent(a, k -> new float[4])[1] = platformSeam;
            windowBy.get(a)[3] = trackSeam;
            windowBy.computeIfAbsent(b, k -> new float[4])[0] = platformSeam - wrap;
            windowBy.get(b)[2] = trackSeam - wrap;
        }

        // LinkedHashMap keeps the result in home-angle order.
        Map<StargateStructureOffset, List<Piece>> result = new LinkedHashMap<>();
        for (StargateStructureOffset cell : cells) {
            float[] window = windowBy.get(cell);
            // If clearing or reach pushes one border past the other, the window shrinks to zero
            // width instead of turning around.
            if (window[1] < window[0]) {
                window[1] = window[0];
            }
            if (window[3] < window[2]) {
                window[3] = window[2];
            }
            result.put(cell, cellPieces(kind, parts.get(cell), window, corners, bands, track, symbols,
                    housingBy.getOrDefault(cell, List.of())));
        }
        return result;
    }

    /**
     * A piece before its faces are ordered and outlined; a plan's position in the plans list is
     * its id, used by support and replaces, and at stays -1 until place or finish sets it.
     */
    private record Plan(List<Face> faces, int step, int support, int at, boolean raw, int replaces) {
    }

    /** The pieces of one cell, in build order. */
    private static List<Piece> cellPieces(GateKind kind, StargateStructurePart part,
                                          float[] window, float[] corners,
                                          List<List<Face>> bands, List<Face> track,
                                          List<List<Face>> symbols,
                                          List<List<Face>> housings) {
        // Ids handed out stay valid: plans are only appended or replaced in place, and the one
        // removal below re-appends the same plan at the same index.
        List<Plan> plans = new ArrayList<>();
        boolean pegasus = kind == GateKind.PEGASUS;
        // The track is cut to the track window without capping its cut ends.
        List<Face> channel = track.isEmpty() ? List.of()
                : wedge(track, window[2], window[3], false);
        // A symbol belongs to this cell when its mean angle lies in the track window; within
        // treats the window as half-open, so a symbol exactly on a shared seam goes to the cell
        // that starts there.
        float[] wave = {window[2], window[3]};
        List<List<Face>> symbol = new ArrayList<>();
        for (List<Face> s : symbols) {
            float a = angle(s);
            if (within(a, wave)) {
                symbol.add(s);
            }
        }
        // Symbols are added lowest first, by the mean height of their corners.
        symbol.sort(Comparator.comparingDouble(GateFrameCut::lowest));
        if (part == StargateStructurePart.CHEVRON) {
            // Chevron cell: band 0 starts the cell at step 0 and each outer band rests on the one
            // inside it. For PEGASUS band 1 is marked raw, band 2 rests on it and band 3 on band
            // 2, serving as both last and locks. Otherwise band 1 rests on band 0, and the track
            // slice with this cell's symbols becomes the locks piece, also on band 0. An empty
            // wedge returns -1, which the next add takes as its support, except that an empty band
            // 1 falls back to band 0.
            int inner = add(plans, wedge(bands.get(0), window[0], window[1]), 0, -1);
            int leaf = -1;
            if (pegasus) {
                leaf = raw(plans, add(plans, wedge(bands.get(1), window[0], window[1]), 0, inner));
            }
            int spans = pegasus ? 2 : 1;
            int housing = add(plans, wedge(bands.get(spans), window[0], window[1]), 0, leaf >= 0 ? leaf : inner);
            int last = housing;
            int locks;
            if (pegasus) {
                last = add(plans, wedge(bands.get(3), window[0], window[1]), 0, housing);
                locks = last;
            } else {
                List<Face> latch = new ArrayList<>(channel);
                symbol.forEach(latch::addAll);
                locks = add(plans, latch, 0, inner);
            }
            // housings sort by depth and radius
            List<Face> steps = new ArrayList<>();
            List<Face> caps = new ArrayList<>();
            List<Face> jaws = new ArrayList<>();
            List<Face> ribs = new ArrayList<>();
            for (List<Face> house : housings) {
                // Each housing is sorted once, in this order: spanning z from below 0.25 to above
                // 0.75 makes it a rib; otherwise, except for PEGASUS, a smallest radius of 3.25 or
                // more makes it a cap; otherwise a smallest z above 0.5 makes it a step and
                // anything else a jaw.
                float[] span = zRange(house);
                if (span[0] < 0.25F && span[1] > 0.75F) {
                    ribs.addAll(house);
                    continue;
                }
                if (!pegasus && minRadius(house) >= 3.25F) {
                    caps.addAll(house);
                    continue;
                }
                if (span[0] > 0.5F) {
                    steps.addAll(house);
                } else {
                    jaws.addAll(house);
                }
            }
            // Steps and caps rest on the outermost band piece, jaws on the locks piece and ribs on
            // the jaws; jaws and ribs fall back to last when the piece they would rest on is
            // empty.
            add(plans, steps, 1, last);
            add(plans, caps, 1, last);
            int front = add(plans, jaws, 1, locks < 0 ? last : locks);
            add(plans, ribs, 1, front < 0 ? last : front);
            if (pegasus) {
                // The finished copy of band 1 lands at step 1, one below GateFrameSteps.units of
                // step 1's needs; an empty band 1 leaves leaf at -1, which finish skips.
                finish(plans, new int[]{leaf}, 1, GateFrameSteps.units(GateFrameSteps.steps(kind, part).get(1)) - 1);
            }
        } else {
            // Other cells cut each band into arcs instead of one wedge: three for band 0 and, for
            // PEGASUS, three for band 1 too, which rest on the band 0 arcs and are marked raw.
            boolean actives = part == StargateStructurePart.BASE;
            int[] casings = arcs(plans, bands.get(0), window, corners, CORE_ARCS, 0, null);
            int[] leaves = null;
            if (pegasus) {
                leaves = arcs(plans, bands.get(1), window, corners, CORE_ARCS, 0, casings);
                for (int i = 0; i < leaves.length; i++) {
                    leaves[i] = raw(plans, leaves[i]);
                }
            }
            // The next band out goes to step 1 in two arcs for a BASE cell and three otherwise,
            // resting on the raw arcs or on band 0's.
            int[] caps = arcs(plans, bands.get(pegasus ? 2 : 1), window, corners,
                    actives ? KEEP_WITH_MIDDLE : CORE_ARCS, 1, pegasus ? leaves : casings);
            // last is the final step: 2 for a BASE cell, 1 otherwise.
            int last = actives ? 2 : 1;
            if (pegasus) {
                // Band 3 arcs rest on the band 2 arcs at the final step; settle lists that step's
                // needs from GateFrameSteps and built is GateFrameSteps.units of them.
                int[] lips = arcs(plans, bands.get(3), window, corners, actives ? KEEP_WITH_MIDDLE : CORE_ARCS, last, caps);
                List<GateFrameSteps.Need> settle = GateFrameSteps.steps(kind, part).get(last);
                int built = GateFrameSteps.units(settle);
                // Outside BASE cells the band 2 arcs take units from 0 up to the first need's
                // count and the band 3 arcs the units after, at least one unit wide; the raw band
                // 1 arcs are then finished at unit built - 1.
                if (!actives) {
                    int rest = settle.get(0).count();
                    place(plans, caps, 0, rest);
                    place(plans, lips, rest, Math.max(1, built - rest - 1));
                }
                finish(plans, leaves, last, built - 1);
            } else {
                // housing is the highest band 0 arc id, which is the last of them added, or -1
                // when every arc is empty.
                int housing = -1;
                for (int i : casings) {
                    housing = Math.max(housing, i);
                }
                // a base cell with no symbols moves its last outer arc to
                // the final step
                if (actives && symbol.isEmpty() && plans.size() >= 2
                        && plans.get(plans.size() - 1).step == 1
                        && plans.get(plans.size() - 2).step == 1) {
                    // Removing and re-adding the last plan keeps its id while moving it to the
                    // final step with no unit.
                    Plan top = plans.remove(plans.size() - 1);
                    plans.add(new Plan(top.faces, last, top.support, -1, false, -1));
                }
                // The track slice comes at step 1 when symbols follow it and at the final step
                // otherwise, resting on the last band 0 arc; each glyph then rests on it, or on
                // that arc when the track slice is empty.
                int latch = add(plans, channel, symbol.isEmpty() ? last : 1, housing);
                for (List<Face> glyph : symbol) {
                    add(plans, glyph, last, latch < 0 ? housing : latch);
                }
            }
        }
        // Each plan becomes a Piece with its faces in fill order and an outline built from those
        // ordered faces; the lists are copied to unmodifiable ones.
        List<Piece> out = new ArrayList<>(plans.size());
        for (Plan plan : plans) {
            List<Face> order = fillOrder(plan.faces);
            out.add(new Piece(List.copyOf(order), edges(order), plan.step, plan.support, plan.at, plan.raw,
                    plan.replaces));
        }
        return List.copyOf(out);
    }

    /** Spreads the built arcs across {@code count} units starting at {@code from}. */
    private static void place(List<Plan> plans, int[] arcs, int from, int count) {
        // Empty arcs (-1) are skipped and ids sorted ascending, the order arcs added them; the
        // i-th gets unit from plus GateFrameProgress.unitOf(i, arc count, count).
        int[] ids = Arrays.stream(arcs).filter(id -> id >= 0).sorted().toArray();
        for (int i = 0; i < ids.length; i++) {
            Plan p = plans.get(ids[i]);
            plans.set(ids[i], new Plan(p.faces, p.step, p.support,
                    from + GateFrameProgress.unitOf(i, ids.length, count), p.raw, p.replaces));
        }
    }

    /**
     * Marks a plan raw and clears its replaces, passing -1 through untouched; returning the id
     * lets callers wrap add directly.
     */
    private static int raw(List<Plan> plans, int id) {
        if (id >= 0) {
            Plan p = plans.get(id);
            plans.set(id, new Plan(p.faces, p.step, p.support, p.at, true, -1));
        }
        return id;
    }

    /** Appends a finished copy of each given piece that replaces it at the given step and unit. */
    private static void finish(List<Plan> plans, int[] arcs, int step, int at) {
        // Copies are appended, so earlier ids do not shift; each copy rests on and replaces its
        // original, and ids of -1 are skipped.
        for (int id : Arrays.stream(arcs).filter(i -> i >= 0).sorted().toArray()) {
            plans.add(new Plan(plans.get(id).faces, step, id, at, false, id));
        }
    }

    /**
     * An empty face list adds nothing and returns -1, so every plan holds at least one face;
     * callers use -1 to fall back to another support.
     */
    private static int add(List<Plan> plans, List<Face> faces, int step, int support) {
        if (faces.isEmpty()) {
            return -1;
        }
        plans.add(new Plan(faces, step, support, -1, false, -1));
        return plans.size() - 1;
    }

    /** Cuts a band's sector into arcs and adds them lowest first. */
    private static int[] arcs(List<Plan> plans, List<Face> band, float[] window, float[] corners,
                              int count, int step, int[] carried) {
        // Boundaries sit at equal shares of the window; the inner ones are cleared off corners
        // while the two ends stay at the window edges, so neighbouring cells meet exactly.
        // Example: window 80 to 120 with three arcs gives 80, about 93.33, about 106.67 and 120
        // before clearing.
        List<List<Face>> cut = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            float a = i == 0 ? window[0] : clear(window[0] + (window[1] - window[0]) * i / count, corners, 0);
            float b = i + 1 == count ? window[1]
                    : clear(window[0] + (window[1] - window[0]) * (i + 1) / count, corners, 0);
            cut.add(wedge(band, a, b));
        }
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Arcs are added lowest first by mean height, empty ones last.
        Arrays.sort(order, Comparator.comparingDouble(i -> cut.get(i).isEmpty()
                ? Double.MAX_VALUE : lowest(cut.get(i))));
        int[] placed = new int[count];
        Arrays.fill(placed, -1);
        for (int i : order) {
            // Each arc rests on the carried arc at the same share of the window: for two arcs over
            // three carried, arc 0 takes (0.5 / 2) * 3 = 0.75, index 0, and arc 1 takes 2.25,
            // index 2. A carried -1 passes on as no support.
            int rests = carried == null ? -1
                    : carried[Math.min(carried.length - 1, (int) ((i + 0.5F) / count * carried.length))];
            placed[i] = add(plans, cut.get(i), step, rests);
        }
        // placed is indexed by position around the window, not by build order, and holds -1 for an
        // empty arc.
        return placed;
    }

    /** The sorted angles of every corner of the body and the track. */
    private static float[] cornerAngles(List<Face> body, List<Face> track) {
        // Four slots are read from every face, so a triangle's repeated corner adds a duplicate
        // angle; the sort lets clear binary search them.
        float[] a = new float[(body.size() + track.size()) * 4];
        int n = 0;
        for (List<Face> group : List.of(body, track)) {
            for (Face f : group) {
                for (int c = 0; c < 4; c++) {
                    a[n++] = angle(x(f.data, c), y(f.data, c));
                }
            }
        }
        java.util.Arrays.sort(a, 0, n);
        return java.util.Arrays.copyOf(a, n);
    }

    /**
     * The nearest angle to {@code start} that keeps clear of every corner.
     *
     * <p>With a nonzero {@code dir} it first searches only that way, then
     * both ways.
     */
    private static float clear(float start, float[] corners, int dir) {
        // Candidates step 0.02 degrees at a time. With dir 0 each round tries start + i * 0.02 and
        // start - i * 0.02, reaching 8 degrees either way; with a dir the first 201 rounds go only
        // that way, up to 4 degrees, then both ways up to 4 degrees. If nothing passes, start is
        // returned.
        for (int i = 0; i <= 400; i++) {
            int steps = dir != 0 && i > 200 ? i - 200 : i;
            float[] tries = dir != 0 && i <= 200 ? new float[]{start + dir * i * 0.02F}
                    : new float[]{start + steps * 0.02F, start - steps * 0.02F};
            for (float angle : tries) {
                // The candidate is folded into 0 to 360 only for the search; the unfolded angle is
                // returned so callers keep their own range, such as a seam just past 360.
                float a = ((angle % 360.0F) + 360.0F) % 360.0F;
                int found = java.util.Arrays.binarySearch(corners, a);
                int at = found >= 0 ? found : -found - 1;
                // A candidate passes when it is not exactly a corner, its neighbours in the sorted
                // list are at least CLEAR away, and the first and last corners are CLEAR away
                // across the 0/360 wrap; with no corners the first candidate passes.
                boolean ok = found < 0
                        && (at >= corners.length || corners[at] - a >= CLEAR)
                        && (at == 0 || a - corners[at - 1] >= CLEAR)
                        && (corners.length == 0
                        || corners[0] + 360.0F - a >= CLEAR
                        && a + 360.0F - corners[corners.length - 1] >= CLEAR);
                if (ok) {
                    return angle;
                }
            }
        }
        return start;
    }

    /**
     * The shell, divided into bands at the given radii.
     *
     * <p>The open rims left at each split are then joined up by new faces on
     * both sides of the split.
     */
    private static List<List<Face>> bands(List<Face> body, float[] split) {
        // Band b collects faces between split b - 1 and split b, with split.length + 1 bands from
        // the axis outward.
        List<List<Face>> bands = new ArrayList<>();
        for (int b = 0; b <= split.length; b++) {
            bands.add(new ArrayList<>());
        }
        for (Face f : body) {
            // lo and hi are the nearest and farthest radius of the face's distinct corners.
            float lo = Float.MAX_VALUE;
            float hi = -Float.MAX_VALUE;
            for (int c = 0; c < corners(f); c++) {
                float r = radius(x(f.data, c), y(f.data, c));
                lo = Math.min(lo, r);
                hi = Math.max(hi, r);
            }
            int b = 0;
            // A face moves past each split it reaches: beyond it by more than JOIN, or lying on it
            // and facing the axis. With a split at 3.026, a face from 2.9 to 3.1 moves out while
            // one from 2.9 to 3.02 stays inside.
            while (b < split.length) {
                // a face past the split, or on it and facing inward, belongs further out
                boolean past = hi > split[b] + JOIN
                        || (hi > split[b] - JOIN && lo > split[b] - JOIN && outward(f) < 0.0F);
                if (!past) {
                    break;
                }
                b++;
            }
            bands.get(b).add(f);
        }
        for (int s = 0; s < split.length; s++) {
            // Each split leaves open rims on both neighbouring bands; rings are found on the inner
            // band, sorted by the z of their first point, then taken in pairs, 0 with 1 and 2 with
            // 3, with an odd last ring left alone.
            List<List<float[]>> rings = rings(bands.get(s), split[s]);
            rings.sort(Comparator.comparingDouble(ring -> ring.get(0)[2]));
            for (int r = 0; r + 1 < rings.size(); r += 2) {
                // The same strip is filled twice: facing outward as part of the inner band and
                // facing inward as part of the outer one.
                zip(bands.get(s), rings.get(r), rings.get(r + 1), split[s], 1.0F);
                zip(bands.get(s + 1), rings.get(r), rings.get(r + 1), split[s], -1.0F);
            }
        }
        return bands;
    }

    /** How far a face's normal points away from the axis. */
    private static float outward(Face f) {
        // The corner offsets from the axis sum to a vector pointing out from the axis; its dot
        // product with the normal's x and y is positive for an outward face and negative for one
        // facing the axis.
        float[] n = normal(f);
        float x = 0.0F;
        float y = 0.0F;
        for (int c = 0; c < corners(f); c++) {
            x += x(f.data, c) - CX;
            y += y(f.data, c) - CY;
        }
        return n[0] * x + n[1] * y;
    }

    /** The open loops where a band meets a split, each sorted by angle. */
    private static List<List<float[]>> rings(List<Face> band, float split) {
        // uses counts how many faces share each welded edge; an edge used once is an open rim
        // edge, and seen keeps its endpoints.
        Map<EdgeKey, Integer> uses = new HashMap<>();
        Map<EdgeKey, float[]> seen = new HashMap<>();
        for (Face f : band) {
            int n = corners(f);
            for (int c = 0; c < n; c++) {
                int d = (c + 1) % n;
                long ka = key(f.data, c);
                long kb = key(f.data, d);
                if (ka == kb) {
                    continue;
                }
                EdgeKey key = EdgeKey.of(ka, kb);
                uses.merge(key, 1, Integer::sum);
                seen.put(key, new float[]{x(f.data, c), y(f.data, c), z(f.data, c),
                        x(f.data, d), y(f.data, d), z(f.data, d)});
            }
        }
        // open edges lying on the split, by each of their ends
        Map<Long, List<float[]>> ends = new HashMap<>();
        for (Map.Entry<EdgeKey, Integer> e : uses.entrySet()) {
            float[] ep = seen.get(e.getKey());
            if (e.getValue() != 1) {
                continue;
            }
            // Only open edges with both ends within 0.004 of the split radius count as part of a
            // rim.
            if (Math.abs(radius(ep[0], ep[1]) - split) > 0.004F
                    || Math.abs(radius(ep[3], ep[4]) - split) > 0.004F) {
                continue;
            }
            ends.computeIfAbsent(key(ep[0], ep[1], ep[2]), k -> new ArrayList<>()).add(ep);
            ends.computeIfAbsent(key(ep[3], ep[4], ep[5]), k -> new ArrayList<>()).add(ep);
        }
        // left marks walked edges by array identity; each edge's array is filed under both its end
        // keys, so one mark covers both.
        Set<float[]> left = new HashSet<>();
        List<List<float[]>> out = new ArrayList<>();
        for (List<float[]> all : ends.values()) {
            for (float[] e : all) {
                if (left.contains(e)) {
                    continue;
                }
                List<float[]> walk = new ArrayList<>();
                left.add(e);
                walk.add(new float[]{e[0], e[1], e[2]});
                float[] at = new float[]{e[3], e[4], e[5]};
                long start = key(e[0], e[1], e[2]);
                // The walk follows unwalked edges end to end until it returns to its starting key
                // or runs out.
                while (key(at[0], at[1], at[2]) != start) {
                    walk.add(at);
                    float[] next = null;
                    for (float[] cand : ends.getOrDefault(key(at[0], at[1], at[2]), List.of())) {
                        if (!left.contains(cand)) {
                            next = cand;
                            break;
                        }
                    }
                    if (next == null) {
                        break;
                    }
                    left.add(next);
                    long here = key(at[0], at[1], at[2]);
                    // An edge may be stored in either direction, so the end that is not the
                    // current point is taken.
                    at = key(next[0], next[1], next[2]) == here
                            ? new float[]{next[3], next[4], next[5]} : new float[]{next[0], next[1], next[2]};
                }
                // Walks of fewer than three points are dropped; the rest are re-sorted by angle
                // around the axis, which zip relies on.
                if (walk.size() >= 3) {
                    walk.sort(Comparator.comparingDouble(p -> angle(p[0], p[1])));
                    out.add(walk);
                }
            }
        }
        return out;
    }

    /** Fills the strip between two rim loops, walking both around by angle. */
    private static void zip(List<Face> into, List<float[]> rim, List<float[]> bore, float split, float side) {
        // Works like merging two sorted lists: each round compares the angle of the next rim point
        // and the next bore point, a point past the end wrapped by 360, and advances whichever
        // comes first; an exhausted loop reads as Float.MAX_VALUE.
        int n = rim.size();
        int m = bore.size();
        int i = 0;
        int j = 0;
        // Example: rim at 0, 10, 20 and bore at 0, 15 give triangles rim 0-10 with bore 0, rim 10
        // with bore 0-15 and rim 10-20 with bore 15, then a quad from rim 20 to rim 0 and bore 0
        // to bore 15, since both wrap to 360.
        while (i < n || j < m) {
            float[] p = rim.get(i % n);
            float[] q = bore.get(j % m);
            float ar = i < n ? angle(rim.get((i + 1) % n)[0], rim.get((i + 1) % n)[1]) + (i + 1 >= n ? 360 : 0) : Float.MAX_VALUE;
            float ab = j < m ? angle(bore.get((j + 1) % m)[0], bore.get((j + 1) % m)[1]) + (j + 1 >= m ? 360 : 0) : Float.MAX_VALUE;
            // Next points at the same angle, within JOIN, close a quad and advance both loops;
            // otherwise a triangle advances one.
            if (Math.abs(ar - ab) < JOIN) {
                round(into, new float[][]{p, rim.get((i + 1) % n), bore.get((j + 1) % m), q}, split, side);
                i++;
                j++;
            } else {
                if (ar < ab) {
                    round(into, new float[][]{p, rim.get((i + 1) % n), q}, split, side);
                    i++;
                } else {
                    round(into, new float[][]{p, bore.get((j + 1) % m), q}, split, side);
                    j++;
                }
            }
        }
    }

    /**
     * Adds one face on the cylinder at the split, facing out or in by
     * {@code side}, with UVs taken from arc length and depth.
     */
    private static void round(List<Face> into, float[][] given, float split, float side) {
        // The normal points from the axis toward the centre of the given corners, flipped inward
        // when side is -1, and has no z part.
        int n = given.length;
        float cx = 0.0F;
        float cy = 0.0F;
        for (float[] p : given) {
            cx += p[0] - CX;
            cy += p[1] - CY;
        }
        float radius = (float) Math.sqrt(cx * cx + cy * cy);
        float nx = cx / radius * side;
        float ny = cy / radius * side;
        // wind the corners to face this normal whatever order they arrived in
        float[] p = given[0];
        float[] q = given[1];
        float[] r = given[2];
        float[] u = {q[0] - p[0], q[1] - p[1], q[2] - p[2]};
        float[] v = {r[0] - p[0], r[1] - p[1], r[2] - p[2]};
        // dot is (q - p) × (r - p) taken against the normal's x and y; if negative, index (n - i)
        // % n keeps corner 0 and reverses the rest.
        float dot = (u[1] * v[2] - u[2] * v[1]) * nx + (u[2] * v[0] - u[0] * v[2]) * ny;
        float[][] corner = new float[n][];
        for (int i = 0; i < n; i++) {
            corner[i] = dot >= 0.0F ? given[i] : given[(n - i) % n];
        }
        float[] aroundA = new float[n];
        float ulo = Float.MAX_VALUE;
        float vlo = Float.MAX_VALUE;
        float vhi = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            // U is arc length around the split circle and V is depth: at a split of 3 a corner at
            // 90 degrees gets u = 3 × π / 2, about 4.71.
            aroundA[i] = split * (float) Math.toRadians(angle(corner[i][0], corner[i][1]));
            ulo = Math.min(ulo, aroundA[i]);
            vlo = Math.min(vlo, corner[i][2]);
            vhi = Math.max(vhi, corner[i][2]);
        }
        // corners on both sides of the 0/360 wrap are brought together
        for (int i = 0; i < n; i++) {
            // A corner more than half the circumference beyond the smallest is taken back one full
            // circumference.
            if (aroundA[i] - ulo > split * Math.PI) {
                aroundA[i] -= (float) (2.0D * Math.PI * split);
            }
        }
        ulo = Float.MAX_VALUE;
        float uhi = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            ulo = Math.min(ulo, aroundA[i]);
            uhi = Math.max(uhi, aroundA[i]);
        }
        // When the span fits within one unit above the floor of its minimum, that floor is the
        // origin, otherwise the minimum is: a span 4.6 to 4.9 uses 4 and becomes 0.6 to 0.9. The
        // results are clamped to 0 to 1.
        float baseU = uhi - (float) Math.floor(ulo) <= 1.0F ? (float) Math.floor(ulo) : ulo;
        float baseV = vhi - (float) Math.floor(vlo) <= 1.0F ? (float) Math.floor(vlo) : vlo;
        int[] out = new int[32];
        // A triangle fills the fourth slot with its third corner, which corners() then reads as
        // three-cornered.
        for (int k = 0; k < 4; k++) {
            int c = Math.min(k, n - 1);
            put(out, k, corner[c], clamp(aroundA[c] - baseU), clamp(corner[c][2] - baseV), nx, ny);
        }
        into.add(new Face(out, -1, nx, ny, 0.0F));
    }

    /**
     * Moves a seam off every symbol it would cut, repeating until none is hit.
     *
     * <p>{@code dir} of 2 moves it away from the symbol's centre; otherwise a
     * positive or negative {@code dir} picks the way, and zero the shorter move.
     */
    private static float pastSymbols(float start, List<List<Face>> symbols, int dir) {
        float seam = start;
        // Up to eight passes, since moving off one symbol can land the seam on another.
        for (int pass = 0; pass < 8; pass++) {
            boolean moved = false;
            for (List<Face> s : symbols) {
                float p = angle(s);
                // lo and hi are the smallest and largest offset of any corner from the symbol's
                // mean angle, starting at 0 so the mean always lies between them.
                float lo = 0.0F;
                float hi = 0.0F;
                for (Face f : s) {
                    for (int c = 0; c < 4; c++) {
                        float fromC = turn(angle(x(f.data, c), y(f.data, c)) - p);
                        lo = Math.min(lo, fromC);
                        hi = Math.max(hi, fromC);
                    }
                }
                float cut = turn(seam - p);
                // Example: a symbol at 100 with corners from -2 to +3 and a seam at 101 gives cut
                // 1, over 103.1 and under 97.9; dir 2 picks 103.1 since the seam is past the
                // centre.
                if (cut > lo - SYMBOL_CLEAR && cut < hi + SYMBOL_CLEAR) {
                    float over = seam + (hi + SYMBOL_CLEAR - cut);
                    float under = seam - (cut - lo + SYMBOL_CLEAR);
                    if (dir == 2) {
                        seam = cut > 0.0F ? over : under;
                    } else {
                        // With dir 0 the shorter move wins, over on a tie.
                        seam = dir > 0 ? over
                                : dir < 0 ? under
                                : (over - seam <= seam - under ? over : under);
                    }
                    moved = true;
                }
            }
            if (!moved) {
                break;
            }
        }
        return seam;
    }

    /** Groups the strokes into one list per symbol place around the ring. */
    private static List<List<Face>> symbols(List<List<Face>> strokes) {
        if (strokes.isEmpty()) {
            return List.of();
        }
        // pitch is 360 / 39, about 9.23 degrees per place.
        float pitch = 360.0F / SYMBOLS;
        // the grid offset that keeps every stroke centre furthest from a
        // place boundary
        float[] a = new float[strokes.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = angle(strokes.get(i));
        }
        float phase = 0.0F;
        float best = -1.0F;
        // Offsets from 0 up to pitch in 0.05-degree steps are scored by the smallest distance from
        // any stroke's mean angle to a place boundary; the best score wins, the earliest on a tie.
        for (float p = 0.0F; p < pitch; p += 0.05F) {
            float clear = Float.MAX_VALUE;
            for (float s : a) {
                float r = ((s - p) % pitch + pitch) % pitch;
                clear = Math.min(clear, Math.min(r, pitch - r));
            }
            if (clear > best) {
                best = clear;
                phase = p;
            }
        }
        Map<Integer, List<Face>> grouped = new HashMap<>();
        for (int i = 0; i < a.length; i++) {
            // Each stroke joins the place its angle falls in after the offset, wrapped into 0 to
            // 38: with phase 2 a stroke at 5 is place 0 and one at 1 is place 38. The returned
            // symbols follow HashMap order, not angle.
            int id = Math.floorMod((int) Math.floor((a[i] - phase) / pitch), SYMBOLS);
            grouped.computeIfAbsent(id, k -> new ArrayList<>()).addAll(strokes.get(i));
        }
        return new ArrayList<>(grouped.values());
    }

    /**
     * A vertical plane through the axis, since plane() sets d so the axis point gives zero; only x
     * and y matter.
     */
    private record Plane(float nx, float ny, float d) {
        /** Signed distance: negative on the kept side. */
        float side(float u, float v) {
            return nx * u + ny * v - d;
        }
    }

    /** The faces of a body inside an angular window around the axis, with the cuts capped. */
    static List<Face> wedge(List<Face> body, float a0, float a1) {
        return wedge(body, a0, a1, true);
    }

    /**
     * The faces of a body inside an angular window around the axis.
     *
     * <p>{@code closed} caps the openings the window's planes cut.
     */
    static List<Face> wedge(List<Face> body, float a0, float a1, boolean closed) {
        // For a corner at angle θ the first plane gives sin(a0 - θ) times its radius and the
        // second sin(θ - a1), so both are at most zero exactly when θ lies from a0 to a1, provided
        // the window is under 180 degrees wide.
        double r0 = Math.toRadians(a0);
        double r1 = Math.toRadians(a1);
        List<Plane> planes = List.of(
                plane((float) -Math.cos(r0), (float) Math.sin(r0)),
                plane((float) Math.cos(r1), (float) -Math.sin(r1)));
        List<Face> out = new ArrayList<>();
        Map<Integer, List<float[]>> cuts = new HashMap<>();
        for (Face f : body) {
            // near skips faces with no corner within ten degrees of the window before any
            // clipping.
            if (!near(f, a0, a1)) {
                continue;
            }
            List<int[]> poly = new ArrayList<>();
            for (int c = 0; c < corners(f); c++) {
                // Each distinct corner's eight ints are copied so clipping leaves the source face
                // unchanged.
                poly.add(Arrays.copyOfRange(f.data, c * STRIDE, (c + 1) * STRIDE));
            }
            for (Plane p : planes) {
                poly = clip(poly, p);
                if (poly.size() < 3) {
                    break;
                }
            }
            if (poly.size() < 3) {
                continue;
            }
            // fan rebuilds the clipped polygon as quads carrying the source face's index and
            // normal.
            fan(out, poly, f);
            if (closed) {
                // Capping uses the edges the clip left lying on either plane.
                gather(cuts, poly, planes);
            }
        }
        // Nothing survived, or no caps were asked for.
        if (out.isEmpty() || !closed) {
            return out;
        }

        for (Map.Entry<Integer, List<float[]>> cut : cuts.entrySet()) {
            close(out, planes.get(cut.getKey()), cut.getValue());
        }
        return out;
    }

    private static Plane plane(float nx, float ny) {
        return new Plane(nx, ny, nx * CX + ny * CY);
    }

    /** Whether any corner of a face lies within ten degrees of the window. */
    private static boolean near(Face f, float a0, float a1) {
        float mid = (a0 + a1) / 2.0F;
        float reach = (a1 - a0) / 2.0F + 10.0F;
        for (int c = 0; c < corners(f); c++) {
            if (Math.abs(turn(angle(x(f.data, c), y(f.data, c)) - mid)) <= reach) {
                return true;
            }
        }
        return false;
    }

    /** Files every edge of a clipped face that lies on a cut plane under that plane. */
    private static void gather(Map<Integer, List<float[]>> by, List<int[]> poly, List<Plane> planes) {
        for (int i = 0; i < poly.size(); i++) {
            int[] a = poly.get(i);
            int[] b = poly.get((i + 1) % poly.size());
            // Zero-length edges are skipped; an edge is filed under a plane when both ends are
            // within ON_PLANE of it, keyed by plane index 0 or 1.
            if (key(a) == key(b)) {
                continue;
            }
            for (int p = 0; p < planes.size(); p++) {
                Plane pl = planes.get(p);
                if (Math.abs(pl.side(fx(a), fy(a))) < ON_PLANE && Math.abs(pl.side(fx(b), fy(b))) < ON_PLANE) {
                    by.computeIfAbsent(p, k -> new ArrayList<>())
                            .add(new float[]{fx(a), fy(a), fz(a), fx(b), fy(b), fz(b)});
                }
            }
        }
    }

    /**
     * Reads from one vertex array rather than from a corner of a face.
     */
    private static float fx(int[] v) {
        return Float.intBitsToFloat(v[0]);
    }

    private static float fy(int[] v) {
        return Float.intBitsToFloat(v[1]);
    }

    private static float fz(int[] v) {
        return Float.intBitsToFloat(v[2]);
    }

    /**
     * Keeps corners on the kept side, side zero included, and adds a crossing wherever an edge
     * changes side, a one-plane polygon clip.
     */
    private static List<int[]> clip(List<int[]> poly, Plane plane) {
        List<int[]> out = new ArrayList<>(poly.size() + 2);
        for (int i = 0; i < poly.size(); i++) {
            int[] s = poly.get(i);
            int[] e = poly.get((i + 1) % poly.size());
            float ds = plane.side(fx(s), fy(s));
            float de = plane.side(fx(e), fy(e));
            boolean sIn = ds <= 0.0F;
            boolean eIn = de <= 0.0F;
            if (sIn) {
                out.add(s);
            }
            if (sIn != eIn) {
                // interpolate in a fixed order so a shared edge gives the
                // same crossing from both faces
                boolean forward = before(s, e);
                int[] lo = forward ? s : e;
                int[] hi = forward ? e : s;
                float dlo = forward ? ds : de;
                float dhi = forward ? de : ds;
                // dlo / (dlo - dhi) is the fraction along lo to hi where the signed distance
                // reaches zero: distances -1 and 3 give 0.25.
                out.add(between(lo, hi, dlo / (dlo - dhi)));
            }
        }
        return out;
    }

    /** A stable order for any pair of corners, however the caller met it. */
    private static boolean before(int[] p, int[] q) {
        // Compares raw float bits rather than values; any fixed order serves, as it only has to
        // agree between the two faces sharing an edge.
        if (p[0] != q[0]) {
            return p[0] < q[0];
        }
        if (p[1] != q[1]) {
            return p[1] < q[1];
        }
        return p[2] < q[2];
    }

    /** A corner on a crossing: position, UV and colour interpolated, the rest taken from {@code s}. */
    private static int[] between(int[] s, int[] e, float t) {
        // Offsets 6 and 7 are not in the list and come from s unchanged.
        int[] out = s.clone();
        for (int o : new int[]{0, 1, 2, 4, 5}) {
            float a = Float.intBitsToFloat(s[o]);
            float b = Float.intBitsToFloat(e[o]);
            out[o] = Float.floatToRawIntBits(a + (b - a) * t);
        }
        // the colour is interpolated per byte
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (s[3] >>> shift) & 0xFF;
            int b = (e[3] >>> shift) & 0xFF;
            // Example: a byte going from 255 to 0 at t 0.25 rounds 191.25 to 191.
            int blended = Math.round(a + (b - a) * t);
            color |= blended << shift;
        }
        out[3] = color;
        return out;
    }

    private static void fan(List<Face> into, List<int[]> poly, Face source) {
        // Quads fan out from corner 0: a hexagon gives 0-1-2-3 and 0-3-4-5, a pentagon 0-1-2-3 and
        // 0-3-4-4, and a triangle 0-1-2-2, the repeat marking a three-cornered face.
        for (int k = 1; k + 1 < poly.size(); k += 2) {
            int[] last = k + 2 < poly.size() ? poly.get(k + 2) : poly.get(k + 1);
            int[] out = new int[STRIDE * 4];
            System.arraycopy(poly.get(0), 0, out, 0, STRIDE);
            System.arraycopy(poly.get(k), 0, out, STRIDE, STRIDE);
            System.arraycopy(poly.get(k + 1), 0, out, STRIDE * 2, STRIDE);
            System.arraycopy(last, 0, out, STRIDE * 3, STRIDE);
            into.add(new Face(out, source.source, source.nx, source.ny, source.nz));
        }
    }

    /**
     * Caps the openings a cut plane leaves, from the edges gathered on it.
     *
     * <p>The edges are chained into loops, and loops lying inside an already
     * filled larger loop are skipped.
     */
    private static void close(List<Face> into, Plane plane, List<float[]> segments) {
        // The plane normal is made unit length; (ax, ay) lies in the plane across the cut in x and
        // y, and z is the second in-plane axis.
        float length = (float) Math.sqrt(plane.nx * plane.nx + plane.ny * plane.ny);
        float nx = plane.nx / length;
        float ny = plane.ny / length;
        // in-plane axis across the cut; depth is the other axis
        float ax = -ny;
        float ay = nx;
        // ends files each segment index under both end keys so a loop can step from one segment to
        // the next sharing a corner.
        Map<Long, List<Integer>> ends = new HashMap<>();
        for (int i = 0; i < segments.size(); i++) {
            float[] s = segments.get(i);
            ends.computeIfAbsent(key(s[0], s[1], s[2]), k -> new ArrayList<>()).add(i);
            ends.computeIfAbsent(key(s[3], s[4], s[5]), k -> new ArrayList<>()).add(i);
        }
        boolean[] used = new boolean[segments.size()];
        List<List<float[]>> loops = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            if (used[i]) {
                continue;
            }
            List<float[]> loop = new ArrayList<>();
            float[] seed = segments.get(i);
            used[i] = true;
            loop.add(new float[]{seed[0], seed[1], seed[2]});
            float[] at = new float[]{seed[3], seed[4], seed[5]};
            long origin = key(seed[0], seed[1], seed[2]);
            // follow edges sharing a corner key first, then the nearest
            // loose end within reach
            boolean closed = false;
            List<Integer> taken = new ArrayList<>();
            taken.add(i);
            // The step budget is the segment count, so the walk ends even if it never returns.
            for (int step = 0; step < segments.size(); step++) {
                long here = key(at[0], at[1], at[2]);
                if (here == origin) {
                    closed = true;
                    break;
                }
                int joining = -1;
                for (int j : ends.getOrDefault(here, List.of())) {
                    if (!used[j]) {
                        joining = j;
                        break;
                    }
                }
                // With no segment sharing the exact key, the nearest loose end within JOIN is
                // tried, but the loop closes first if the seed's start is at least as near and the
                // loop already has three points.
                if (joining < 0) {
                    joining = nearest(segments, used, at);
                    float toSeed = distance(seed, 0, at);
                    float to = joining < 0 ? Float.MAX_VALUE
                            : Math.min(distance(segments.get(joining), 0, at), distance(segments.get(joining), 3, at));
                    if (toSeed <= JOIN && toSeed <= to && loop.size() >= 3) {
                        closed = true;
                        break;
                    }
                }
                loop.add(at);
                if (joining < 0) {
                    break;
                }
                used[joining] = true;
                taken.add(joining);
                float[] s = segments.get(joining);
                // The segment is entered at whichever end lies nearer the current point and left
                // by the other.
                at = distance(s, 0, at) <= distance(s, 3, at)
                        ? new float[]{s[3], s[4], s[5]}
                        : new float[]{s[0], s[1], s[2]};
            }
            // A loop that did not close frees all its segments, the seed included, so later seeds
            // may use them.
            if (!closed) {
                for (int t : taken) {
                    used[t] = false;
                }
            }
            if (closed && loop.size() >= 3) {
                loops.add(loop);
            }
        }
        // Loops are filled largest first by absolute area, and a loop mostly inside one already
        // filled is skipped, so nested loops get no second cap over the same region.
        loops.sort((p, q) -> Double.compare(Math.abs(area(q, ax, ay)), Math.abs(area(p, ax, ay))));
        List<List<float[]>> placed = new ArrayList<>();
        for (List<float[]> loop : loops) {
            boolean inside = false;
            for (List<float[]> outer : placed) {
                if (contains(outer, loop, ax, ay)) {
                    inside = true;
                    break;
                }
            }
            if (!inside) {
                fill(into, loop, ax, ay, nx, ny);
                placed.add(loop);
            }
        }
    }

    private static int nearest(List<float[]> segments, boolean[] used, float[] at) {
        int pick = -1;
        // best starts at JOIN, so only ends within JOIN qualify; a tie goes to the later segment,
        // and -1 means none.
        float best = JOIN;
        for (int i = 0; i < segments.size(); i++) {
            if (used[i]) {
                continue;
            }
            float d = Math.min(distance(segments.get(i), 0, at), distance(segments.get(i), 3, at));
            if (d <= best) {
                best = d;
                pick = i;
            }
        }
        return pick;
    }

    /**
     * off 0 measures from a segment's start, off 3 from its end.
     */
    private static float distance(float[] s, int off, float[] at) {
        float dx = s[off] - at[0];
        float dy = s[off + 1] - at[1];
        float dz = s[off + 2] - at[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Twice the loop's signed area in the plane's own axes. */
    private static double area(List<float[]> loop, float ax, float ay) {
        // The shoelace sum over the points projected to (u, z), with u along the cut.
        double sum = 0.0D;
        for (int i = 0; i < loop.size(); i++) {
            float[] p = loop.get(i);
            float[] q = loop.get((i + 1) % loop.size());
            double pu = p[0] * ax + p[1] * ay;
            double qu = q[0] * ax + q[1] * ay;
            sum += pu * q[2] - qu * p[2];
        }
        return sum;
    }

    /** Whether more than half of an inner loop's points lie inside an outer loop. */
    private static boolean contains(List<float[]> outer, List<float[]> inner, float ax, float ay) {
        int in = 0;
        for (float[] p : inner) {
            double pu = p[0] * ax + p[1] * ay;
            double pv = p[2];
            boolean hit = false;
            // Even-odd ray test along +u: each outer edge that crosses the point's z level to the
            // point's right flips hit.
            for (int i = 0, j = outer.size() - 1; i < outer.size(); j = i++) {
                double iu = outer.get(i)[0] * ax + outer.get(i)[1] * ay;
                double iv = outer.get(i)[2];
                double ju = outer.get(j)[0] * ax + outer.get(j)[1] * ay;
                double jv = outer.get(j)[2];
                if ((iv > pv) != (jv > pv) && pu < (ju - iu) * (pv - iv) / (jv - iv) + iu) {
                    hit = !hit;
                }
            }
            in += hit ? 1 : 0;
        }
        // More than half, so a loop touching the outer one at a few points is still judged by the
        // rest.
        return in * 2 > inner.size();
    }

    /**
     * Triangulates one loop by ear clipping, dropping collinear corners when
     * no ear is left.
     */
    private static void fill(List<Face> into, List<float[]> loop, float ax, float ay, float nx, float ny) {
        int n = loop.size();
        float[] u = new float[n];
        float[] v = new float[n];
        float ulo = Float.MAX_VALUE;
        float vlo = Float.MAX_VALUE;
        double sum = 0.0D;
        // Corners project to u across the cut and v = z; ulo and vlo become the UV origin.
        for (int i = 0; i < n; i++) {
            float[] p = loop.get(i);
            u[i] = p[0] * ax + p[1] * ay;
            v[i] = p[2];
            ulo = Math.min(ulo, u[i]);
            vlo = Math.min(vlo, v[i]);
        }
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            sum += (double) u[i] * v[j] - (double) u[j] * v[i];
        }
        // walk the loop counter-clockwise
        List<Integer> kept = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // A negative signed area reverses the index order, so the rest of the method can take
            // the loop as counter-clockwise.
            kept.add(sum >= 0.0D ? i : n - 1 - i);
        }
        int steps = 0;
        // The loop is bounded at n * n rounds.
        while (kept.size() > 3 && steps++ < n * n) {
            boolean clipped = false;
            for (int i = 0; i < kept.size(); i++) {
                int a = kept.get((i + kept.size() - 1) % kept.size());
                int b = kept.get(i);
                int c = kept.get((i + 1) % kept.size());
                // An ear must turn left by more than 1e-9 and contain no other kept corner, even
                // on its edges.
                if (cross(u, v, a, b, c) <= 1.0e-9F) {
                    continue;
                }
                boolean empty = true;
                for (int m : kept) {
                    if (m != a && m != b && m != c && inside(u, v, a, b, c, m)) {
                        empty = false;
                        break;
                    }
                }
                if (!empty) {
                    continue;
                }
                // The ear is emitted and its middle corner dropped, then the search restarts from
                // the first corner.
                flat(into, loop.get(a), loop.get(b), loop.get(c), u, v, a, b, c, ulo, vlo, nx, ny);
                kept.remove(i);
                clipped = true;
                break;
            }
            // With no ear, one middle corner lying straight between its neighbours is removed; if
            // there is none, clipping stops.
            if (!clipped) {
                boolean collinear = false;
                for (int i = 0; i < kept.size() && !collinear; i++) {
                    int a = kept.get((i + kept.size() - 1) % kept.size());
                    int b = kept.get(i);
                    int c = kept.get((i + 1) % kept.size());
                    if (Math.abs(cross(u, v, a, b, c)) <= 1.0e-9F && straight(u, v, a, b, c)) {
                        kept.remove(i);
                        collinear = true;
                    }
                }
                if (!collinear) {
                    break;
                }
            }
        }
        // The last three corners make a face only if they still turn left.
        if (kept.size() == 3 && cross(u, v, kept.get(0), kept.get(1), kept.get(2)) > 1.0e-9F) {
            flat(into, loop.get(kept.get(0)), loop.get(kept.get(1)), loop.get(kept.get(2)),
                    u, v, kept.get(0), kept.get(1), kept.get(2), ulo, vlo, nx, ny);
        }
    }

    /** Whether the middle corner projects between the other two. */
    private static boolean straight(float[] u, float[] v, int a, int b, int c) {
        // t / length is where b projects onto a to c, so t from 0 to length means b lies between a
        // and c.
        float length = (u[c] - u[a]) * (u[c] - u[a]) + (v[c] - v[a]) * (v[c] - v[a]);
        float t = (u[b] - u[a]) * (u[c] - u[a]) + (v[b] - v[a]) * (v[c] - v[a]);
        return t >= 0.0F && t <= length;
    }

    /**
     * The z part of (b - a) × (c - a) in the (u, v) plane: positive when a, b, c turn
     * counter-clockwise.
     */
    private static float cross(float[] u, float[] v, int a, int b, int c) {
        return (u[b] - u[a]) * (v[c] - v[a]) - (v[b] - v[a]) * (u[c] - u[a]);
    }

    /** Whether a corner lies inside or on a counter-clockwise triangle. */
    private static boolean inside(float[] u, float[] v, int a, int b, int c, int p) {
        // Each d is the same cross test for one edge; zero counts as inside.
        float d1 = (u[b] - u[a]) * (v[p] - v[a]) - (v[b] - v[a]) * (u[p] - u[a]);
        float d2 = (u[c] - u[b]) * (v[p] - v[b]) - (v[c] - v[b]) * (u[p] - u[b]);
        float d3 = (u[a] - u[c]) * (v[p] - v[c]) - (v[a] - v[c]) * (u[p] - u[c]);
        return d1 >= 0.0F && d2 >= 0.0F && d3 >= 0.0F;
    }

    private static void flat(List<Face> into, float[] a, float[] b, float[] c,
                             float[] u, float[] v, int ia, int ib, int ic, float ulo, float vlo, float nx, float ny) {
        float px = b[0] - a[0];
        float py = b[1] - a[1];
        float pz = b[2] - a[2];
        float qx = c[0] - a[0];
        float qy = c[1] - a[1];
        float qz = c[2] - a[2];
        // side checks (b - a) × (c - a) against the cap normal in x and y; when negative b and c
        // swap, with their UVs, so the face winds toward the normal.
        float side = (py * qz - pz * qy) * nx + (pz * qx - px * qz) * ny;
        float[][] corners = side >= 0.0F ? new float[][]{a, b, c} : new float[][]{a, c, b};
        float[][] idx = side >= 0.0F
                ? new float[][]{{u[ia], v[ia]}, {u[ib], v[ib]}, {u[ic], v[ic]}}
                : new float[][]{{u[ia], v[ia]}, {u[ic], v[ic]}, {u[ib], v[ib]}};
        int[] out = new int[STRIDE * 4];
        // The fourth slot repeats the third corner, making a three-cornered face; UVs are offsets
        // from the loop's minimum, clamped.
        for (int k = 0; k < 4; k++) {
            int c2 = Math.min(k, 2);
            put(out, k, corners[c2], clamp(idx[c2][0] - ulo), clamp(idx[c2][1] - vlo), nx, ny);
        }
        into.add(new Face(out, -1, nx, ny, 0.0F));
    }

    /** One vertex: position, white colour, UV, and a packed normal. */
    private static void put(int[] out, int corner, float[] p, float u, float v, float nx, float ny) {
        int o = corner * STRIDE;
        out[o] = Float.floatToRawIntBits(p[0]);
        out[o + 1] = Float.floatToRawIntBits(p[1]);
        out[o + 2] = Float.floatToRawIntBits(p[2]);
        // -1 sets every colour byte to 0xFF.
        out[o + 3] = -1;
        out[o + 4] = Float.floatToRawIntBits(u);
        out[o + 5] = Float.floatToRawIntBits(v);
        out[o + 6] = 0;
        // The normal's x and y are packed as signed bytes scaled by 127 in the low two bytes, z
        // left zero: nx = -1 becomes -127, stored as 0x81.
        out[o + 7] = (Math.round(nx * 127.0F) & 0xFF) | ((Math.round(ny * 127.0F) & 0xFF) << 8);
    }

    /** Keeps a texture coordinate within 0 to 1. */
    private static float clamp(float v) {
        return Math.min(1.0F, Math.max(0.0F, v));
    }

    private static List<Face> faces(List<int[]> quads, List<Integer> sources) {
        List<Face> out = new ArrayList<>(quads.size());
        for (int i = 0; i < quads.size(); i++) {
            int[] q = quads.get(i);
            // Input quads may have any per-vertex width, length / 4; up to STRIDE ints of each
            // vertex are copied and the rest of a short vertex stays zero.
            int stride = q.length / 4;
            int[] data = new int[STRIDE * 4];
            for (int c = 0; c < 4; c++) {
                System.arraycopy(q, c * stride, data, c * STRIDE, Math.min(STRIDE, stride));
            }
            // Model faces carry a zero normal here, which fan copies onto their clipped pieces.
            out.add(new Face(data, sources.get(i), 0.0F, 0.0F, 0.0F));
        }
        return out;
    }

    /** Welded-edge connectivity: faces sharing an edge join one island. */
    static List<List<Face>> islands(List<Face> faces) {
        int[] parent = new int[faces.size()];
        for (int i = 0; i < parent.length; i++) {
            parent[i] = i;
        }
        // owner keeps the first face seen on each welded edge; any later face on the same edge, in
        // either direction, is united with it, and zero-length edges are ignored.
        Map<EdgeKey, Integer> owner = new HashMap<>();
        for (int i = 0; i < faces.size(); i++) {
            Face f = faces.get(i);
            int n = corners(f);
            for (int c = 0; c < n; c++) {
                long ka = key(f.data, c);
                long kb = key(f.data, (c + 1) % n);
                if (ka == kb) {
                    continue;
                }
                EdgeKey edge = EdgeKey.of(ka, kb);
                Integer other = owner.putIfAbsent(edge, i);
                if (other != null) {
                    union(parent, i, other);
                }
            }
        }
        // LinkedHashMap lists islands in order of their first face, with faces in input order.
        Map<Integer, List<Face>> groups = new LinkedHashMap<>();
        for (int i = 0; i < faces.size(); i++) {
            groups.computeIfAbsent(find(parent, i), k -> new ArrayList<>()).add(faces.get(i));
        }
        return new ArrayList<>(groups.values());
    }

    private static int find(int[] parent, int i) {
        // Path halving: each visited node is pointed at its grandparent.
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        // a's root is hung under b's root.
        parent[find(parent, a)] = find(parent, b);
    }

    /**
     * The faces in the order they fill in: breadth-first over shared corners
     * from the lowest face, starting again at the next unreached face.
     */
    private static List<Face> fillOrder(List<Face> faces) {
        // at maps each corner key to the faces using it, so neighbours here share any corner, not
        // only an edge.
        Map<Long, List<Integer>> at = new HashMap<>();
        // The start is the face with the smallest sum of its four corner heights, the first such
        // on a tie. faces must not be empty; every plan has at least one face because add refuses
        // empty lists.
        int lowest = 0;
        double low = Float.MAX_VALUE;
        for (int i = 0; i < faces.size(); i++) {
            float mid = 0.0F;
            for (int c = 0; c < 4; c++) {
                at.computeIfAbsent(key(faces.get(i).data, c), k -> new ArrayList<>()).add(i);
                mid += y(faces.get(i).data, c);
            }
            if (mid < low) {
                low = mid;
                lowest = i;
            }
        }
        List<Face> out = new ArrayList<>(faces.size());
        boolean[] done = new boolean[faces.size()];
        ArrayDeque<Integer> lane = new ArrayDeque<>();
        // Breadth-first from the current start; then the next unreached face in list order starts
        // another round, until every face is out.
        for (int next = lowest; next >= 0; ) {
            done[next] = true;
            lane.add(next);
            while (!lane.isEmpty()) {
                int i = lane.poll();
                out.add(faces.get(i));
                for (int c = 0; c < 4; c++) {
                    for (int j : at.get(key(faces.get(i).data, c))) {
                        if (!done[j]) {
                            done[j] = true;
                            lane.add(j);
                        }
                    }
                }
            }
            next = -1;
            for (int i = 0; i < faces.size(); i++) {
                if (!done[i]) {
                    next = i;
                    break;
                }
            }
        }
        return out;
    }

    /** Outline edges: open edges and edges between faces meeting at a sharp angle. */
    private static float[] edges(List<Face> faces) {
        // Each welded edge gathers the unit normal of every face using it; LinkedHashMap keeps the
        // order stable.
        Map<EdgeKey, Edge> edges = new LinkedHashMap<>();
        for (Face f : faces) {
            float[] normal = normal(f);
            int n = corners(f);
            for (int c = 0; c < n; c++) {
                int d = (c + 1) % n;
                long ka = key(f.data, c);
                long kb = key(f.data, d);
                if (ka == kb) {
                    continue;
                }
                EdgeKey key = EdgeKey.of(ka, kb);
                float[] pa = {x(f.data, c), y(f.data, c), z(f.data, c)};
                float[] pb = {x(f.data, d), y(f.data, d), z(f.data, d)};
                edges.computeIfAbsent(key, k -> new Edge(pa, pb, ka, kb)).normals.add(normal);
            }
        }
        List<Edge> sharp = new ArrayList<>();
        for (Edge e : edges.values()) {
            // An edge is dropped only when exactly two faces share it at no more than SHARP apart;
            // open edges, edges with three or more faces and creases stay.
            if (e.normals.size() == 2 && !(angleBetween(e.normals.get(0), e.normals.get(1)) > SHARP)) {
                continue;
            }
            sharp.add(e);
        }
        Map<Long, List<Edge>> chains = new HashMap<>();
        for (Edge e : sharp) {
            chains.computeIfAbsent(e.ka, k -> new ArrayList<>()).add(e);
            chains.computeIfAbsent(e.kb, k -> new ArrayList<>()).add(e);
        }
        // walk connected edges from the lowest remaining edge, so the
        // outline is emitted bottom up
        Set<Edge> left = new HashSet<>(sharp);
        List<float[]> path = new ArrayList<>();
        // Each round starts at the remaining edge with the lowest end height and leaves from its
        // lower end.
        while (!left.isEmpty()) {
            Edge root = null;
            for (Edge e : sharp) {
                if (left.contains(e) && (root == null
                        || Math.min(e.a[1], e.b[1]) < Math.min(root.a[1], root.b[1]))) {
                    root = e;
                }
            }
            ArrayDeque<Object[]> stack = new ArrayDeque<>();
            boolean fromA = root.a[1] <= root.b[1];
            stack.push(new Object[]{fromA ? root.a : root.b, fromA ? root.ka : root.kb});
            // Depth-first via a stack: each edge is removed from left when first reached, written
            // from the point the walk came from to its other end, and that end is pushed.
            while (!stack.isEmpty()) {
                Object[] at = stack.pop();
                float[] p = (float[]) at[0];
                long k = (Long) at[1];
                for (Edge e : chains.getOrDefault(k, List.of())) {
                    if (!left.remove(e)) {
                        continue;
                    }
                    boolean forward = e.ka == k;
                    float[] to = forward ? e.b : e.a;
                    path.add(new float[]{p[0], p[1], p[2], to[0], to[1], to[2]});
                    stack.push(new Object[]{to, forward ? e.kb : e.ka});
                }
            }
        }
        // Six floats per segment, start then end.
        float[] out = new float[path.size() * 6];
        for (int i = 0; i < path.size(); i++) {
            System.arraycopy(path.get(i), 0, out, i * 6, 6);
        }
        return out;
    }

    /**
     * The lower key comes first, so an edge matches whichever direction a face walks it.
     */
    private record EdgeKey(long low, long high) {
        static EdgeKey of(long a, long b) {
            return a < b ? new EdgeKey(a, b) : new EdgeKey(b, a);
        }
    }

    /**
     * One outline candidate: its first-seen end positions and keys, and the normals of the faces
     * sharing it.
     */
    private static final class Edge {
        final float[] a;
        final float[] b;
        final long ka;
        final long kb;
        final List<float[]> normals = new ArrayList<>(2);

        Edge(float[] a, float[] b, long ka, long kb) {
            this.a = a;
            this.b = b;
            this.ka = ka;
            this.kb = kb;
        }
    }

    private static double angleBetween(float[] a, float[] b) {
        // Normals are unit length, so the dot product is the cosine; clamping keeps rounding from
        // leaving acos's domain.
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        return Math.acos(Math.max(-1.0D, Math.min(1.0D, dot)));
    }

    /** The unit normal from the face's diagonals, or straight up for a degenerate face. */
    private static float[] normal(Face f) {
        // The cross product of the diagonals from corner 0 to 2 and from 1 to 3; for a triangle
        // stored with corner 3 equal to corner 2 these are two of its sides, still spanning its
        // plane.
        float[] ab = {x(f.data, 2) - x(f.data, 0), y(f.data, 2) - y(f.data, 0), z(f.data, 2) - z(f.data, 0)};
        float[] cd = {x(f.data, 3) - x(f.data, 1), y(f.data, 3) - y(f.data, 1), z(f.data, 3) - z(f.data, 1)};
        float nx = ab[1] * cd[2] - ab[2] * cd[1];
        float ny = ab[2] * cd[0] - ab[0] * cd[2];
        float nz = ab[0] * cd[1] - ab[1] * cd[0];
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The negated test also catches NaN.
        if (!(length > 1.0e-9F)) {
            return new float[]{0.0F, 1.0F, 0.0F};
        }
        return new float[]{nx / length, ny / length, nz / length};
    }

    private static int corners(Face f) {
        // A face is three-cornered when its fourth corner welds to its third or first, as the
        // triangles built here repeat the third.
        return key(f.data, 3) == key(f.data, 2) || key(f.data, 3) == key(f.data, 0) ? 3 : 4;
    }

    static float angle(float x, float y) {
        // Folded from atan2's -180 to 180 into 0 to 360.
        float a = (float) Math.toDegrees(Math.atan2(x - CX, y - CY));
        return a < 0.0F ? a + 360.0F : a;
    }

    /** The mean direction of a group of faces' corners around the axis. */
    private static float angle(List<Face> symbol) {
        // Sums unit vectors rather than angles, so corners at 350 and 10 average to 0, not 180; an
        // empty list gives 0.
        double sin = 0.0D;
        double cos = 0.0D;
        for (Face f : symbol) {
            for (int c = 0; c < 4; c++) {
                double r = Math.toRadians(angle(x(f.data, c), y(f.data, c)));
                sin += Math.sin(r);
                cos += Math.cos(r);
            }
        }
        float a = (float) Math.toDegrees(Math.atan2(sin, cos));
        return a < 0.0F ? a + 360.0F : a;
    }

    /** A difference of angles, folded to the shortest way round. */
    private static float turn(float degrees) {
        // Java's % keeps the sign of its left side, so the result lands in -180 to 180: 350
        // becomes -10 and -350 becomes 10.
        float a = degrees % 360.0F;
        if (a > 180.0F) {
            a -= 360.0F;
        } else if (a < -180.0F) {
            a += 360.0F;
        }
        return a;
    }

    /** Whether an angle lies on the arc a window sweeps, wrap included. */
    private static boolean within(float angle, float[] window) {
        // The angle is shifted by whole turns into window[0] to window[0] + 360 and then compared
        // with the end: window -10 to 20 holds 355, which becomes -5.
        float a = window[0] + ((angle - window[0]) % 360.0F + 360.0F) % 360.0F;
        return a < window[1];
    }

    private static float radius(float x, float y) {
        // Distance from the axis in x and y only.
        return (float) Math.hypot(x - CX, y - CY);
    }

    private static float minRadius(List<Face> faces) {
        float r = Float.MAX_VALUE;
        for (Face f : faces) {
            // All four slots are read; a repeated corner changes neither minimum nor maximum. An
            // empty list gives Float.MAX_VALUE, and zRange likewise gives {MAX_VALUE, -MAX_VALUE}.
            for (int i = 0; i < 4; i++) {
                r = Math.min(r, radius(x(f.data, i), y(f.data, i)));
            }
        }
        return r;
    }

    private static float[] zRange(List<Face> faces) {
        float lo = Float.MAX_VALUE;
        float hi = -Float.MAX_VALUE;
        for (Face f : faces) {
            for (int i = 0; i < 4; i++) {
                lo = Math.min(lo, z(f.data, i));
                hi = Math.max(hi, z(f.data, i));
            }
        }
        return new float[]{lo, hi};
    }

    /** The mean height of the faces' corners; an empty list sorts last. */
    private static double lowest(List<Face> faces) {
        // All four slots count, so a triangle weighs its repeated corner twice.
        double sum = 0.0D;
        int n = 0;
        for (Face f : faces) {
            for (int c = 0; c < 4; c++) {
                sum += y(f.data, c);
                n++;
            }
        }
        return n == 0 ? Double.MAX_VALUE : sum / n;
    }

    /**
     * Reads the float at offset 0, 1 or 2 of the given corner's vertex.
     */
    static float x(int[] data, int corner) {
        return Float.intBitsToFloat(data[corner * STRIDE]);
    }

    static float y(int[] data, int corner) {
        return Float.intBitsToFloat(data[corner * STRIDE + 1]);
    }

    static float z(int[] data, int corner) {
        return Float.intBitsToFloat(data[corner * STRIDE + 2]);
    }

    /**
     * Key of a single vertex array.
     */
    private static long key(int[] data) {
        return key(fx(data), fy(data), fz(data));
    }

    static long key(int[] data, int corner) {
        return key(x(data, corner), y(data, corner), z(data, corner));
    }

    static long key(float x, float y, float z) {
        // Each coordinate is rounded to 1/4096 of a unit and its low 21 bits kept, x in bits 42 to
        // 62, y in 21 to 41 and z in 0 to 20; x = 1.0 becomes 4096. Masking wraps negative values,
        // so keys stay distinct over spans below 512 units.
        long qx = Math.round(x * GRID) & 0x1FFFFFL;
        long qy = Math.round(y * GRID) & 0x1FFFFFL;
        long qz = Math.round(z * GRID) & 0x1FFFFFL;
        return (qx << 42) | (qy << 21) | qz;
    }
}

package io.github.branelia.lantea.core.energy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache of cable lines that speeds up finding energy takers.
 *
 * <p>A {@link Line} is one connected component of cables. A {@link Route} answers,
 * for every taker the component reaches from one cable, the stretches (connected runs
 * of one kind) its energy passes through, so a taker's remaining room is the minimum
 * over those stretches and draws are charged back to the same stretches.
 *
 * <p>Caps are enforced per (stretch, tick). Several takers behind one bottleneck
 * stretch can together receive at most the stretch's limit in a tick.
 *
 * <p>A line is dropped once it is older than {@link #MAX_AGE_TICKS}, when a cable at or
 * next to it changes, when a chunk it touches unloads, or when a chunk on its border
 * loads; the next lookup rebuilds it from live state.
 */
public final class CableLines {

    /** No stretch / unknown kind. */
    public static final int NONE = -1;
    /** A cached line older than this many ticks is rebuilt even if nothing structural changed. */
    public static final long MAX_AGE_TICKS = 200;
    /** The walk that builds a line stops once it holds more than this many cables. */
    public static final int MAX_CABLES = 4096;

    /**
     * When a line already holds this many cached routes, all of them are discarded before the next
     * one is added.
     */
    private static final int MAX_ROUTES = 64;
    /**
     * Opposite directions sit in even/odd pairs (-y,+y), (-z,+z), (-x,+x). opposite() relies on
     * this order by flipping the low bit.
     */
    private static final int[][] STEPS = {
        {0, -1, 0}, {0, 1, 0}, {0, 0, -1},
        {0, 0, 1}, {-1, 0, 0}, {1, 0, 0},
    };

    /** A live block-world view. */
    public interface Blocks {
        /** Whether the chunk containing {@code pos} is loaded. */
        boolean loaded(long pos);

        /** The cable kind id at {@code pos}, or {@link #NONE} if there is no cable. */
        int kind(long pos);

        /** Whether the block at {@code pos} takes energy. */
        boolean taker(long pos);
    }

    /** An energy taker reachable through a line, with its side facing the cable. */
    public record End(long pos, int side) {}

    /**
     * The reachable takers from one cable with, for each, the stretches the route
     * passes through — minimum-step (BFS shortest-path) routes.
     */
    public static final class Route {
        private final Line line;
        private final List<End> ends;
        private final int[][] ways;

        private Route(Line line, List<End> ends, int[][] ways) {
            this.line = line;
            this.ends = ends;
            this.ways = ways;
        }

        /** The reachable takers, in discovery order. */
        public List<End> ends() {
            return ends;
        }

        /**
         * Room the endpoint {@code index} has left under the per-tick caps, given the
         * amounts any earlier batch took during {@code tick} ({@link #carried}).
         * @param limits per-kind limits, indexed by kind id
         */
        public long room(int index, long[] limits, long tick) {
            // The first call in a new tick clears the tallies, so caps reset every tick and are
            // shared by every route on the line.
            line.tick(tick);
            long room = Long.MAX_VALUE;
            for (int stretch : ways[index]) {
                long limit = limits[line.stretchKind[stretch]];
                // Long.MAX_VALUE marks an uncapped kind and is skipped, so an all-uncapped way
                // leaves the room unbounded. Example: limit 2048 with 1500 carried leaves 548.
                if (limit != Long.MAX_VALUE) {
                    room = Math.min(room, Math.max(0, limit - line.carried[stretch]));
                }
            }
            return room;
        }

        /** Records {@code amount} drawn during {@code tick} on every stretch the route uses. */
        public void carried(int index, long amount, long tick) {
            if (amount <= 0) {
                return;
            }
            line.tick(tick);
            for (int stretch : ways[index]) {
                long sum = line.carried[stretch] + amount;
                // The tally saturates instead of wrapping, so room() then reads zero for a capped
                // stretch.
                line.carried[stretch] = sum < 0 ? Long.MAX_VALUE : sum;
            }
        }
    }

    private static final class Line {
        final Map<Long, Integer> stretchOf;
        final int[] stretchKind;
        final int[][] touching;
        final List<Long> chunks;
        final List<Long> border;
        final long builtAt;
        final long[] carried;
        /**
         * MIN_VALUE ensures the first tick() call clears the tallies and adopts the tick.
         */
        long carriedAt = Long.MIN_VALUE;
        final Map<Long, Route> routes = new HashMap<>();

        Line(Map<Long, Integer> stretchOf, int[] stretchKind, int[][] touching,
            List<Long> chunks, List<Long> border, long builtAt) {
            this.stretchOf = stretchOf;
            this.stretchKind = stretchKind;
            this.touching = touching;
            this.chunks = chunks;
            this.border = border;
            this.builtAt = builtAt;
            this.carried = new long[stretchKind.length];
        }

        void tick(long tick) {
            if (carriedAt != tick) {
                java.util.Arrays.fill(carried, 0L);
                carriedAt = tick;
            }
        }
    }

    /**
     * This is the shared answer for a start with no cable. It has no ends and no ways, and nothing
     * is indexed for it.
     */
    private static final Route NO_ROUTE = new Route(
        new Line(Map.of(), new int[0], new int[0][], List.of(), List.of(), 0), List.of(), new int[0][]);

    private final Map<Long, Line> byCable = new HashMap<>();
    private final Map<Long, Set<Line>> byChunk = new HashMap<>();
    private final Map<Long, Set<Line>> byBorder = new HashMap<>();

    /** The energy takers reachable through the cable at {@code start}. */
    public List<End> endsFrom(long start, Blocks blocks, long tick) {
        return routeFrom(start, blocks, tick).ends();
    }

    /**
     * {@link #endsFrom}, plus the stretch bookkeeping for per-tick output caps.
     */
    public Route routeFrom(long start, Blocks blocks, long tick) {
        var line = byCable.get(start);
        // Age counts from the tick the line was built; the routes cached on it go with it.
        if (line != null && tick - line.builtAt > MAX_AGE_TICKS) {
            drop(line);
            line = null;
        }
        if (line == null) {
            int kind = blocks.kind(start);
            if (kind == NONE) {
                return NO_ROUTE;
            }
            line = build(start, kind, blocks, tick);
        }
        var route = line.routes.get(start);
        if (route == null) {
            if (line.routes.size() >= MAX_ROUTES) {
                line.routes.clear();
            }
            route = route(line, start, blocks);
            line.routes.put(start, route);
        }
        return route;
    }

    /**
     * A cable changed at {@code pos} (placed, broken, or neighbouring either): drop the
     * lines containing it or any of its six neighbours.
     */
    public void changed(long pos) {
        // Neighbours count because a placed cable can join lines that were separate, and a broken
        // one can split the line beside it.
        dropAt(pos);
        for (var step : STEPS) {
            dropAt(offset(pos, step));
        }
    }

    /** A chunk loaded: lines resting on it as a border are dropped so they may grow through it. */
    public void chunkLoaded(int chunkX, int chunkZ) {
        dropAll(byBorder.get(chunkKey(chunkX, chunkZ)));
    }

    /** A chunk unloaded: every line touching it is dropped. */
    public void chunkUnloaded(int chunkX, int chunkZ) {
        dropAll(byChunk.get(chunkKey(chunkX, chunkZ)));
    }

    /** Drops everything. */
    public void clear() {
        byCable.clear();
        byChunk.clear();
        byBorder.clear();
    }

    /** Lines currently remembered — for diagnostics. */
    public int remembered() {
        // Every cable of a line maps to the same Line, so the distinct values count the lines.
        return new HashSet<>(byCable.values()).size();
    }

    private Line build(long first, int startKind, Blocks blocks, long tick) {
        // BFS from the start over connected cables, noting the chunks they touch and
        // the unloaded chunks at their border.
        Map<Long, Integer> kinds = new LinkedHashMap<>();
        Set<Long> chunks = new HashSet<>();
        Set<Long> border = new HashSet<>();
        var queue = new ArrayDeque<Long>();
        queue.add(first);
        kinds.put(first, startKind);
        // The size check runs before each poll, so a line can end up to six cables over
        // MAX_CABLES. Cables still queued are kept but not expanded.
        while (!queue.isEmpty() && kinds.size() <= MAX_CABLES) {
            long pos = queue.poll();
            chunks.add(chunkOf(pos));
            for (var step : STEPS) {
                long next = offset(pos, step);
                if (kinds.containsKey(next)) {
                    continue;
                }
                // Unloaded neighbours are never read. Their chunk becomes a border, so its loading
                // drops this line.
                if (!blocks.loaded(next)) {
                    border.add(chunkOf(next));
                    continue;
                }
                int kind = blocks.kind(next);
                if (kind != NONE) {
                    kinds.put(next, kind);
                    queue.add(next);
                } else {
                    // A loaded non-cable neighbour may be a taker, so its chunk counts as touched
                    // and unloading it drops the line.
                    chunks.add(chunkOf(next));
                }
            }
        }
        // Stretches: connected components within one kind
        Map<Long, Integer> stretchOf = new HashMap<>();
        var stretchKinds = new ArrayList<Integer>();
        // kinds keeps BFS insertion order, so the start cable's stretch is always stretch 0.
        for (var entry : kinds.entrySet()) {
            if (stretchOf.containsKey(entry.getKey())) {
                continue;
            }
            int stretch = stretchKinds.size();
            stretchKinds.add(entry.getValue());
            var fill = new ArrayDeque<Long>();
            fill.add(entry.getKey());
            stretchOf.put(entry.getKey(), stretch);
            while (!fill.isEmpty()) {
                long pos = fill.poll();
                for (var step : STEPS) {
                    long next = offset(pos, step);
                    if (kinds.get(next) != null && kinds.get(next).equals(entry.getValue())
                        && !stretchOf.containsKey(next)) {
                        stretchOf.put(next, stretch);
                        fill.add(next);
                    }
                }
            }
        }
        int[] stretchKind = stretchKinds.stream().mapToInt(Integer::intValue).toArray();
        // Stretch adjacency, for routes
        List<Set<Integer>> touching = new ArrayList<>();
        for (int i = 0; i < stretchKind.length; i++) {
            touching.add(new HashSet<>());
        }
        for (var entry : stretchOf.entrySet()) {
            for (var step : STEPS) {
                Integer other = stretchOf.get(offset(entry.getKey(), step));
                if (other != null && !other.equals(entry.getValue())) {
                    touching.get(entry.getValue()).add(other);
                }
            }
        }
        int[][] touchingArray = new int[stretchKind.length][];
        for (int i = 0; i < touchingArray.length; i++) {
            // Sorting makes the route BFS pick the same parent among equally short paths
            // regardless of hash order.
            touchingArray[i] = touching.get(i).stream().mapToInt(Integer::intValue).sorted().toArray();
        }
        var line = new Line(stretchOf, stretchKind, touchingArray, new ArrayList<>(chunks), new ArrayList<>(border), tick);
        for (long pos : stretchOf.keySet()) {
            byCable.put(pos, line);
        }
        for (long chunk : line.chunks) {
            byChunk.computeIfAbsent(chunk, k -> new HashSet<>()).add(line);
        }
        for (long chunk : line.border) {
            byBorder.computeIfAbsent(chunk, k -> new HashSet<>()).add(line);
        }
        return line;
    }

    /** Takers in BFS discovery order from {@code start}; routes are BFS shortest over stretches. */
    private static Route route(Line line, long start, Blocks blocks) {
        // start is always in this line, because routeFrom only passes the cable it looked up or
        // built the line from.
        int from = line.stretchOf.get(start);
        int[] parent = new int[line.stretchKind.length];
        // -2 marks unvisited and -1 the root, so the walk back through parents stops at the start
        // stretch.
        java.util.Arrays.fill(parent, -2);
        parent[from] = -1;
        var stretches = new ArrayDeque<Integer>();
        stretches.add(from);
        while (!stretches.isEmpty()) {
            int stretch = stretches.poll();
            // Parents follow paths with the fewest stretch changes, not the fewest blocks.
            for (int next : line.touching[stretch]) {
                if (parent[next] == -2) {
                    parent[next] = stretch;
                    stretches.add(next);
                }
            }
        }
        Set<Long> seen = new HashSet<>();
        Map<End, Integer> ends = new LinkedHashMap<>();
        var queue = new ArrayDeque<Long>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty()) {
            long pos = queue.poll();
            for (int side = 0; side < STEPS.length; side++) {
                long next = offset(pos, STEPS[side]);
                if (line.stretchOf.containsKey(next)) {
                    if (seen.add(next)) {
                        queue.add(next);
                    }
                } else if (blocks.loaded(next) && blocks.taker(next)) {
                    // An end is a taker plus its face toward the cable, so a taker touching the
                    // line on two faces is listed twice. putIfAbsent keeps the cable the walk
                    // found first.
                    ends.putIfAbsent(new End(next, opposite(side)), line.stretchOf.get(pos));
                }
            }
        }
        var order = new ArrayList<>(ends.keySet());
        int[][] ways = new int[order.size()][];
        for (int i = 0; i < ways.length; i++) {
            var way = new ArrayList<Integer>();
            // The way runs from the taker's stretch back to the start. Example: an end on stretch
            // 3 with parents 3 to 1 to 0 gives {3, 1, 0}.
            for (int at = ends.get(order.get(i)); at >= 0; at = parent[at]) {
                way.add(at);
            }
            ways[i] = way.stream().mapToInt(Integer::intValue).toArray();
        }
        return new Route(line, Collections.unmodifiableList(order), ways);
    }

    private void dropAt(long pos) {
        var line = byCable.get(pos);
        if (line != null) {
            drop(line);
        }
    }

    private void dropAll(Set<Line> lines) {
        if (lines == null) {
            return;
        }
        // The set is copied because drop() removes the line from this very set through unindex.
        for (var line : new ArrayList<>(lines)) {
            drop(line);
        }
    }

    private void drop(Line line) {
        for (long pos : line.stretchOf.keySet()) {
            // The two-argument remove leaves a position alone when it already maps to a newer
            // line.
            byCable.remove(pos, line);
        }
        unindex(byChunk, line.chunks, line);
        unindex(byBorder, line.border, line);
    }

    private static void unindex(Map<Long, Set<Line>> index, List<Long> chunks, Line line) {
        for (long chunk : chunks) {
            var lines = index.get(chunk);
            if (lines != null) {
                lines.remove(line);
                if (lines.isEmpty()) {
                    index.remove(chunk);
                }
            }
        }
    }

    private static int opposite(int side) {
        return side ^ 1;
    }

    public static long pack(int x, int y, int z) {
        // x takes 26 bits at bit 38, z takes 26 bits at bit 12, and y takes 12 bits at bit 0.
        // Values beyond about ±33 million for x and z, or beyond -2048..2047 for y, wrap.
        return ((long) (x & 0x3FFFFFF) << 38) | (y & 0xFFF) | ((long) (z & 0x3FFFFFF) << 12);
    }

    public static int x(long pos) {
        return (int) (pos >> 38);
    }

    public static int y(long pos) {
        // Shifting up and back arithmetically sign-extends the low 12 bits, so a packed 0xFFF
        // reads as -1.
        return (int) ((pos << 52) >> 52);
    }

    public static int z(long pos) {
        return (int) ((pos << 26) >> 38);
    }

    private static long offset(long pos, int[] step) {
        return pack(x(pos) + step[0], y(pos) + step[1], z(pos) + step[2]);
    }

    private static long chunkOf(long pos) {
        // The arithmetic shift floors, so x = -1 lies in chunk -1.
        return chunkKey(x(pos) >> 4, z(pos) >> 4);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // Masking keeps a negative chunkX from filling the high word with sign bits.
        return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
    }
}

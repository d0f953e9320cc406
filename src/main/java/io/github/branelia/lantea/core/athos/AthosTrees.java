package io.github.branelia.lantea.core.athos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * How the trees are grown. Pure geometry: a deterministic description of the
 * blocks, with no Minecraft types.
 */
public final class AthosTrees {

    /** The furthest a block may lie from the stump along x or z. */
    public static final int REACH = 13;
    /** Blocks are kept below this height. */
    public static final int HEIGHT = 32;

    /** The kinds of tree that can be grown. */
    public enum Kind {
        GIANT,
        MAPLE,
        ALDER,
        BUSH;

        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public enum Part {
        DARK_OAK_LOG,
        OAK_LOG,
        BIRCH_LOG,
        LEAVES,
        DEEP_LEAVES,
        AZALEA_LEAVES,
        FLOWERING_AZALEA_LEAVES,
        VINE;

        public boolean log() {
            return this == DARK_OAK_LOG || this == OAK_LOG || this == BIRCH_LOG;
        }

        public boolean leaves() {
            return this == LEAVES || this == DEEP_LEAVES
                    || this == AZALEA_LEAVES || this == FLOWERING_AZALEA_LEAVES;
        }
    }

    /** Which way a log runs. */
    public enum Axis { X, Y, Z }

    /** The side a vine hangs from. */
    public enum Side { NORTH, SOUTH, EAST, WEST }

    /**
     * One block to set in place. A block is a log or a leaf or a vine, never
     * two of those at once.
     */
    public record Block(int x, int y, int z, Part part, Axis axis, Side side) {
    }

    private AthosTrees() {
    }

    /**
     * Grows a tree of the given kind. The same kind and seed give the same
     * tree.
     */
    public static List<Block> grow(Kind kind, long seed) {
        Shape shape = new Shape(new Random(seed));
        switch (kind) {
            case GIANT -> shape.giant();
            case MAPLE -> shape.maple();
            case ALDER -> shape.alder();
            case BUSH -> shape.bush();
        }
        return shape.blocks();
    }

    private static final class Shape {
        private final Random random;
        // Keyed by position so that a block crossed twice is still set once.
        // Logs win over leaves, and both win over vines.
        private final Map<Long, Block> logs = new LinkedHashMap<>();
        private final Map<Long, Block> leaves = new LinkedHashMap<>();
        private final Map<Long, Block> vines = new LinkedHashMap<>();

        Shape(Random random) {
            this.random = random;
        }

        List<Block> blocks() {
            // Logs come first, then leaves, then vines, each in insertion order, so one seed
            // always yields the same list in the same order.
            List<Block> all = new ArrayList<>(logs.values());
            for (Map.Entry<Long, Block> leaf : leaves.entrySet()) {
                if (!logs.containsKey(leaf.getKey())) {
                    all.add(leaf.getValue());
                }
            }
            for (Map.Entry<Long, Block> vine : vines.entrySet()) {
                if (!logs.containsKey(vine.getKey()) && !leaves.containsKey(vine.getKey())) {
                    all.add(vine.getValue());
                }
            }
            return Collections.unmodifiableList(all);
        }

        private double between(double from, double to) {
            return from + random.nextDouble() * (to - from);
        }

        private int between(int from, int toInclusive) {
            return from + random.nextInt(toInclusive - from + 1);
        }

        private static long key(int x, int y, int z) {
            // Each coordinate plus 512 fills a 20-bit field: z in bits 0 to 19, y in 20 to 39, x
            // from 40 up. Keys are unique for coordinates from -512 to 1048063, and (0, 0, 0)
            // packs as 512 in each field.
            return ((long) (x + 512) << 40) | ((long) (y + 512) << 20) | (z + 512);
        }

        private boolean inside(int x, int y, int z) {
            // x and z run from -13 to 13 and y from 0 to 31. Anything outside is dropped without
            // notice.
            return Math.abs(x) <= REACH && Math.abs(z) <= REACH && y >= 0 && y < HEIGHT;
        }

        private void log(int x, int y, int z, Part part, Axis axis) {
            if (inside(x, y, z)) {
                // put lets a later log at the same spot replace an earlier one, taking its part
                // and axis.
                logs.put(key(x, y, z), new Block(x, y, z, part, axis, null));
            }
        }

        private void leaf(int x, int y, int z, Part part) {
            if (inside(x, y, z)) {
                // putIfAbsent keeps the leaf kind of the first crown to reach a spot.
                leaves.putIfAbsent(key(x, y, z), new Block(x, y, z, part, null, null));
            }
        }

        /**
         * A limb of logs from one point to another, {@code thick} blocks
         * square.
         */
        private void limb(double x0, double y0, double z0, double x1, double y1, double z1,
                          Part part, int thick) {
            double dx = x1 - x0;
            double dy = y1 - y0;
            double dz = z1 - z0;
            // The axis follows the largest component of the direction. Ties go to Y, then to X.
            Axis axis = Math.abs(dy) >= Math.max(Math.abs(dx), Math.abs(dz)) ? Axis.Y
                    : Math.abs(dx) >= Math.abs(dz) ? Axis.X : Axis.Z;
            // About 1.5 samples per block of length keep blocks along the line from being skipped:
            // a 4-block limb takes 6 steps, or 7 points. A zero-length limb still sets its start
            // block.
            int steps = Math.max(1, (int) Math.ceil(
                    Math.sqrt(dx * dx + dy * dy + dz * dz) * 1.5));
            for (int k = 0; k <= steps; k++) {
                double t = (double) k / steps;
                int x = (int) Math.floor(x0 + dx * t);
                int y = (int) Math.floor(y0 + dy * t);
                int z = (int) Math.floor(z0 + dz * t);
                // Thickness grows toward +x and +z from each sampled block, so a 2-thick bole at 0
                // fills x 0 to 1 and z 0 to 1.
                for (int a = 0; a < thick; a++) {
                    for (int b = 0; b < thick; b++) {
                        log(x + a, y, z + b, part, axis);
                    }
                }
            }
        }

        /**
         * A crown about a point, ragged at its rim: a leaf near the heart is
         * certain, one near the edge only sometimes.
         */
        private void crown(int cx, int cy, int cz, double rx, double ry, double rz,
                           Part part, double rim) {
            int ix = (int) Math.ceil(rx);
            int iy = (int) Math.ceil(ry);
            int iz = (int) Math.ceil(rz);
            for (int dx = -ix; dx <= ix; dx++) {
                for (int dy = -iy; dy <= iy; dy++) {
                    for (int dz = -iz; dz <= iz; dz++) {
                        // e is the squared distance inside the ellipsoid. A spot with e at most
                        // 0.6 always gets a leaf; one between 0.6 and 1 gets a leaf with chance
                        // rim. The radii must not be zero.
                        double e = (dx / rx) * (dx / rx)
                                + (dy / ry) * (dy / ry)
                                + (dz / rz) * (dz / rz);
                        if (e <= 1.0 && (e <= 0.6 || random.nextDouble() < rim)) {
                            leaf(cx + dx, cy + dy, cz + dz, part);
                        }
                    }
                }
            }
        }

        /**
         * The Giant: a two-wide dark oak trunk split into four or five boughs
         * and a leader, each carrying a wide crown, with vines hung about the
         * edges.
         */
        void giant() {
            int split = between(8, 12);
            // A bole two wide up to the split.
            limb(0, 0, 0, 0, split, 0, Part.DARK_OAK_LOG, 2);

            List<double[]> tips = new ArrayList<>();
            int limbs = between(4, 5);
            for (int k = 0; k < limbs; k++) {
                // Angles step by a fifth of a turn even when there are four limbs, which leaves
                // one gap. Each angle is jittered by up to 0.4 radians.
                double a = Math.PI * 2 * k / 5.0 + between(-0.4, 0.4);
                double reach = between(5.0, 8.0);
                double[] tip = {
                        0.5 + Math.cos(a) * reach,
                        split + between(6.0, 10.0),
                        0.5 + Math.sin(a) * reach
                };
                // Boughs start at 0.5, the middle of the two-wide bole.
                limb(0.5, split, 0.5, tip[0], tip[1], tip[2], Part.DARK_OAK_LOG, 1);
                tips.add(tip);
            }
            // The leader, straight up.
            double[] leader = { 0.5, split + between(10.0, 13.0), 0.5 };
            limb(0.5, split, 0.5, leader[0], leader[1], leader[2], Part.DARK_OAK_LOG, 1);
            tips.add(leader);

            for (double[] tip : tips) {
                // Arguments are evaluated left to right, so the random draws happen in this order.
                // Reordering any draw changes every tree grown from a given seed. A tip 8.5 out
                // with a radius of 5.2 reaches past REACH, and inside() clips it.
                crown((int) Math.floor(tip[0]), (int) Math.floor(tip[1]),
                        (int) Math.floor(tip[2]),
                        between(4.0, 5.2), between(2.6, 3.4), between(4.0, 5.2),
                        random.nextDouble() < 0.6 ? Part.LEAVES : Part.DEEP_LEAVES, 0.93);
            }

            // This runs after the crowns because vines hang beside leaves that already exist.
            hangVines(40);
        }

        /** The maple: a clean stem, three or four boughs, a domed head. */
        void maple() {
            int fork = between(4, 6);
            int height = between(12, 16);
            limb(0, 0, 0, 0, fork, 0, Part.OAK_LOG, 1);
            int limbs = between(3, 4);
            for (int k = 0; k < limbs; k++) {
                double a = between(0.0, Math.PI * 2);
                double out = between(2.5, 4.0);
                // Bough tips sit 1 to 4 blocks below height, under the top crown set at height.
                double[] tip = { Math.cos(a) * out, height - between(1, 4), Math.sin(a) * out };
                limb(0, fork, 0, tip[0], tip[1], tip[2], Part.OAK_LOG, 1);
                crown((int) Math.floor(tip[0]), (int) Math.floor(tip[1]),
                        (int) Math.floor(tip[2]),
                        between(3.0, 3.8), between(2.4, 3.0), between(3.0, 3.8),
                        Part.LEAVES, 0.93);
            }
            crown(0, height, 0, 3.6, 2.6, 3.6, Part.LEAVES, 0.93);
        }

        /** The alder: a slender birch trunk, three short side limbs, a high narrow crown. */
        void alder() {
            int height = between(14, 19);
            limb(0, 0, 0, 0, height - 2, 0, Part.BIRCH_LOG, 1);
            for (int k = 0; k < 3; k++) {
                double a = between(0.0, Math.PI * 2);
                // For a height of 14, side limbs start between y 7 and y 11.
                int y = between(height / 2, height - 3);
                limb(0, y, 0, Math.cos(a) * 2.0, y + 2, Math.sin(a) * 2.0, Part.BIRCH_LOG, 1);
            }
            // For a height of 14, the centre is at y 10 and ry is about 4.48, so leaves may span y
            // 5 to 15 around a trunk that ends at 12.
            crown(0, (int) (height * 0.72), 0, 2.8, height * 0.32, 2.8,
                    random.nextDouble() < 0.4 ? Part.DEEP_LEAVES : Part.LEAVES, 0.93);
        }

        /** The bush: one to three single-log stems, each under an azalea dome. */
        void bush() {
            int domes = between(1, 3);
            for (int k = 0; k < domes; k++) {
                // The first stem stands on the stump. The others lie up to 2 away and may land on
                // the same spot.
                int bx = k == 0 ? 0 : between(-2, 2);
                int bz = k == 0 ? 0 : between(-2, 2);
                log(bx, 0, bz, Part.OAK_LOG, Axis.Y);
                crown(bx, 1, bz, between(1.6, 2.4), between(1.2, 1.8), between(1.6, 2.4),
                        random.nextDouble() < 0.35 ? Part.FLOWERING_AZALEA_LEAVES : Part.AZALEA_LEAVES,
                        0.9);
            }
        }

        /**
         * Vines about the edges: short runs hanging down beside random leaves,
         * started only where the spot beside the leaf is free and stopped at
         * any leaf, log, vine, the bounds or below y 2.
         */
        private void hangVines(int tries) {
            // Every leaf is a candidate, not only those at the edge. Leaves do not change while
            // vines are hung, so the copy stays accurate.
            List<Block> rim = new ArrayList<>(leaves.values());
            if (rim.isEmpty()) {
                return;
            }
            for (int t = 0; t < tries; t++) {
                Block leaf = rim.get(random.nextInt(rim.size()));
                Side side = Side.values()[random.nextInt(4)];
                // side names where the leaf lies from the vine: EAST puts the vine at x - 1, so
                // its leaf is one step toward +x.
                int ox = side == Side.EAST ? -1 : side == Side.WEST ? 1 : 0;
                int oz = side == Side.SOUTH ? -1 : side == Side.NORTH ? 1 : 0;
                int x = leaf.x() + ox;
                int z = leaf.z() + oz;
                if (leaves.containsKey(key(x, leaf.y(), z))
                        || logs.containsKey(key(x, leaf.y(), z))) {
                    continue;
                }
                int length = between(2, 6);
                for (int k = 0; k < length; k++) {
                    int y = leaf.y() - k;
                    long at = key(x, y, z);
                    // The vine check keeps a new run from overlapping an earlier one.
                    if (y < 2 || leaves.containsKey(at) || logs.containsKey(at)
                            || vines.containsKey(at) || !inside(x, y, z)) {
                        break;
                    }
                    vines.put(at, new Block(x, y, z, Part.VINE, null, side));
                }
            }
        }
    }
}
